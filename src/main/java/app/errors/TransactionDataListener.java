/*
 * The callback of fetching one transaction; its error is always a PcNetError, and its start and
 * cancel notices are optional.
 */
package app.errors;

import app.crypto.ApiResponse;
import app.crypto.PCTransaction;

/**
 * Outcome of fetching one transaction from the server.
 */
public interface TransactionDataListener {
    void onTransaction(PCTransaction transaction);

    void onError(PcNetError error);

    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
