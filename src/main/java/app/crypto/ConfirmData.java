/*
 * Plain holder for one confirmation result: the constructor sets all four public, mutable fields
 * in one call, and callers read them directly or through getters. Only confirmCode has a setter,
 * so it alone can be replaced through an accessor after construction.
 */
package app.crypto;

/**
 * A transaction's confirmation: the full code (the HMAC in hex, sent to the server), the decimal
 * code cut to the transaction's length (shown to the user), the signature in hex (online only)
 * and T, the time in seconds both cover.
 */
public class ConfirmData {
    public String signature;
    public String confirmCode;
    public String decimalConfirmCode;
    public long T;

    public ConfirmData(String signature, String confirmCode, String decimalConfirmCode, long T) {
        this.signature = signature;
        this.confirmCode = confirmCode;
        this.decimalConfirmCode = decimalConfirmCode;
        this.T = T;
    }

    public String getSignature() {
        return signature;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public void setConfirmCode(String confirmCode) {
        this.confirmCode = confirmCode;
    }
}
