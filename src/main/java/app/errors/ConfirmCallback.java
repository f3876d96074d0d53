/*
 * The callback pair for confirming transactions in a batch; both methods must be implemented.
 */
package app.errors;

import app.crypto.ConfigHolder;

/**
 * Results of a batch confirmation: one onSuccess per transaction, its error (if any) inside the
 * holder; onError when the batch could not run.
 */
public interface ConfirmCallback {
    void onSuccess(ConfigHolder result);

    void onError(ApiError error);
}
