/*
 * Carries a numeric error code. The base message is empty and subclasses override getMessage,
 * which getDescription also returns, so one override changes both.
 */
package app.errors;

import java.io.Serializable;

/**
 * Base of the SDK's errors: a numeric code whose meaning and message the subclass gives
 * (PcError for the SDK itself, PcNetError for the network and the server).
 */
public class ApiError implements Serializable {

    protected int code;

    public ApiError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return "";
    }

    /**
     * The text written to the log; the same as getMessage().
     */
    public String getDescription() {
        return getMessage();
    }
}
