package app.crypto;

/**
 * The interface to obtain a transaction by its id.
 */
public interface TransactionLookup {
    /**
     * Find transaction by id
     *
     * @param txId Transaction id
     * @return found transaction
     */
    PCTransaction findById(String txId);
}
