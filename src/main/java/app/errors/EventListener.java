/*
 * The callback for requests without data, whose error comes either as an SDK error or as a network
 * error. The start and cancel notices do nothing by default.
 */
package app.errors;

import app.crypto.ApiResponse;

/**
 * Outcome of a request that returns no data: an event, a confirmation or a declination. Exactly
 * one of the two errors given to onError is non-null.
 */
public interface EventListener {
    void onSuccess();

    void onError(PcError error, PcNetError apiError);

    default void onCancelled() {
    }

    default void onResponse(ApiResponse response) {
    }
}
