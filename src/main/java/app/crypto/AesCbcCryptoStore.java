/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in the Android Keystore, using CBC
 * with no cipher padding and a single IV stored base64-encoded in shared preferences. Each public
 * operation first calls isReady, which opens a fresh keystore handle, builds a new Cipher and
 * generates the key if it is absent. initCipher then loads the key and IV into that cipher before
 * doFinal runs. The keyStore, cipher and iv fields are shared by every call, so initCipher and
 * ensureKey depend on isReady having set them first. The method named encrypt runs the cipher in
 * decrypt mode and unpads, while decrypt pads to a 32-byte multiple and runs it in encrypt mode.
 * Failures are logged and come back as null or false rather than as exceptions.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Android Keystore store running AES-256 in CBC mode with its own 32-byte padding. The key lives
 * under KEY_ALIAS and the IV in shared preferences under dalremex_iv.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AesCbcCryptoStore extends HardwareKey {
    private static final String TAG = "CryptoStoreAESWithCBC";
    /**
     * Alias of the AES key in the Android Keystore, used by generateKey, ensureKey, both init
     * methods and deleteKey; under a new alias ensureKey would create a new key, and data
     * encrypted with the old one could not be read back.
     */
    private static final String KEY_ALIAS = "PCSDKv56-KEY";
    /**
     * Filled by getInstance; CryptoStoreProvider reaches this class only through that method.
     */
    public static AesCbcCryptoStore instance;

    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;
    /**
     * Cached IV reused for every encryption and decryption with the key; it stays null until
     * getOrCreateIv fills it.
     */
    public byte[] iv;

    /**
     * Creates the instance on the first call, while the field is still null, and returns that same
     * object on later calls.
     */
    public static AesCbcCryptoStore getInstance() {
        if (instance == null)
            instance = new AesCbcCryptoStore();
        return instance;
    }

    /**
     * Deletes the key and removes the stored IV, returning true once both run without exception.
     * apply() writes the preference asynchronously; the IV held in the iv field is dropped too, so
     * the next operation makes and stores a new one.
     */
    @Override
    public boolean deleteKey() {
        if (openKeyStore()) {
            try {
                keyStore.deleteEntry(KEY_ALIAS);
                SharedPreferences pref = SdkManager.getInstance().getContext().getSharedPreferences(StorageManager.PREFS_NAME, Context.MODE_PRIVATE);
                pref.edit().remove("dalremex_iv").apply();
                iv = null;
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
     * Runs the cipher in DECRYPT_MODE, so this is the reverse of decrypt below: it decrypts with
     * the stored key and IV, then strips the padding with unpadData. hwSemaphore is held for the
     * whole prepare-and-run sequence and released in finally; any exception, such as an input
     * length that is not a multiple of the 16-byte AES block, is logged and gives null.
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
            // isReady must come first because initCipher needs the keyStore and cipher fields that
            // it sets, and && stops at the first failure.
            if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                processedData = unpadData(cipher.doFinal(encodedData));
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

    /**
     * Opens a new keystore handle, creates a new Cipher and makes sure the key exists, stopping at
     * the first step that fails; keyStore and cipher are replaced on every call.
     */
    @Override
    public boolean isReady() {
        return openKeyStore() && createCipher() && ensureKey();
    }

    /**
     * Runs the cipher in ENCRYPT_MODE after padData, so the output is 1 to 32 bytes longer than
     * the input; for example, 40 bytes become 64. Null input returns before the semaphore is
     * taken, and any failure leaves processedData null.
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
                processedData = cipher.doFinal(padData(data));
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while encoding data", e);
        } finally {
            hwSemaphore.release();
        }
        return processedData;
    }

    /**
     * Reloads the keystore, then initializes the shared cipher for the given mode with the aliased
     * key and the IV from getOrCreateIv. A mode other than ENCRYPT_MODE or DECRYPT_MODE returns
     * false without touching the cipher; any exception, such as a missing key or a null IV
     * rejected by IvParameterSpec, is logged and also gives false.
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
     * Fetches the key with no password and initializes the cipher with it and the shared IV; if
     * the entry is not a SecretKey, the failed cast is logged and the key is passed uncast,
     * leaving cipher.init to accept or reject it.
     */
    public final void initDecryptMode(int cipherMode) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            cipher.init(cipherMode, key, new IvParameterSpec(getOrCreateIv()));
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast key", e);
            cipher.init(cipherMode, keyStore.getKey(KEY_ALIAS, null), new IvParameterSpec(getOrCreateIv()));
        }
    }

    /**
     * Same body as initDecryptMode; both read the same IV, so encryption and decryption only line
     * up while the stored IV stays unchanged.
     */
    public final void initEncryptMode(int cipherMode) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            cipher.init(cipherMode, key, new IvParameterSpec(getOrCreateIv()));
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast key", e);
            cipher.init(cipherMode, keyStore.getKey(KEY_ALIAS, null), new IvParameterSpec(getOrCreateIv()));
        }
    }

    /**
     * Creates a 256-bit AES key under KEY_ALIAS limited to CBC with no padding, which is why
     * createCipher asks for AES/CBC/NoPadding and why padData exists.
     * setRandomizedEncryptionRequired(false) lets initEncryptMode supply its own stored IV; with
     * the default setting the keystore refuses a caller-given IV in encrypt mode.
     */
    public final boolean generateKey() {
        if (createKeyGenerator()) {
            try {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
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

    public final byte[] padData(byte[] data) {
        // the key has no encryption padding, so the data is padded to a multiple of 32 bytes;
        // every pad byte holds the pad length, and a full block is added if the data is already aligned
        int blockSize = 32;
        // Example: 40 bytes give 40 % 32 = 8, so 24 pad bytes of value 24 make 64; 32 bytes give
        // 0, so 32 bytes of value 32 make 64; an empty array becomes 32 bytes of value 32.
        int tailSize = data.length % blockSize;
        if (tailSize != 0)
            tailSize = blockSize - tailSize;
        else
            tailSize = blockSize;
        byte[] paddedData = new byte[data.length + tailSize];
        // Filling the whole array first and then copying the data over the front leaves only the
        // tail holding the pad value.
        Arrays.fill(paddedData, (byte) tailSize);
        System.arraycopy(data, 0, paddedData, 0, data.length);
        return paddedData;
    }

    /**
     * Builds a new AES/CBC/NoPadding Cipher and replaces the shared field; the transformation must
     * match the block mode and padding the key was generated with.
     */
    @SuppressLint("GetInstance")
    public final boolean createCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_NONE);
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get cipher for AES/CBC/NoPadding", e);
            return false;
        }
    }

    /**
     * Drops as many trailing bytes as the last byte says, relying on padData's rule; for example,
     * 64 bytes ending in 24 keep the first 40. A last byte larger than the array gives a negative
     * size, and one that is negative as a signed byte overruns the copy; either exception, like
     * the one from an empty array, is turned into null by encrypt.
     */
    public final byte[] unpadData(byte[] paddedData) {
        int size = paddedData.length - paddedData[paddedData.length - 1];
        byte[] unpaddedData = new byte[size];
        System.arraycopy(paddedData, 0, unpaddedData, 0, size);
        return unpaddedData;
    }

    /**
     * The IV is read from shared preferences.
     * If there is none, a random new one is generated according to {@link SecureRandom#nextBytes(byte[])}
     * and saved into shared preferences using <b>.commit()</b>.
     *
     * @return IV to be used with the key, or null if it could not be obtained
     */
    public final byte[] getOrCreateIv() {
        // Only the first call after construction or deleteKey reads preferences; later calls
        // return the cached field. commit() blocks until the write finishes, but a false result is
        // only logged and the new IV is used anyway.
        if (iv == null) {
            try {
                SharedPreferences pref = SdkManager.getInstance().getContext().getSharedPreferences(StorageManager.PREFS_NAME, Context.MODE_PRIVATE);
                String ivStr = pref.getString("dalremex_iv", null);
                if (ivStr == null) {
                    PcLogger.warn(TAG, "IV not found in shared preferences, generating a new one");

                    iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                    boolean success = pref.edit().putString("dalremex_iv", HexUtils.base64Encode(iv)).commit();
                    PcLogger.info(TAG, "IV saved to shared prefs: " + success);
                    if (PcLogger.verbose)
                        PcLogger.verboseLog(TAG, "Generated IV: " + HexUtils.toHex(iv));
                } else
                    iv = HexUtils.base64Decode(ivStr);
            } catch (Exception e) {
                // After an exception, iv keeps whatever it held at that point: null if reading or
                // decoding failed, or the fresh random bytes if only the save threw.
                PcLogger.errorWithThrowable(TAG, "Failed to get IV", e);
            }
        }
        if (iv == null)
            PcLogger.error(TAG, "IV is null");
        PcLogger.info(TAG, "IV for cipher: " + HexUtils.toHex(iv));
        return iv;
    }

    /**
     * Generates the key only when the alias is absent, so an existing key is kept; if openKeyStore
     * has not set keyStore, the resulting exception is caught and false is returned.
     */
    public final boolean ensureKey() {
        boolean success;
        try {
            if (keyStore.containsAlias(KEY_ALIAS))
                success = true;
            else
                success = generateKey();
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get key", e);
            success = false;
        }
        return success;
    }

    /**
     * Binding the generator to the AndroidKeyStore provider makes the generated key live inside
     * that keystore under its alias.
     */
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
     * Gets a new AndroidKeyStore handle and loads it with a null parameter, which is how that
     * keystore is opened; the field is replaced even if an older handle existed.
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
