/*
 * Provides one shared helper with two paired methods, both keyed by the same SecretKey. encrypt
 * takes AES/CBC ciphertext, decrypts it, and accepts the plaintext only if its HmacSHA256 tag
 * equals the supplied one. decrypt does the reverse: it encrypts plain bytes and writes their
 * 32-byte HmacSHA256 tag into the caller's buffer. The ciphertext and tag from decrypt, used with
 * the same key and IV, are what encrypt expects as input. Each method returns its output bytes in
 * HmacResult.hmac on success, or a PcError code otherwise.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.errors.PcError;

/**
 * Wraps and unwraps a key with AES/CBC/PKCS5Padding plus an HmacSHA256 tag over the plain bytes,
 * both keyed by the same SecretKey. Failures come back in HmacResult.error, not as exceptions.
 */
public final class KeyWrapHelper extends KeyStoreCryptoHelper {
    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    public static KeyWrapHelper instance;

    public static KeyWrapHelper getInstance() {
        if (instance == null) {
            instance = new KeyWrapHelper();
        }
        return instance;
    }

    /**
     * Decrypts data and checks its tag. The argument checks run before any cipher work, so a
     * missing tag or IV returns code 51 without using the key.
     */
    @Override
    public HmacResult encrypt(SecretKey key, byte[] data, byte[] iv, byte[] mac) {
        HmacResult result = new HmacResult();

        try {
            if (mac == null || mac.length == 0) {
                PcLogger.error("WesternCryptoHelperV6", "No hmac value passed to be checked");

                result.error = new PcError(
                        51,
                        new IllegalArgumentException("HMAC for key decryption is null")
                );

                return result;
            }

            if (iv == null || iv.length == 0) {
                PcLogger.error("WesternCryptoHelperV6", "IV must be set");

                result.error = new PcError(
                        51,
                        new IllegalArgumentException("IV for key decryption is null")
                );

                return result;
            }

            // decrypt wrapped key
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV must be 16 bytes, the AES block size. Any other non-empty length passes the
            // check above but makes init throw, which ends in the generic catch with code 47.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new IvParameterSpec(iv)
            );

            // PKCS5 padding is removed here. A wrong key or damaged ciphertext usually shows up as
            // BadPaddingException, which is handled below with the same code 5 as a tag mismatch.
            byte[] decryptedBytes = cipher.doFinal(data);

            if (decryptedBytes == null) {
                PcLogger.error("WesternCryptoHelperV6", "Decrypted key is null");

                result.error = new PcError(
                        47,
                        new IllegalStateException("Decrypted key is null")
                );

                return result;
            }

            // check hmac
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The tag uses the cipher's own key and covers the plaintext, which matches how
            // decrypt computes it.
            hmac.init(key);

            byte[] calculatedHmac = hmac.doFinal(decryptedBytes);

            if (calculatedHmac == null) {
                PcLogger.error("WesternCryptoHelperV6", "Calculated hmac is null");

                result.error = new PcError(
                        47,
                        new IllegalStateException("Calculated HMAC of decrypted key is null")
                );

                return result;
            }

            if (PcLogger.verbose) {
                PcLogger.verboseLog("WesternCryptoHelperV6", "Original HMAC: " + HexUtils.toHex(mac));
                PcLogger.verboseLog("WesternCryptoHelperV6", "Calculated HMAC: " + HexUtils.toHex(calculatedHmac));
            }

            // MessageDigest.isEqual returns false when the lengths differ, so a 16-byte tag
            // checked against the 32-byte computed one fails here with code 5.
            if (!MessageDigest.isEqual(mac, calculatedHmac)) {
                PcLogger.error("WesternCryptoHelperV6", "HMACs do not match");

                result.error = new PcError(
                        5
                );

                return result;
            }

            // On success this field holds the recovered plain bytes, not a tag.
            result.hmac = decryptedBytes;

            return result;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(
                    42,
                    e
            );
        } catch (BadPaddingException e) {
            PcLogger.errorWithThrowable("WesternCryptoHelperV6", "Bad padding, probably the decryption key is wrong", e);

            result.error = new PcError(
                    5
            );
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelperV6", "Failed to decrypt key", e);

            result.error = new PcError(
                    47,
                    e
            );
        }

        return result;
    }

    /**
     * Encrypts data and produces its tag. mac is an output buffer and must be exactly 32 bytes,
     * the HmacSHA256 length, because the tag is copied into it rather than returned.
     */
    @Override
    public HmacResult decrypt(SecretKey key, byte[] data, byte[] iv, byte[] mac) {
        HmacResult result = new HmacResult();

        try {
            if (mac == null || mac.length != 32) {
                PcLogger.error("WesternCryptoHelperV6", "No array passed for hmac value to be saved");

                result.error = new PcError(
                        51,
                        new IllegalArgumentException("HMAC buffer's length for key encryption is not 32 bytes")
                );

                return result;
            }

            if (iv == null || iv.length == 0) {
                PcLogger.error("WesternCryptoHelperV6", "IV must be set");

                result.error = new PcError(
                        51,
                        new IllegalArgumentException("IV for key encryption is null")
                );

                return result;
            }

            // encrypt raw key
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The same 16-byte IV rule applies as in encrypt, and the caller needs this IV to
            // decrypt later. With PKCS5 padding, a 32-byte input grows to 48 bytes of ciphertext.
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    key,
                    new IvParameterSpec(iv)
            );

            byte[] encryptedBytes = cipher.doFinal(data);

            if (encryptedBytes == null) {
                PcLogger.error("WesternCryptoHelperV6", "Encrypted key is null");

                result.error = new PcError(
                        46,
                        new IllegalStateException("Encrypted key is null")
                );

                return result;
            }

            // calculate and save hmac
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(key);

            // The tag covers the plain input, not the ciphertext, which is what encrypt recomputes
            // after decrypting.
            byte[] calculatedHmac = hmac.doFinal(data);

            if (calculatedHmac == null) {
                PcLogger.error("WesternCryptoHelperV6", "Calculated hmac is null");

                result.error = new PcError(
                        46,
                        new IllegalStateException("Calculated HMAC to be saved is null")
                );

                return result;
            }

            if (PcLogger.verbose) {
                PcLogger.verboseLog("WesternCryptoHelperV6", "Calculated HMAC: " + HexUtils.toHex(calculatedHmac));
            }

            // Fills the caller's buffer in place. Its length was checked to be 32 at the start, so
            // the copy fits exactly.
            System.arraycopy(
                    calculatedHmac,
                    0,
                    mac,
                    0,
                    32
            );

            // This field holds the ciphertext; the tag is returned only through mac.
            result.hmac = encryptedBytes;

            return result;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(
                    42,
                    e
            );
        } catch (Exception e) {
            PcLogger.errorWithThrowable("WesternCryptoHelperV6", "Failed to encrypt key", e);

            result.error = new PcError(
                    46,
                    e
            );
        }

        return result;
    }
}
