/*
 * The callback pair for declining transactions in a batch; unlike TransactionsCallback, it carries
 * no confirmations.
 */
package app.errors;

import app.crypto.PCExtendedInfo;

/**
 * Results of a batch declination: one onDeclined per transaction, its error (if any) inside the
 * info; onError when the batch could not run.
 */
public interface DeclineCallback {
    void onDeclined(PCExtendedInfo result);

    void onError(ApiError error);
}
