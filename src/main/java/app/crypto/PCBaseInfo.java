/*
 * Two public fields with plain getters. No constructor sets them, so both are null until a caller
 * assigns them.
 */
package app.crypto;

import app.errors.ApiError;

/**
 * The outcome of processing one transaction: the transaction, and the error if it failed.
 */
public class PCBaseInfo {
    public PCTransaction transaction;
    public ApiError error;

    public PCTransaction getTransaction() {
        return transaction;
    }

    public ApiError getError() {
        return error;
    }
}
