/*
 * Supplies two optional notices, both empty by default, for callbacks to inherit.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * What every request callback may hear besides its result.
 */
public interface BaseCallback {
    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
