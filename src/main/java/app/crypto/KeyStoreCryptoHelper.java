/*
 * Implements the CryptoHelper operations on Android: PBKDF2-HMAC-SHA256 key derivation, AES with
 * an appended HMAC-SHA256, SHA-256 hashing, EC P-256 key pair generation and SHA256withECDSA
 * signing. Key derivation runs deriveKey → computeBlock → hmacSha256 and xorBytes. The decrypt
 * method produces cipher text followed by an HMAC of the padded plain text, and encrypt checks
 * that HMAC and reverses it. generateKeyPair tries the Android KeyStore first and falls back to an
 * in-memory key. Its result decides how sign is called: a KeyStore alias comes back in the
 * algorithm field, while PKCS#8 private key bytes come back in iv. Most methods report failure
 * through a PcError in the result instead of throwing; the only shared state is the lazily created
 * singleton.
 */
package app.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.errors.PcError;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCryptoHelper extends CryptoHelper {

    public static KeyStoreCryptoHelper instance;

    /**
     * Creates the helper on first call and hands back the same object afterwards. The public
     * static field can also be read or replaced directly.
     */
    public static KeyStoreCryptoHelper getInstance() {
        if (instance == null) {
            instance = new KeyStoreCryptoHelper();
        }
        return instance;
    }

    /**
     * Derive cipher key using PBKDF2 with HMAC-SHA256
     *
     * @param hashBase - base string to be hashed
     * @param salt     - random salt string
     * @param count    - number of hashing iterations
     * @return KeyResult, containing cipher key on success, or error on failure
     */
    @Override
    public KeyResult deriveKey(byte[] hashBase, byte[] salt, int count) {
        KeyResult result = new KeyResult();
        try {
            if (PcLogger.verbose) {
                PcLogger.verboseLog("WesternCryptoHelper", "S = " + HexUtils.toHex(salt));
            }
            // A 32-byte key is one AES-256 key. Traced: divisionResult = 1.0, l = 1, r = 32 − 0·32
            // = 32, so the loop below runs once and copies all of block T1. With dkLen 40 it would
            // give l = 2, r = 8: all of T1, then 8 bytes of T2.
            int dkLen = 32;
            PcLogger.verboseLog("WesternCryptoHelper", "c = " + count + "; dkLen = " + dkLen);
            double divisionResult = dkLen / 32.0;
            int l = (int) Math.ceil(divisionResult);
            int r = dkLen - (l - 1) * 32;

            PcLogger.verboseLog("WesternCryptoHelper", "l = " + l + "; r = " + r);

            int dkIndex = 0;
            byte[] dKey = new byte[dkLen];

            // Block indexes start at 1, as in PBKDF2. computeBlock appends i to the salt, so each
            // block gets a different first HMAC input.
            for (int i = 1; i <= l; i++) {
                byte[] tLiteral = computeBlock(hashBase, salt, count, i);
                // Only the last block is cut to r bytes, which keeps the copy inside dKey.
                System.arraycopy(tLiteral, 0, dKey, dkIndex, i == l ? r : 32);
                dkIndex += 32;
            }

            // The derived bytes are wrapped as an AES key. encrypt and decrypt below use this same
            // key for both the cipher and the HMAC.
            SecretKey sk = new SecretKeySpec(dKey, "AES");
            result.secretKey = sk;
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported as code 42. Every other failure is logged and
            // reported as code 44, and both leave secretKey null.
            result.error = new PcError(42, e);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Caught exception computing PBKDF2", e);
            result.error = new PcError(44, e);
        }
        return result;
    }

    /**
     * Creates HMAC SHA256 on given import key
     *
     * @param importKey - key to initialize HMAC with
     * @return Mac initialized with HmacSHA256
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    @Override
    public Mac createMac(byte[] importKey) throws InvalidKeyException, NoSuchAlgorithmException {
        // A new Mac is built on each call, so callers never share state between HMAC computations.
        Mac result = Mac.getInstance("HmacSHA256");
        result.init(new SecretKeySpec(importKey, "HmacSHA256"));

        return result;
    }

    /**
     * Verify, that generated key pair is valid - perform a simple signInit/signVerify operation
     *
     * @param encodedPrivateKey - PKCS#8 encoded private key
     * @param encodedPublicKey  - X.509 encoded public key
     * @return true if sign/verify succeed
     */
    public boolean verifyEncodedKeyPair(byte[] encodedPrivateKey, byte[] encodedPublicKey) {
        try {
            // Both keys are rebuilt from their encodings. A malformed encoding therefore makes the
            // method return false instead of throwing.
            PrivateKey privateKey = KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            return verifyKeyPair(privateKey, publicKey);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Exception caught while getting keys from byte values", e);
            return false;
        }
    }

    /**
     * Decrypts data whose last 32 bytes are the HMAC of the plain text, and checks that HMAC.
     *
     * @param key      - cipher key to decrypt with, also used for the HMAC
     * @param data     - cipher text with HMAC appended
     * @param iv
     * @param hmacBase
     * @return result with either plain text without padding or error on failure
     */
    @Override
    public HmacResult encrypt(SecretKey key, byte[] data, byte[] iv, byte[] hmacBase) {
        HmacResult result = new HmacResult();
        // Input must leave at least 32 bytes of cipher text once the trailing 32-byte HMAC is
        // removed.
        if (data.length < 64) {
            PcLogger.error("WesternCryptoHelper", "Data to be decrypted is too short");
            result.error = new PcError(51,
                    new IllegalArgumentException("Encrypted key length is less than 64 bytes which is weird"));
            return result;
        }
        final byte[] plainText;
        final byte[] hmac;
        int hmacLength = 32;

        // Example: 96 bytes of input split into bytes 0–63 as cipher text and bytes 64–95 as the
        // stored HMAC.
        byte[] sourceData = new byte[data.length - hmacLength];
        System.arraycopy(data, 0, sourceData, 0, data.length - hmacLength);
        try {
            // With NoPadding, the cipher-text part must be a multiple of 16 bytes. Otherwise
            // doFinal throws, and the generic catch reports code 47.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            plainText = cipher.doFinal(sourceData);
            if (plainText == null) {
                PcLogger.error("WesternCryptoHelper", "Decrypted data is null");
                result.error = new PcError(47,
                        new IllegalStateException("Decrypted key is null"));
                return result;
            }
            // The HMAC is recomputed over the decrypted bytes with the same key, matching decrypt,
            // which MACs the padded plain text. A wrong key therefore shows up as an HMAC
            // mismatch, not an exception.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            final byte[] calculatedHmac = mac.doFinal(plainText);
            if (calculatedHmac == null) {
                PcLogger.error("WesternCryptoHelper", "Calculated hmac is null");
                result.error = new PcError(47,
                        new IllegalStateException("Calculated HMAC for decrypted key is null"));
                return result;
            }

            hmac = new byte[hmacLength];
            System.arraycopy(data, data.length - hmacLength, hmac, 0, hmacLength);
            // On mismatch, code 5 is returned without a cause, and no plain text is handed back.
            if (!MessageDigest.isEqual(hmac, calculatedHmac)) {
                PcLogger.error("WesternCryptoHelper", "HMACs do not match");
                result.error = new PcError(5);
                return result;
            } else {
                // Padding is removed only after the check, because the HMAC was computed over the
                // padded bytes.
                result.hmac = trimPadding(plainText);
                return result;
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
            return result;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while decrypting key", e);
            result.error = new PcError(47, e);
            return result;
        }
    }

    /**
     * Deletes the key with given alias from Android KeyStore
     *
     * @param alias - alias of the key to be deleted
     * @return null on success, error otherwise
     */
    @Override
    public PcError deleteKeyPair(String alias) {
        PcLogger.info("WesternCryptoHelper", "Trying to delete key from KeyStore with alias " + alias);
        try {
            // The AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // An alias that is not found still counts as success (null return), so deleting twice
            // is harmless.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            } else {
                PcLogger.warn("WesternCryptoHelper", "No key with alias " + alias + " found in key store");
            }
            return null;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception trying to delete key", e);
            return new PcError(39, e);
        }
    }

    /**
     * Encrypt plain text with specified cipher. HMAC must be generated too.
     *
     * @param key      - cipher key to encrypt with
     * @param data     - data (plain text) to be encrypted
     * @param hmacBase - base to construct HMAC on
     * @return result with either binary cipher text or null on failure
     */
    @Override
    public HmacResult decrypt(SecretKey key, byte[] data, byte[] iv, byte[] hmacBase) {
        HmacResult result = new HmacResult();
        final byte[] encryptedText;
        final byte[] hmac;

        // The HMAC below is computed over this padded buffer, not the caller's raw data, which is
        // the form encrypt checks after decrypting. NoPadding needs the padded length to be a
        // multiple of 16 bytes.
        byte[] sourceData = CryptoHelper.padToBlockSize(data, 32);
        PcLogger.debug("WesternCryptoHelper", "Data size: " + sourceData.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedText = cipher.doFinal(sourceData);
            PcLogger.info("WesternCryptoHelper", "Ciphering done");
            if (encryptedText == null) {
                PcLogger.error("WesternCryptoHelper", "Encrypted data is null");
                result.error = new PcError(46,
                        new IllegalStateException("Encrypted key is null"));
                return result;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            // The HMAC covers the plain text, not the cipher text, and uses the same key as the
            // cipher.
            hmac = mac.doFinal(sourceData);
            if (hmac == null) {
                PcLogger.error("WesternCryptoHelper", "Calculated hmac is null");
                result.error = new PcError(46,
                        new IllegalStateException("Calculated HMAC for key is null"));
                return result;
            }
            if (PcLogger.verbose) {
                PcLogger.verboseLog("WesternCryptoHelper", "Generated HMAC = " + HexUtils.toHex(hmac));
            }

            //Append HMAC to ciphertext
            byte[] extended = new byte[encryptedText.length + hmac.length];
            // The output layout is cipher text, then the 32-byte HMAC. A 64-byte padded input
            // gives 96 bytes, which is exactly the split encrypt undoes.
            System.arraycopy(encryptedText, 0, extended, 0, encryptedText.length);
            System.arraycopy(hmac, 0, extended, encryptedText.length, hmac.length);
            PcLogger.debug("WesternCryptoHelper", "Hmac appended to encrypted data");
            result.hmac = extended;
            return result;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
            return result;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while encrypting key", e);
            result.error = new PcError(46, e);
            return result;
        }
    }

    /**
     * Constructs a SHA-256 hash for given raw data
     *
     * @param data - raw data to be hashed
     * @return HmacResult with hash or error if hashing fails
     */
    @Override
    public HmacResult calculateHash(byte[] data) {
        HmacResult result = new HmacResult();
        try {
            // Only null is rejected, with code 51. An empty array is hashed normally.
            if (data == null) {
                PcLogger.warn("WesternCryptoHelper", "Given data to be hashed is null, returning null");
                result.error = new PcError(51,
                        new IllegalArgumentException("Data for hashing is null"));
                return result;
            }
            // A fresh digest is used per call, so nothing carries over between hashes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            result.hmac = digest.digest();

        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception generating hash", e);
            result.error = new PcError(50, e);
        }
        return result;
    }

    /**
     * Acts as the PBKDF2 pseudo-random function: the password bytes are the HMAC key and each call
     * builds its own Mac.
     */
    public final byte[] hmacSha256(byte[] inputKey, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(inputKey, "HmacSHA256"));
        byte[] result = mac.doFinal(message);

        return result;
    }

    /**
     * Compute Ti block for PBKDF2
     *
     * @param c - number of hashing iterations
     * @param i - index of the block
     * @return hashed string
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public final byte[] computeBlock(byte[] P, byte[] S, int c, int i) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] result;
        byte[] t;
        byte[] u;
        // The first HMAC input is the salt followed by the block index as 4 big-endian bytes. For
        // i = 1, the last four bytes are 00 00 00 01.
        byte[] arrayFI = new byte[S.length + 4];
        System.arraycopy(S, 0, arrayFI, 0, S.length);
        arrayFI[S.length] = (byte) ((i >> 24) & 0xFF);
        arrayFI[S.length + 1] = (byte) ((i >> 16) & 0xFF);
        arrayFI[S.length + 2] = (byte) ((i >> 8) & 0xFF);
        arrayFI[S.length + 3] = (byte) (i & 0xFF);
        // U1 = HMAC(P, S || i). It becomes the running result even when there are no further
        // iterations.
        u = hmacSha256(P, arrayFI);
        result = u;
        // The loop starts at 2, so c counts every HMAC round. When c is 1 or less, U1 is returned
        // alone.
        for (int x = 2; x <= c; x++) {
            u = hmacSha256(P, u);
            // Each new U is chained from the previous one and XORed into the running result. Both
            // arrays are 32-byte HMAC outputs, so the lengths match.
            t = xorBytes(result, u);
            result = t;
        }

        return result;
    }

    /**
     * Generate EC key pair, in Android KeyStore if possible
     *
     * @return CipherResult with the public key and either the KeyStore alias or the encoded private key, or with error
     */
    @Override
    public CipherResult generateKeyPair(byte[] credentials) {
        String kaKey;
        CipherResult result = new CipherResult();
        // The KeyStore path is tried only on API 23 and later, where KeyGenParameterSpec exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PcLogger.info("WesternCryptoHelper", "Running on Android 6+, trying to use KeyStore for key pair generation");
            // A random UUID plus the current time makes a new alias on each call. The caller must
            // keep the returned alias to sign with or delete this key later.
            kaKey = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
            PcLogger.info("WesternCryptoHelper", "Alias will be used to store a key: " + kaKey);
            try {
                PcLogger.info("WesternCryptoHelper", "get KeyPairGenerator instance");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                //Initialize KeyGenParameterSpec with specific purposes and properties of the ECC key
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                        kaKey,
                        KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1")).build();
                PcLogger.info("WesternCryptoHelper", "initialize");
                // The spec allows signing and verifying with SHA-256 or SHA-512 digests on the
                // prime256v1 curve. This covers the SHA256withECDSA that sign and verifyKeyPair
                // use.
                kpg.initialize(keyGenParameterSpec);
                //Generate KeyPair with KeyPairGenerator
                PcLogger.info("WesternCryptoHelper", "generate");
                KeyPair keyPair = kpg.generateKeyPair();
                //Extract public and private keys from KeyPair
                PcLogger.info("WesternCryptoHelper", "extracting values");
                PublicKey publicKey = keyPair.getPublic();
                PrivateKey privateKey = keyPair.getPrivate();
                PcLogger.info("WesternCryptoHelper", "public key is " + HexUtils.toHex(publicKey.getEncoded()));

                //Check that signCheck works fine
                if (!verifyKeyPair(privateKey, publicKey)) {
                    PcLogger.error("WesternCryptoHelper", "Generated key pair produces invalid signature, throwing exception");
                    // The entry is deleted before throwing so a key that failed the check does not
                    // stay under its alias. The throw lands in the catch below, which falls
                    // through to software generation.
                    PcLogger.info("WesternCryptoHelper", "Invalid key pair was removed: " + (deleteKeyPair(kaKey) == null));
                    throw new Exception("Generated key pair is invalid, trying to use default programmatic provider instead");
                } else {
                    PcLogger.info("WesternCryptoHelper", "The key is generated in KeyStore");
                    result.error = null;
                    result.data = publicKey.getEncoded();
                    result.iv = null;
                    // The alias is carried in the algorithm field and iv stays null. This tells
                    // the caller the private key lives in the KeyStore.
                    result.algorithm = kaKey;
                    return result;
                }
            } catch (Exception e) {
                // Any KeyStore failure is only logged. Control then continues to the software path
                // instead of returning an error.
                PcLogger.errorWithThrowable("WesternCryptoHelper", "Failed to generate KeyPair in Android Key store, " +
                        "programmatic implementation will be used", e);
            }
        }
        //Below Android 6 or on any exception work with default provider
        try {
            PcLogger.info("WesternCryptoHelper", "Building ECGenParameterSpec with prime256v1");
            // This path runs below API 23, or after any failure on the KeyStore path.
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("prime256v1");
            PcLogger.info("WesternCryptoHelper", "get KeyPairGenerator instance");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            PcLogger.info("WesternCryptoHelper", "initialize");
            kpg.initialize(ecSpec, new SecureRandom());
            PcLogger.info("WesternCryptoHelper", "generate");
            KeyPair kp = kpg.genKeyPair();
            PcLogger.info("WesternCryptoHelper", "extracting values");
            PublicKey publicKey = kp.getPublic();
            PrivateKey privateKey = kp.getPrivate();
            PcLogger.info("WesternCryptoHelper", "public key is " + HexUtils.toHex(publicKey.getEncoded()));
            // verifyEncodedKeyPair re-imports these exact encoded bytes. This checks the same
            // PKCS#8 form that is returned in iv and later passed to sign as tempKey.
            PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

            //Check that signCheck works fine on programmatic generates KeyPair
            if (!verifyEncodedKeyPair(privateSpec.getEncoded(), publicKey.getEncoded())) {
                PcLogger.error("WesternCryptoHelper", "Generated key pair produces invalid signature");
                // Code 15 means the software key pair failed the sign/verify check; all result
                // fields stay null.
                result.error = new PcError(15);
                result.iv = null;
                result.data = null;
                result.algorithm = null;
                return result;
            } else {
                result.error = null;
                // The PKCS#8 private key travels in iv, with algorithm null. sign takes this path
                // when its alias argument is null.
                result.iv = privateSpec.getEncoded();
                result.data = publicKey.getEncoded();
                result.algorithm = null;
                return result;
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while generating key pair with SC", e);
            result.error = new PcError(39, e);
        }
        // Reached only through the catch blocks. Every output field is cleared so a failed result
        // carries only the error.
        result.iv = null;
        result.data = null;
        result.algorithm = null;
        return result;
    }

    /**
     * Generates SHA256withECDSA signature over the data stream, read in chunks
     *
     * @param privateKeyAlias - alias of the private key in Android KeyStore, or null
     * @param tempKey         - PKCS#8 encoded private key, used if alias is null
     * @param credentials     - the user's credentials; not used here
     * @param dataToBeHashed  - raw data to be signed
     * @return HmacResult with signature or with appropriate error
     */
    @Override
    public HmacResult sign(String privateKeyAlias, byte[] tempKey, byte[] credentials, ByteSource dataToBeHashed) {
        HmacResult result = new HmacResult();
        PcLogger.info("WesternCryptoHelper", "Generating signature");
        // At least one key source is required. If both are given, the KeyStore alias wins.
        if (privateKeyAlias == null && tempKey == null) {
            result.error = new PcError(51,
                    new IllegalArgumentException("Both key alias and key value are null"));
            return result;
        }
        try {
            PrivateKey privateKey;

            if (privateKeyAlias != null) {
                PcLogger.info("WesternCryptoHelper", "Extracting key from KeyStore");
                // loadPrivateKey returns null instead of throwing. The null check below turns that
                // into code 39.
                privateKey = loadPrivateKey(privateKeyAlias);
            } else {
                PcLogger.info("WesternCryptoHelper", "Extracting key from RAM");
                KeyFactory factory = KeyFactory.getInstance("EC");
                PcLogger.info("WesternCryptoHelper", "Factory created for algorithm EC");
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(tempKey);
                privateKey = factory.generatePrivate(keySpec);
            }
            if (privateKey == null) {
                PcLogger.error("WesternCryptoHelper", "Private key is null, cannot continue");
                result.error = new PcError(39);
                return result;
            }
            PcLogger.info("WesternCryptoHelper", "Private key imported");

            Signature signer;
            // API 19 names the "BC" provider explicitly. If that provider is missing,
            // NoSuchProviderException becomes code 41.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { //Android 4.4
                signer = Signature.getInstance("SHA256withECDSA", "BC");
            } else {
                signer = Signature.getInstance("SHA256withECDSA");
            }
            PcLogger.info("WesternCryptoHelper", "Signer created for algorithm SHA256withECDSA");
            signer.initSign(privateKey);
            // The loop ends only when dataToBeHashed.isValid() returns false. Null or empty chunks
            // are skipped, and the loop keeps going.
            while (dataToBeHashed.isValid()) {
                byte[] buffer = dataToBeHashed.getBytes();
                if (buffer != null && buffer.length > 0) {
                    // Chunks are hex-logged only when trace logging is on and the chunk is 1024
                    // bytes or less.
                    if (PcLogger.traceEnabled && buffer.length <= 1024) { //do not log large chunks of data
                        PcLogger.verboseLog("WesternCryptoHelper", "Adding data chuck: " + HexUtils.toHex(buffer));
                    }
                    signer.update(buffer);
                }
            }
            byte[] signature = signer.sign();
            // A null or empty signature is reported as code 49, the same code as a signing
            // exception.
            if (signature == null || signature.length == 0) {
                result.error = new PcError(49,
                        new IllegalStateException("Generated signature is null or empty"));
            } else {
                PcLogger.info("WesternCryptoHelper", "Signature generated: " + signature.length + " bytes");
                result.hmac = signature;
            }
        } catch (NoSuchProviderException e) {
            result.error = new PcError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Got exception while generating signature", e);
            result.error = new PcError(49, e);
        }
        return result;
    }

    /**
     * Only works for keys stored in the AndroidKeyStore under an alias. Each missing step
     * (certificate, key, encoding) throws an IllegalStateException, and the catch below turns it
     * into code 39.
     */
    @Override
    //Extracts public key of the key pair saved to Android KeyStore by given alias
    public HmacResult loadPublicKey(String alias) {
        HmacResult result = new HmacResult();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate certificate = ks.getCertificate(alias);
            if (certificate == null) {
                throw new IllegalStateException("Certificate for alias " + alias + " is null");
            }
            PublicKey publicKey = certificate.getPublicKey();
            if (publicKey == null) {
                throw new IllegalStateException("Public key for alias " + alias + " is null");
            }
            byte[] encodedKey = publicKey.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
                throw new IllegalStateException("Encoded public key for alias " + alias + " is null or empty");
            }
            result.hmac = encodedKey;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Cannot extract public key by alias " + alias, e);
            result.error = new PcError(39, e);
        }
        return result;
    }

    /**
     * Verify, that generated key pair is valid - perform a simple signInit/signVerify operation
     *
     * @return true if sign/verify succeed
     */
    public boolean verifyKeyPair(PrivateKey privateKey, PublicKey publicKey) {
        try {
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(privateKey);
            // A fixed 32-byte ASCII message is signed with the private key. A separate Signature
            // instance then verifies it with the public key, proving the two keys belong together.
            sig.update("12345678901234567890123456789012".getBytes());
            byte[] signature = sig.sign();
            sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey);
            sig.update("12345678901234567890123456789012".getBytes());
            // A failed verification and any exception both give false, so callers only see a yes
            // or no.
            if (!sig.verify(signature)) {
                PcLogger.error("WesternCryptoHelper", "signCheck failed, verify result is negative");
                return false;
            }
            return true;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Exception caught while signCheck", e);
            return false;
        }
    }

    public PrivateKey loadPrivateKey(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // AndroidKeyStore keys have no password, so null is passed. An unknown alias yields
            // null rather than an exception, and sign treats that null as code 39.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
            return privateKey;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelper", "Cannot extract key by alias " + alias, e);
            return null;
        }
    }

    /**
     * XORs each byte of first with the byte at the same index of second
     *
     * @return array of first's length
     */
    public final byte[] xorBytes(byte[] first, byte[] second) {
        // The length comes from first only. A shorter second array throws
        // ArrayIndexOutOfBoundsException, and extra bytes in second are ignored.
        byte[] result = new byte[first.length];
        for (int i = 0; i < first.length; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }
}
