/*
 * The callback of a binary data download. onProgress, onResponse and onCancelled do nothing by
 * default, so only the outcome methods are required.
 */
package app.errors;

import app.crypto.ApiResponse;
import app.crypto.PCTransaction;

/**
 * Download of a transaction's binary data: the transaction with its file once it is there, or
 * one non-null error.
 */
public interface ProgressListener {
    void onSuccess(PCTransaction transaction);

    void onError(PcError error, PcNetError apiError);

    /**
     * Bytes received so far, out of contentLength (-1 when unknown).
     */
    default void onProgress(int progress, int contentLength) {
    }

    default void onResponse(ApiResponse response) {
    }

    default void onCancelled() {
    }
}
