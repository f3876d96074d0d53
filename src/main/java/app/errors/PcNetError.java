/*
 * Describes a network or server error in one of two shapes, chosen by the constructor. One is a
 * client code whose text comes from MESSAGES; the other is a server answer carrying a status, a
 * server code and a text. getErrorCode and getCategory tell the shapes apart by whether serverCode
 * and statusCode are positive.
 */
package app.errors;

/**
 * A network or server error. The one-argument form carries a client code (1 to 12) with its own
 * message. The three-argument form is a server's answer: the HTTP status, the server's
 * error_code (-1 when it gave none) and its message; its client code is 2.
 */
public class PcNetError extends ApiError {

    /**
     * The server error codes the SDK knows by name. fromCode throws for any other code.
     */
    public enum ServerErrorCode {
        TOKEN_RETURNED_DOES_NOT_MATCH(247);

        public final int code;

        ServerErrorCode(int code) {
            this.code = code;
        }

        /**
         * Scans the known codes one by one. Callers must be ready for IllegalArgumentException on
         * any code not listed, such as 500.
         */
        public static ServerErrorCode fromCode(int code) {
            for (ServerErrorCode value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown server error code " + code);
        }
    }

    /**
     * Indexed by client code; entry 0 is empty, so the messages start at code 1.
     */
    private static final String[] MESSAGES = {
            "",
            "No network connection",
            "Server is not available",
            "Request failed",
            "Server address is not set",
            "User is not ready to sign",
            "Fingerprint is already set",
            "API method is not supported",
            "Request timeout",
            "Unexpected answer format",
            "Unable to store binary data",
            "Cannot define API version",
            "Request was interrupted"
    };

    public int statusCode;
    public int serverCode;
    public String message;

    public PcNetError(int code) {
        super(code);
        // A code outside 0 to 12, such as 13 or -1, gets an empty message rather than an
        // exception.
        this.message = code >= 0 && code < MESSAGES.length ? MESSAGES[code] : "";
    }

    public PcNetError(int statusCode, int serverCode, String message) {
        // The client code is fixed at 2, and the server's own text replaces the MESSAGES entry for
        // it.
        super(2);
        this.statusCode = statusCode;
        this.serverCode = serverCode;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getServerCode() {
        return serverCode;
    }

    /**
     * The server's error code when it gave one, otherwise the client code.
     */
    public int getErrorCode() {
        // Example: PcNetError(500, 247, m) gives 247, PcNetError(400, -1, m) gives 2, and
        // PcNetError(8) gives 8.
        return serverCode > 0 ? serverCode : code;
    }

    /**
     * 2 for an error the server answered with, 1 for one raised on the device.
     */
    public int getCategory() {
        // Decided by the status alone, so a server-shaped error built with status 0 counts as
        // category 1.
        return statusCode > 0 ? 2 : 1;
    }
}
