/*
 * Receives an activation's result; onResponse and onCancelled default to doing nothing.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * Outcome of a user's activation.
 */
public interface ActivationCallback {
    void onSuccess();

    void onError(ApiError error);

    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
