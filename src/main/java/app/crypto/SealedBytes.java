/*
 * Keeps data only in CryptoStoreProvider-encrypted form, decrypting it on each read, and records
 * when it was sealed.
 */
package app.crypto;

public class SealedBytes {
    public final byte[] encrypted; // the encrypted data
    public long timestamp;

    public SealedBytes(final byte[] data) {
        encrypted = CryptoStoreProvider.encrypt(data);
        setTimestamp(System.currentTimeMillis());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Decrypts again on every call.
     */
    public byte[] getData() {
        return CryptoStoreProvider.decrypt(encrypted);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
