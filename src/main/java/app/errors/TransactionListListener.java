/*
 * The callback of listing pending transaction ids, with optional start and cancel notices.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * Outcome of fetching the ids of a user's pending transactions.
 */
public interface TransactionListListener {
    void onTransactions(String[] transactionIds);

    void onError(PcNetError error);

    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
