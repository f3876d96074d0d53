/*
 * The callback of a registration whose error is always a network error.
 */
package app.errors;

/**
 * Outcome of registering a user with the server.
 */
public interface RegisterCallback {
    void onSuccess();

    void onError(PcNetError error);
}
