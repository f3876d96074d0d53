/*
 * A callback shared by the registration steps; unlike RegisterCallback, its error may be any
 * ApiError, and its extra notices are optional.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * The steps of a user's registration with the server report through this.
 */
public interface RegistrationListener {
    void onSuccess();

    void onError(ApiError error);

    /**
     * A step's request task has started.
     */
    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
