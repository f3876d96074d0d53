/*
 * The callback for the online credentials requests. Its start and cancel notices are empty by
 * default, so only the result methods need implementing.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * Outcome of an online credentials request (salt, set, auth, activate): the value the server
 * returned, or an error.
 */
public interface CredentialsListener {
    void onSuccess(String value);

    void onError(ApiError error);

    /**
     * The request's task has started.
     */
    default void onResponse(ApiResponse response) {
    }

    default void onCancel() {
    }
}
