/*
 * Declares the cryptographic operations a platform-specific subclass must supply, such as key
 * derivation, signing, key pairs, MAC creation, encryption and hashing, and builds shared helpers
 * on top of them. A confirmation code starts in calculateConfirmationCode, which checks the key
 * and hands off to generateHmac. generateHmac gets a Mac from the subclass's createMac and feeds
 * it the chunks of a ByteSource, and truncateConfirmationCode then folds the resulting bytes into
 * a short code. Results travel in small holder classes that carry either a value or a PcError.
 */
package app.crypto;

import app.errors.PcError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public abstract class CryptoHelper {

    public abstract KeyResult deriveKey(byte[] key, byte[] salt, int iterationCount);

    public abstract HmacResult sign(String keyAlias, byte[] privateKey, byte[] credentials, ByteSource data);

    public abstract CipherResult generateKeyPair(byte[] credentials);

    public abstract HmacResult loadPublicKey(String alias);

    public abstract Mac createMac(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException;

    public abstract PcError deleteKeyPair(String alias);

    public abstract HmacResult encrypt(SecretKey secretKey, byte[] data, byte[] iv, byte[] mac);

    public abstract HmacResult decrypt(SecretKey secretKey, byte[] data, byte[] iv, byte[] mac);

    /**
     * Rounds the length up to the next multiple of blockSize and fills the tail with the byte 11;
     * for example, 13 bytes with blockSize 8 give 16 bytes, the last 3 being 11. Input already on
     * a boundary, including an empty array, keeps its length, and a blockSize of zero throws at
     * the modulo.
     */
    public static byte[] padToBlockSize(byte[] data, int blockSize) {
        int remainder = data.length % blockSize;
        int paddedLength = remainder == 0 ? data.length : data.length + (blockSize - remainder);
        byte[] paddedData = new byte[paddedLength];
        Arrays.fill(paddedData, (byte) 11);
        System.arraycopy(data, 0, paddedData, 0, data.length);
        return paddedData;
    }

    /**
     * Walks back from the end over every trailing 0xb byte, the same value padToBlockSize writes.
     */
    public static byte[] trimPadding(byte[] data) {
        byte padding = 0xb;

        int paddingStart = data.length;
        while (paddingStart > 0 && data[paddingStart - 1] == padding) {
            paddingStart--;
        }

        // An odd remaining length is raised by one, which keeps one 0xb byte: for 5 bytes ending
        // in two 0xb, paddingStart falls to 3 and then becomes 4.
        if (paddingStart % 2 == 1) {
            paddingStart++;
        }

        byte[] trimmed = new byte[paddingStart];
        System.arraycopy(data, 0, trimmed, 0, paddingStart);

        return trimmed;
    }

    /**
     * Either secretKey or error is filled by the code that builds it; deriveKeyEncryptionKey
     * returns one carrying only an error for bad input.
     */
    public static class KeyResult {
        public SecretKey secretKey;
        public PcError error;

    }

    /**
     * generateHmac sets hmac only when doFinal completes and sets error otherwise, so a result
     * never carries both.
     */
    public static class HmacResult {
        public byte[] hmac;
        public PcError error;
    }

    public static class CipherResult {
        public byte[] iv;
        public String algorithm;
        public byte[] data;
        public PcError error;
    }

    /**
     * Returns null for a null input or a length outside 6 to 10. Dhex is floor(codeLength / 3) *
     * 2, because the BigDecimal division keeps scale 0 with DOWN rounding: 6, 7 and 8 give 4,
     * while 9 and 10 give 6.
     */
    public static String truncateConfirmationCode(byte[] hmacBytes, int codeLength) {
        PcLogger.info("CryptoHelper", "Truncating confirmation code");
        PcLogger.info("CryptoHelper", "D: " + codeLength);
        if (hmacBytes == null || codeLength < 6 || codeLength > 10) {
            return null;
        }
        int Dhex = (int) (new BigDecimal(codeLength).divide(new BigDecimal(3), RoundingMode.DOWN).multiply(new BigDecimal(2))).setScale(0, RoundingMode.DOWN).longValue();
        if (Dhex == 0) {
            Dhex = 1;
        }
        PcLogger.info("CryptoHelper", "Dhex: " + Dhex);

        int L = hmacBytes.length;
        PcLogger.info("CryptoHelper", "L: " + L);

        // BL is the size of each block folded into one output byte, computed by integer division;
        // a 32-byte HMAC gives 8 for Dhex 4 and 5 for Dhex 6, in which case bytes 30 and 31 take
        // no part.
        int BL = (int) (new BigDecimal(L / Dhex)).setScale(0, RoundingMode.UP).longValue();
        PcLogger.info("CryptoHelper", "BL: " + BL);

        // Each output byte is the XOR of BL consecutive input bytes, so block i covers indexes
        // BL*i up to BL*i+BL-1.
        byte[] binArray = new byte[Dhex];
        for (int i = 0; i < Dhex; ++i) {
            binArray[i] = hmacBytes[BL * i];
            for (int j = 1; j < BL; j++) binArray[i] ^= hmacBytes[BL * i + j];
        }

        return NumberTruncator.truncate(binArray, codeLength, true);
    }

    /**
     * Encodes as UTF-8 so the same text yields the same bytes whatever the platform default
     * charset is.
     */
    public HmacResult calculateHashForText(String message) {
        return calculateHash(message.getBytes(StandardCharsets.UTF_8));
    }

    public abstract HmacResult calculateHash(byte[] message);

    /**
     * Unlike generateHmac, a null key yields null here rather than a result carrying an error, so
     * callers must handle both forms.
     */
    public HmacResult calculateConfirmationCode(byte[] keyValue, ByteSource data) {
        PcLogger.info("CryptoHelper", "Calculating confirmation code");

        if (keyValue == null) {
            PcLogger.error("CryptoHelper", "Key value for calculating HMAC is null, Confirmation code will be null");
            return null;
        }

        if (PcLogger.verbose) {
            PcLogger.debug("CryptoHelper", "Key value length = " + keyValue.length);

        }
        return generateHmac(keyValue, data);

    }

    /**
     * Null or empty password or salt gives a result with PcError(4) and no key; otherwise the
     * subclass's deriveKey runs with a fixed iteration count of 2000.
     */
    public KeyResult deriveKeyEncryptionKey(byte[] password, byte[] salt) {
        PcLogger.info("CryptoHelper", "   --- PBKDF2SHA256");

        if (password == null || password.length == 0 || salt == null || salt.length == 0) {
            PcLogger.error("CryptoHelper", "Password or salt is either null or empty, PBKDF2 will not be applied");
            KeyResult result = new KeyResult();
            result.error = new PcError(4);
            return result;
        } else {
            if (PcLogger.verbose)
                PcLogger.verboseLog("CryptoHelper", "Generating KEK with salt " + HexUtils.toHex(salt));
            return deriveKey(password, salt, 2000);
        }
    }

    /**
     * Feeds the data into the Mac chunk by chunk, so the loop ends only when data stops reporting
     * isValid; null or empty chunks are skipped without ending it.
     */
    public HmacResult generateHmac(byte[] key, ByteSource data) {
        HmacResult result = new HmacResult();
        PcLogger.debug("CryptoHelper", "Generating HMAC message");

        try {
            // lets the compiler accept the NoSuchProviderException handler below
            if (false) {
                throw (NoSuchProviderException) null;
            }
            // An InvalidKeyException from createMac falls to the general handler with code 48,
            // while NoSuchAlgorithmException is recorded with 42.
            Mac mac = createMac(key);

            while (data.isValid()) {
                byte[] chunk = data.getBytes();
                if (chunk != null && chunk.length > 0) {
                    // Hex dumps are written only when tracing is on and only for chunks of at most
                    // 1024 bytes.
                    if (PcLogger.traceEnabled && chunk.length <= 1024)
                        PcLogger.verboseLog("CryptoHelper", "Adding data chuck: " + HexUtils.toHex(chunk));

                    mac.update(chunk);
                }
            }

            result.hmac = mac.doFinal();
        } catch (NoSuchProviderException e) {
            result.error = new PcError(41, e);

        } catch (NoSuchAlgorithmException e) {
            result.error = new PcError(42, e);

        } catch (Exception e) {
            PcLogger.errorWithThrowable("CryptoHelper", "Caught exception while generating HMAC message", e);
            result.error = new PcError(48, e);
        }
        return result;
    }
}
