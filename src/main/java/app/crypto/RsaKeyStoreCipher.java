/*
 * Keeps an RSA key pair in the Android Keystore under the inherited alias hwKeyName and applies
 * RSA/ECB/PKCS1Padding to byte arrays. encrypt runs the cipher in decrypt mode with the private
 * key, and decrypt runs it in encrypt mode with the certificate's public key. Both hold
 * hwSemaphore for the whole operation and return null on null input or on any failure. Before each
 * operation, isReady reopens the keystore, gets a new Cipher and generates a 2048-bit pair if the
 * alias is missing. initCipher then reloads the store and binds the key that matches the mode.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RsaKeyStoreCipher extends HardwareKey {

    public static final String TAG = "c";
    public static RsaKeyStoreCipher instance;

    public KeyStore keyStore;
    public KeyPairGenerator keyPairGenerator;
    public Cipher cipher;
    public final Context context;

    /**
     * The context is used only to build the KeyPairGeneratorSpec when a key has to be generated.
     */
    public RsaKeyStoreCipher(Context context) {
        this.context = context;
    }

    /**
     * Takes its context from SdkManager, so SdkManager.init must have run first; before init, or
     * after resetState, SdkManager.getInstance() is null and this first call throws
     * NullPointerException.
     */
    public static RsaKeyStoreCipher getInstance() {
        if (instance == null) {
            instance = new RsaKeyStoreCipher(SdkManager.getInstance().getContext());
        }
        return instance;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            PcLogger.error(TAG, "Encoded data is null, nothing to decode, returning null");
            return null;
        }
        // The null check sits before the acquire, so that early return needs no release; every
        // path past this point releases in finally.
        hwSemaphore.acquireUninterruptibly();
        try {
            // isReady must run first because it assigns the keyStore and cipher fields that
            // initCipher uses; short-circuiting skips initCipher when setup fails.
            if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(data), cipher);
                // The plaintext length is not known in advance, so bytes are collected one at a
                // time and then copied. A 256-byte block from a 2048-bit key yields at most 245
                // bytes under PKCS#1 v1.5 padding.
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cis.read()) != -1) {
                    values.add((byte) nextByte);
                }
                byte[] out = new byte[values.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = values.get(i);
                }
                cis.close();
                return out;
            } else PcLogger.error(TAG, "Cannot init cipher for decryption");
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while decoding data: ", e);
        } finally {
            hwSemaphore.release();
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        if (data == null) {
            PcLogger.error(TAG, "Data is null, nothing to encode, returning null");
            return null;
        }
        hwSemaphore.acquireUninterruptibly();
        try {
            // Encrypt mode binds the public key taken from the stored certificate, so no private
            // key material is needed for this direction.
            if (isReady() && initCipher(Cipher.ENCRYPT_MODE)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cos = new CipherOutputStream(outputStream, cipher);
                cos.write(data);
                // Closing the CipherOutputStream runs the cipher's final step, which is when the
                // RSA output is written. For a 2048-bit key that is one 256-byte block, so
                // toByteArray must come after close.
                cos.close();
                return outputStream.toByteArray();
            } else PcLogger.error(TAG, "Cannot init cipher for encryption");
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while encoding data", e);
        } finally {
            hwSemaphore.release();
        }
        return null;
    }

    public final boolean initCipher(int encryptMode) {
        try {
            // A mode other than ENCRYPT_MODE or DECRYPT_MODE returns false without initializing
            // the cipher. Any exception from loading or key lookup is logged and also gives false.
            keyStore.load(null);
            switch (encryptMode) {
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(encryptMode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(encryptMode);
                    break;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while initializing cipher", e);
        }
        return false;
    }

    public final void initPrivateKeyCipher(int encryptMode)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException {
        // Android Keystore entries are read with a null protection parameter. If the alias is
        // absent, getEntry yields null and the dereference below throws, which initCipher catches
        // and reports as false.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(hwKeyName, null);
        try {
            RSAPrivateKey key = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            cipher.init(encryptMode, key);
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast RSA private key", e);
            cipher.init(encryptMode, privateKeyEntry.getPrivateKey());
        }
    }

    public final void initPublicKeyCipher(int encryptMode)
            throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(hwKeyName, null);
        try {
            RSAPublicKey key = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            cipher.init(encryptMode, key);
        } catch (ClassCastException e) {
            PcLogger.errorWithThrowable(TAG, "Cannot cast RSA public key", e);
            cipher.init(encryptMode, privateKeyEntry.getCertificate().getPublicKey());
        }
    }

    /**
     * The pair lives inside the keystore under hwKeyName once generated, so the returned KeyPair
     * is discarded. The self-signed certificate runs from now to 30 years ahead, with serial
     * number 1.
     */
    public final boolean createKeyPair() {
        if (initKeyPairGenerator()) {
            try {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(hwKeyName)
                        .setSubject(new X500Principal("CN=DALREMEX, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .setKeySize(2048)
                        .build();
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
                PcLogger.info(TAG, "new RSA key has been generated");
                return true;
            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Cannot generate RSA key pair", e);
                return false;
            }
        } else {
            PcLogger.error(TAG, "Cannot get KeyPairGenerator");
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // The order matters: ensureKeyExists reads the keyStore that initKeyStore assigns, and it
        // may generate a new key pair as a side effect.
        return initKeyStore() && createCipherInstance() && ensureKeyExists();
    }

    @Override
    public boolean deleteKey() {
        PcLogger.info(TAG, "deleteInvalidKey");
        if (initKeyStore()) {
            try {
                // deleteKey does not take hwSemaphore; the next isReady call will find the alias
                // missing and generate a fresh pair.
                keyStore.deleteEntry(hwKeyName);
                return true;
            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Caught exception while deleting key", e);
            }
        } else PcLogger.error(TAG, "Cannot get KeyStore");
        return false;
    }

    @SuppressLint("GetInstance")
    public final boolean createCipherInstance() {
        try {
            // The provider is named explicitly; if it is unavailable this returns false, and
            // isReady fails with it.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get cipher for RSA/ECB/PKCS1Padding", e);
        }
        return false;
    }

    /**
     * Returns true when the alias already exists or a new pair was generated; an exception from
     * containsAlias leaves the result false.
     */
    public final boolean ensureKeyExists() {
        boolean exist = false;
        try {
            if (keyStore.containsAlias(hwKeyName)) {
                exist = true;
            } else {
                if (createKeyPair()) {
                    exist = true;
                }
            }
            PcLogger.info(TAG, "getKey::exist = " + exist);
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get key", e);
        }
        return exist;
    }

    public final boolean initKeyPairGenerator() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get KeyPairGenerator", e);
            return false;
        }
    }

    public final boolean initKeyStore() {
        try {
            // Each call replaces the keyStore field with a freshly loaded store object.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get KeyStore", e);
        }
        return false;
    }

}
