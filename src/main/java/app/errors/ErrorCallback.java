/*
 * The callback of a storing step that yields no value, only success or an error.
 */
package app.errors;

/**
 * Outcome of storing a user under a name and password.
 */
public interface ErrorCallback {
    void onSuccess();

    void onError(ApiError error);
}
