/*
 * A callback with no value: either the password matched, or an error.
 */
package app.errors;

/**
 * Outcome of a password check.
 */
public interface PasswordCallback {
    void onSuccess();

    void onError(ApiError error);
}
