/*
 * The callback of KeyGenerator.execute; confirmations and declinations arrive separately, each
 * with its own result type.
 */
package app.errors;

import app.crypto.ConfigHolder;
import app.crypto.PCExtendedInfo;

/**
 * Per-transaction results of the keys processor, or the error that stopped it.
 */
public interface TransactionsCallback {
    void onConfirmed(ConfigHolder result);

    void onDeclined(PCExtendedInfo result);

    void onError(ApiError error);
}
