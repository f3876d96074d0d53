/*
 * The callback of generating a user's signature key pair.
 */
package app.errors;

/**
 * Outcome of a key pair's generation: the public key, or the error.
 */
public interface KeyPairCallback {
    void onSuccess(byte[] publicKey);

    void onError(ApiError error);
}
