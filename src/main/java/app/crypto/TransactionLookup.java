package app.crypto;

/**
 * The interface to obtain a transaction from its text: a QR text or a JSON answer.
 */
public interface TransactionLookup {
    /**
     * Parse transaction from its text
     *
     * @param source QR text or JSON
     * @return parsed transaction, or null when the text cannot be parsed
     */
    PCTransaction parse(String source);
}
