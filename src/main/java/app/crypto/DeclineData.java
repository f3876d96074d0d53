/*
 * Value holder that the decline path fills in one constructor call; all four fields are public and
 * mutable, and only code and reason have getters.
 */
package app.crypto;

/**
 * A transaction's declination: the full code (HMAC in hex, sent to the server), the decimal code,
 * the reason the code covers and T, the time in seconds.
 */
public class DeclineData {
    public String code;
    public String decimalCode;
    public String reason;
    public long T;

    public DeclineData(String code, String decimalCode, String reason, long T) {
        this.code = code;
        this.decimalCode = decimalCode;
        this.reason = reason;
        this.T = T;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
