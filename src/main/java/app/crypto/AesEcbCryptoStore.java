/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key in ECB mode, stored in the Android
 * Keystore under the hwKeyName alias inherited from HardwareKey, so no IV is kept. isReady opens a
 * new keystore handle, creates an AES/ECB/NoPadding cipher and generates the key if it is missing.
 * initCipher then loads the key into the shared cipher. The method named encrypt runs DECRYPT_MODE
 * and trims padding through CryptoHelper, while decrypt pads through CryptoHelper and runs
 * ENCRYPT_MODE. Errors are logged and returned as null or false.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class AesEcbCryptoStore extends HardwareKey {
    private static final String TAG = "CryptoStoreAESWithECB";
    public static AesEcbCryptoStore instance;

    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;

    /**
     * Creates the instance on the first call, while the field is null, and returns that same
     * object afterwards.
     */
    public static AesEcbCryptoStore getInstance() {
        if (instance == null)
            instance = new AesEcbCryptoStore();
        return instance;
    }

    /**
     * Deletes only the keystore entry, since this store keeps nothing in preferences. The next
     * isReady then generates a fresh key, so data encrypted earlier can no longer be decrypted.
     */
    @Override
    public boolean deleteKey() {
        if (openKeyStore()) {
            try {
                keyStore.deleteEntry(hwKeyName);
                return true;
            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Caught exception while deleting key", e);
                return false;
            }
        } else {
            PcLogger.error(TAG, "Cannot get KeyStore");
            return false;
        }
    }

    /**
     * Runs the cipher in DECRYPT_MODE, the reverse of decrypt below, and passes the output to
     * CryptoHelper.trimPadding; null input returns before hwSemaphore is taken, and any exception
     * gives null.
     */
    @Override
    public byte[] encrypt(byte[] encodedData) {
        if (encodedData == null) {
            PcLogger.error(TAG, "Encoded data is null, nothing to decode, returning null");
            return null;
        }

        byte[] processedData;

        hwSemaphore.acquireUninterruptibly();
        try {
            // isReady runs first so that keyStore and cipher are set before initCipher uses them.
            if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                processedData = CryptoHelper.trimPadding(cipher.doFinal(encodedData));
            } else {
                PcLogger.error(TAG, "Cannot init cipher for decryption");
                processedData = null;
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while decoding data: ", e);
            processedData = null;
        } finally {
            hwSemaphore.release();
        }
        return processedData;
    }

    @Override
    public boolean isReady() {
        return openKeyStore() && createCipher() && ensureKey();
    }

    /**
     * Pads the data, then runs the cipher in ENCRYPT_MODE while holding hwSemaphore, which is
     * released in finally; null input returns at once and failures leave the result null.
     */
    @Override
    public byte[] decrypt(byte[] data) {
        if (data == null) {
            PcLogger.error(TAG, "Data is null, nothing to encode, returning null");
            return null;
        }

        byte[] processedData = null;

        hwSemaphore.acquireUninterruptibly();
        try {
            if (!isReady() || !initCipher(Cipher.ENCRYPT_MODE)) {
                PcLogger.error(TAG, "Cannot init cipher for encryption");
            } else {
                // 32 is a multiple of the 16-byte AES block, and a NoPadding cipher rejects input
                // whose length is not such a multiple.
                byte[] paddedData = CryptoHelper.padToBlockSize(data, 32);
                processedData = cipher.doFinal(paddedData);
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while encoding data", e);
        } finally {
            hwSemaphore.release();
        }
        return processedData;
    }

    /**
     * Reloads the keystore and initializes the shared cipher with the key alone, as ECB takes no
     * IV; an unknown mode returns false, and exceptions such as a missing key are logged and also
     * return false.
     */
    public final boolean initCipher(int cipherMode) {
        boolean initSuccessful;
        try {
            keyStore.load(null);
            switch (cipherMode) {
                case Cipher.ENCRYPT_MODE:
                    initEncryptMode(cipherMode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initDecryptMode(cipherMode);
                    break;
                default:
                    return false;
            }
            // if we get here, nothing was thrown and the mode was valid, so the cipher is initialized
            initSuccessful = true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while initializing cipher", e);
            initSuccessful = false;
        }
        return initSuccessful;
    }

    /**
     * If the entry is not a SecretKey, the failed cast is logged and the key is passed uncast to
     * cipher.init; initEncryptMode has the same body and only forwards a different mode.
     */
    public final void initDecryptMode(int cipherMode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(HardwareKey.hwKeyName, null);
            cipher.init(cipherMode, key);
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast key", e);
            cipher.init(cipherMode, keyStore.getKey(HardwareKey.hwKeyName, null));
        }
    }

    public final void initEncryptMode(int cipherMode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(HardwareKey.hwKeyName, null);
            cipher.init(cipherMode, key);
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast key", e);
            cipher.init(cipherMode, keyStore.getKey(HardwareKey.hwKeyName, null));
        }
    }

    /**
     * Limits the key to ECB with no padding so that it matches createCipher's transformation;
     * without setRandomizedEncryptionRequired(false) the keystore refuses to encrypt in ECB mode.
     */
    public final boolean generateKey() {
        if (createKeyGenerator()) {
            try {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(hwKeyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
                return true;
            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Cannot generate AES key", e);
                return false;
            }
        } else {
            PcLogger.error(TAG, "Cannot get KeyGenerator");
            return false;
        }
    }

    /**
     * Builds a new AES/ECB/NoPadding Cipher and replaces the shared field on each isReady call.
     */
    @SuppressLint("GetInstance")
    public final boolean createCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_ECB
                    + "/" + KeyProperties.ENCRYPTION_PADDING_NONE);
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get cipher for AES/ECB/NoPadding", e);
            return false;
        }
    }

    /**
     * Generates the key only when hwKeyName is missing; if openKeyStore has not set keyStore, the
     * exception is caught and false is returned.
     */
    public final boolean ensureKey() {
        boolean success;
        try {
            if (keyStore.containsAlias(hwKeyName))
                success = true;
            else
                success = generateKey();
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get key", e);
            success = false;
        }
        return success;
    }

    public final boolean createKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get KeyGenerator", e);
            return false;
        }
    }

    /**
     * Replaces keyStore with a freshly loaded AndroidKeyStore handle on every call.
     */
    public final boolean openKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get KeyStore", e);
            return false;
        }
    }
}
