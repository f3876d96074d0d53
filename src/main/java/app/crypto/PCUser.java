/*
 * Holds one user's stored key material and runs its key life cycle: import and activation,
 * password change, HMAC confirmation codes, and ECDSA and auto-sign signing. Secret keys are
 * stored in two layers. A KEK is derived from the credentials that HandleHelper keeps under this
 * user's credentials handle (or from the default pin) and encrypts the key. A hardware-key layer
 * is then added on top. The keyVersion field chooses the crypto helper, the hardware key, and
 * whether keys live in the legacy blob fields (below 6) or in EncryptedKeyData containers (6 and
 * up). Most methods read shared state such as credentialsHandle, kAuth and the checksums, so
 * import or export must run before signing or code generation can succeed.
 */
package app.crypto;

import android.os.Build;

import app.errors.PcError;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class PCUser implements Serializable {

    public enum CodeType { PC_CODE_TYPE_SIGN, PC_CODE_TYPE_AUTH };
    public enum KeyType { SIGNATURE, AUTO_SIGNATURE };
    public enum UserState { NOT_INITIALIZED, NOT_ACTIVATED, ACTIVATED };

    /**
     * Maps each authentication method to the lowercase string used for it in serialized data.
     */
    public enum AuthMethod {
        PC_CODEWORD("codeword"),
        PC_OZ_BIOMETRY("oz_biometry");

        private final String value;

        AuthMethod(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "CODEWORD" and "codeword" both give PC_CODEWORD; an unknown or
         * null value gives null rather than an exception.
         */
        public static AuthMethod fromValue(String value) {
            for (AuthMethod method : values()) {
                if (method.getValue().equalsIgnoreCase(value)) {
                    return method;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A single-permit fair semaphore shared by every PCUser instance; fairness means waiting
     * threads acquire it in arrival order.
     */
    public static final Semaphore LOCK = new Semaphore(1, true);

    /**
     * Both handles are cached here, and 0 means not yet computed; getPasswordHandle and
     * getCredentialsHandle fill them lazily and free resets them.
     */
    public long passwordHandle;
    public long credentialsHandle;

    public int keyVersion;
    /**
     * The IV and HMAC that activate and importEncryptedKeysWithPassword pass to the helper when
     * unwrapping keys delivered from outside.
     */
    public byte[] encryptedKeyIv;
    public byte[] encryptedKeyHmac;
    public String suggestedUserName;
    public String handleSeed;
    public boolean delayed;
    /**
     * Only ACTIVATED makes isActivated true, which generateKeyPair requires; activationState below
     * is a separate field with its own rules.
     */
    public UserState userState = UserState.NOT_INITIALIZED;
    public String nickname;
    /**
     * The legacy blobs hold kHmac, the ECDSA private key and the auto-sign private key when
     * keyVersion is below 6; from version 6 the EncryptedKeyData containers are used instead.
     */
    public byte[] kHmacBlob;
    public byte[] ecdsaKeyBlob;
    public byte[] autoSignKeyBlob;
    public String extraData;
    public String tokenB;
    public byte[] kAuth;
    /**
     * Code lengths per code type; getCodeLength falls back to 180 for any type missing from the
     * map.
     */
    public HashMap<CodeType, Integer> codeLengths = new HashMap<>();
    public byte[] publicKey;
    public byte[] autoSignPublicKey;
    public String pushId;
    public String keyAlias;
    public String keyDigest;
    public String autoSignKeyAlias;
    /**
     * Base64 hashes used by verifyChecksum; an empty or null checksum makes verification pass.
     */
    public String ecdsaChecksum;
    public String kHmacChecksum;
    public String autoSignChecksum;

    // crypto key container
    public EncryptedKeyData authKeyData;
    /**
     * The containers match the type codes used by encryptKey and decryptKey: 1 selects authKeyData
     * (kHmac), 6 selects signKeyData (ECDSA) and 7 selects autoSignKeyData.
     */
    public EncryptedKeyData signKeyData;
    public EncryptedKeyData autoSignKeyData;

    /**
     * One encrypted key, holding the ciphertext together with the IV and HMAC that decryptKey
     * passes back to the helper.
     */
    public static class EncryptedKeyData implements Serializable {
        public byte[] data, iv, hmac;

        /**
         * All three fields must be set; if any is null, or building the JSON fails, the result is
         * null. Each value is stored as base64.
         */
        public JSONObject toJson() {
            if (data == null || hmac == null || iv == null) {
                return null;
            }

            try {
                JSONObject json = new JSONObject();
                json.put("data", HexUtils.base64Encode(data));
                json.put("hmac", HexUtils.base64Encode(hmac));
                json.put("iv", HexUtils.base64Encode(iv));
                return json;
            } catch (JSONException e) {
                PcLogger.errorWithThrowable(TAG, "Failed to construct json for encrypted key", e);
                return null;
            }
        }

        /**
         * Compares the contents of the arrays, not their references, so two containers built
         * separately from equal bytes are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EncryptedKeyData)) return false;

            EncryptedKeyData that = (EncryptedKeyData) o;
            if (!Arrays.equals(data, that.data)) return false;
            if (!Arrays.equals(iv, that.iv)) return false;
            if (!Arrays.equals(hmac, that.hmac)) return false;

            return true;
        }

        /**
         * Uses the same three array contents as equals, so equal containers always have equal hash
         * codes.
         */
        @Override
        public int hashCode() {
            int result = Arrays.hashCode(data);
            result = 31 * result + Arrays.hashCode(iv);
            result = 31 * result + Arrays.hashCode(hmac);
            return result;
        }
    }

    public String name;
    public String label;
    public String alias;
    public String systemName;
    public String userId;
    public String feedbackchid;
    public int userType;
    public int flags;
    public boolean fingerprintSet;
    public String encryptingAlgorithm;
    public int keyIndex;
    public AuthMethod[] authMethods;
    private static final String TAG = "PCUser";
    public Date createdAt;
    public String accountId;
    /**
     * Set by setKAuth when an already activated kAuth is replaced by a different value.
     */
    public boolean keyChanged;
    public ActivationState activationState;
    public ScoringSettings.ScoringConfig policy;
    public int apiVersion;
    public int getApiVersion(){return apiVersion;}

    public enum ActivationState {
        NOT_ACTIVATED, ACTIVATED
    }

    /**
     * Starts with both code lengths at 180 and with empty, non-null containers, so the version 6
     * getters return null data instead of throwing.
     */
    public PCUser() {
        setDefaultCodeLengths();
        authKeyData = new EncryptedKeyData();
        autoSignKeyData = new EncryptedKeyData();
        signKeyData = new EncryptedKeyData();
    }

    /**
     * Computed once from the HMAC of handleSeed followed by "5". The hex string of that HMAC is
     * hashed with String.hashCode and widened to long. A failed hash returns 0 and leaves the
     * field unset, so the next call tries again.
     */
    public long getCredentialsHandle() {
        PcLogger.debug(TAG, "Calculating handle for credentials value");
        if (credentialsHandle == 0) {
            CryptoHelper.HmacResult r = getCryptoHelper().calculateHashForText(handleSeed + "5");

            if (r.error != null) {
                PcLogger.error(TAG, "Failed to calculate handle: " + r.error);
                return 0;
            }

            // The int from hashCode is sign-extended, so a negative hash gives a negative handle;
            // only 0 counts as unset.
            credentialsHandle = HexUtils.toHex(r.hmac).hashCode();
        }

        if (PcLogger.verbose)
            PcLogger.debug(TAG, "  -- handle: " + credentialsHandle);
        return credentialsHandle;
    }

    /**
     * Works the same way as getCredentialsHandle, but hashes handleSeed followed by "4", so the
     * two handles are separate slots in HandleHelper.
     */
    public long getPasswordHandle() {
        PcLogger.debug(TAG, "Calculating handle for password");
        if (passwordHandle == 0) {
            CryptoHelper.HmacResult r = getCryptoHelper().calculateHashForText(handleSeed + "4");
            if (r.error != null) {
                PcLogger.error(TAG, "Failed to calculate handle: " + r.error);
                return 0;
            }
            passwordHandle = HexUtils.toHex(r.hmac).hashCode();
        }
        if (PcLogger.verbose)
            PcLogger.debug(TAG, "  -- handle: " + passwordHandle);
        return passwordHandle;
    }

    /**
     * True only when a non-zero credentials handle exists and HandleHelper still holds data for
     * it, meaning credentials were stored by import, activation or a password change.
     */
    public boolean isReadyToSign() {
        // When the SDK is paused, stale handle data is dropped first, so credentials that have
        // expired make the user not ready.
        if (SdkManager.getInstance().isPaused()) {
            HandleHelper.removeStale(System.currentTimeMillis());
        }

        if (credentialsHandle == 0) {
            getCredentialsHandle();
        }
        return credentialsHandle != 0 && HandleHelper.getData(credentialsHandle) != null;
    }

    /**
     * keyVersion 6 and up uses GostUnsupportedProvider for userType 1 and KeyWrapHelper for any
     * other type; below 6 it uses KeyStoreCryptoHelper. For example, keyVersion 6 with userType 0
     * gives KeyWrapHelper.
     */
    public CryptoHelper getCryptoHelper() {
        if (keyVersion >= 6) {
            return (userType == 1) ?
                    GostUnsupportedProvider.getInstance() : KeyWrapHelper.getInstance();
        } else {
            return KeyStoreCryptoHelper.getInstance();
        }
    }

    /**
     * keyVersion 6 and up always uses AesCbcCryptoStore. Older versions use AesEcbCryptoStore on
     * API 23 (Marshmallow) or higher, and RsaKeyStoreCipher below that.
     */
    public HardwareKey getHardwareKey() {
        if (keyVersion >= 6) {
            return AesCbcCryptoStore.getInstance();
        } else {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    AesEcbCryptoStore.getInstance() : RsaKeyStoreCipher.getInstance();
        }
    }

    /**
     * Re-encrypts kHmac, and the ECDSA key if one is present, from the old credentials to the new
     * password. Returns null on success, otherwise the first error. The old credentials must
     * already be stored under the credentials handle.
     */
    public PcError changePassword(byte[] password) {
        // These are the old credentials; the KEK derived from them decrypts the current keys, and
        // they are written back if an export fails.
        byte[] deviceSpecificKey = HandleHelper.getData(credentialsHandle);
        PcError cryptoError;

        // PcError(13) is the same "not ready" code that sign uses when no credentials are stored.
        if (deviceSpecificKey == null) {
            return new PcError(13);
        }

        // The userId bytes go in as the second input, so the same password gives a different KEK
        // for each user.
        CryptoHelper.KeyResult kekResult = getCryptoHelper().deriveKeyEncryptionKey(deviceSpecificKey,
                userId.getBytes());

        if (kekResult.secretKey == null) {
            PcLogger.error(TAG, "No previous KEK available to decrypt keys, password must be submitted");
            return kekResult.error;
        }

        // In this class getHardwareKey().decrypt adds the hardware layer (see exportKeys and
        // rewrapEcdsaKey) and encrypt removes it, so the calls below give back the
        // password-encrypted forms.
        byte[] kHmacFullEncrypted = getKHmac();
        if (kHmacFullEncrypted != null) {
            byte[] kHmacFullRaw;
            byte[] kAuthRaw;
            byte[] hmacRaw;
            byte[] privateKeyEncrypted = getEcdsaEncrypted();
            byte[] privateKeyRaw = null;

            // The checksum is checked over kHmac followed by kAuth, the same byte order exportKeys
            // hashed. If either value is null, concatBytes returns null.
            kHmacFullRaw = getHardwareKey().encrypt(kHmacFullEncrypted);
            kAuthRaw = getHardwareKey().encrypt(kAuth);

            if (kAuthRaw == null) {
                return new PcError(16,
                        new IllegalStateException("Hardware-decrypted KAuth is null"));
            }

            // check if key value is not compromised
            if (!verifyChecksum(kHmacChecksum, concatBytes(kHmacFullRaw, kAuthRaw))) {
                // stop processing if checksum does not match
                PcLogger.error(TAG, "kAuth and kHMAC cannot be decrypted with a hardware level");
                return new PcError(16,
                        new IllegalStateException("Checksums do not match for hardware-decrypted KAuth is null"));
            }

            // Type 1 makes decryptKey use authKeyData's IV and HMAC on version 6 helpers; the
            // result's hmac field holds the plain kHmac.
            CryptoHelper.HmacResult hr = decryptKey(kekResult.secretKey, kHmacFullRaw, 1);
            if (hr.error != null) {
                PcLogger.error(TAG, "kHmac cannot be decrypted with last submitted password");
                return hr.error;
            }

            hmacRaw = hr.hmac;

            // The ECDSA step runs only when a password-encrypted private key exists; when the key
            // is held under keyAlias in the key store, this branch is skipped.
            if (privateKeyEncrypted != null) {
                privateKeyRaw = getHardwareKey().encrypt(privateKeyEncrypted);

                if (privateKeyRaw == null) {
                    return new PcError(16,
                            new IllegalStateException("Hardware-decrypted private key is null"));
                }

                // check if key value is not compromised
                if (!verifyChecksum(ecdsaChecksum, privateKeyRaw)) {
                    // stop processing if checksum does not match
                    PcLogger.error(TAG, "ECDSA cannot be decrypted with a hardware level");
                    return new PcError(16,
                            new IllegalStateException("Checksums do not match for hardware-decrypted key"));
                }

                // Type 6 selects signKeyData's IV and HMAC; after a successful decrypt,
                // privateKeyRaw is replaced with the plain private key.
                CryptoHelper.HmacResult er = decryptKey(kekResult.secretKey, privateKeyRaw, 6);

                if (er.error != null) {
                    PcLogger.error(TAG, "ECDSA private key cannot be decrypted with last submitted password");
                    return er.error;
                }

                privateKeyRaw = er.hmac;
            }

            // The new password must be stored under the credentials handle before exportKeys and
            // exportEcdsaKey run, because both derive their key-encryption key from
            // HandleHelper.getData(credentialsHandle). The decryption above has already used the
            // KEK derived from the old value. A failed export puts the old value back, with kHmac
            // encrypted under it again.
            HandleHelper.storeData(getCredentialsHandle(), password);
            // exportKeys reads the credentials back through the credentialsHandle field, which the
            // getCredentialsHandle call above has just filled.
            cryptoError = exportKeys(hmacRaw, kAuthRaw);

            if (cryptoError != null) {
                PcLogger.error(TAG, "Cannot export symmetric with a new password");
                // The result of this rollback export is ignored; the caller always receives the
                // first error.
                HandleHelper.storeData(getCredentialsHandle(), deviceSpecificKey);
                exportKeys(hmacRaw, kAuthRaw);
                return cryptoError;
            }

            if (privateKeyRaw != null) {
                cryptoError = exportEcdsaKey(privateKeyRaw);

                if (cryptoError != null) {
                    PcLogger.error(TAG, "Cannot export ECDSA private key on a new password");
                    // Only kHmac and kAuth are re-exported under the old credentials here;
                    // exportEcdsaKey is not called again.
                    HandleHelper.storeData(getCredentialsHandle(), deviceSpecificKey);
                    exportKeys(hmacRaw, kAuthRaw);
                    return cryptoError;
                }
            }

            // A key-store key under keyAlias is never decrypted above, so only the key store's own
            // protection has to move to the new password; every other helper returns null here.
            CryptoHelper helper = getCryptoHelper();

            // a key kept in the key store gets its protection changed as well
            if (keyAlias != null && helper instanceof GostUnsupportedProvider) {
                PcLogger.info(TAG, "Changing protection in key store");
                return ((GostUnsupportedProvider)helper).changeKeyProtection(keyAlias, deviceSpecificKey, password);
            } else {
                return null;
            }
        } else {
            PcLogger.error(TAG, "No encrypted HMAC key available");
            return new PcError(37,
                    new IllegalStateException("No encrypted HMAC available"));
        }
    }

    /**
     * Hashes keyValue with the current crypto helper and compares the result byte for byte with
     * the base64-decoded saved checksum.
     */
    public boolean verifyChecksum(String checksum, byte[] keyValue) {
        byte[] savedChecksum, calculatedChecksum;

        // A missing checksum is treated as a match, so data stored without one still passes. A
        // failure to compute the hash counts as a mismatch.
        if (checksum == null || checksum.isEmpty()) {
            // no saved checksum, nothing to compare with
            return true;
        }

        // A null keyValue, which concatBytes gives when either part is missing, goes to
        // calculateHash as it is.
        CryptoHelper.HmacResult hr = getCryptoHelper().calculateHash(keyValue);
        if (hr.error != null) {
            PcLogger.error(TAG, "Failed to verify checksum: " + hr.error);
            return false;
        }

        calculatedChecksum = hr.hmac;
        savedChecksum = HexUtils.base64Decode(checksum);

        PcLogger.verboseLog(TAG, " ---         Saved checksum: " + HexUtils.toHex(savedChecksum));
        PcLogger.verboseLog(TAG, " ---    Calculated checksum: " + HexUtils.toHex(calculatedChecksum));
        return Arrays.equals(savedChecksum, calculatedChecksum);
    }

    /**
     * Keytype 2 computes a code with kAuth; keytype 1 computes it with the decrypted kHmac. Any
     * other value gives PcError(7).
     */
    public CryptoHelper.HmacResult generateHmac(int keytype, ByteSource cdata) {
        PcLogger.info(TAG, "   --- generateHMAC");

        // Keytype 2 needs no credentials: kAuth only has its hardware layer removed before use.
        if (keytype == 2) {
            return getCryptoHelper().calculateConfirmationCode(
                    getHardwareKey().encrypt(kAuth),
                    cdata);
        } else if (keytype == 1) {
            // When the user is not ready this returns null rather than a result holding an error,
            // so callers must check for null.
            if (!isReadyToSign()) {
                PcLogger.error(TAG, "User is not ready to sign");
                return null;
            }

            CryptoHelper.HmacResult r = new CryptoHelper.HmacResult();
            // The stored kHmac has its hardware layer removed first; a null result gives
            // PcError(47).
            byte[] kHmacFullEncrypted = getHardwareKey().encrypt(getKHmac());

            if (kHmacFullEncrypted == null) {
                r.error = new PcError(47);
                return r;
            }

            byte[] key = HandleHelper.getData(credentialsHandle);
            CryptoHelper.KeyResult ekr = getCryptoHelper().deriveKeyEncryptionKey(key, userId.getBytes());
            if (ekr.secretKey == null) {
                PcLogger.error(TAG, "Failed to generate KEK");
                r.error = ekr.error;
                return r;
            }

            // Decrypting with the KEK from the stored credentials gives the plain kHmac, which is
            // then used as the key for the confirmation code.
            r = decryptKey(ekr.secretKey, kHmacFullEncrypted, 1);
            if (r.error != null) {
                PcLogger.error(TAG, "Failed to decrypt key with generated KEK");
                return r;
            }

            return getCryptoHelper().calculateConfirmationCode(r.hmac, cdata);
        } else {
            PcLogger.error(TAG, "Unknown key type " + keytype);
            CryptoHelper.HmacResult r = new CryptoHelper.HmacResult();
            r.error = new PcError(7, new IllegalStateException("Undefined key type " + keytype));
            return r;
        }
    }

    /**
     * Returns the plaintext in result.hmac; the call goes to the helper's encrypt method, which
     * this class uses for the unwrap direction. Any exception, including an unknown type, becomes
     * PcError(7) instead of being thrown.
     */
    public CryptoHelper.HmacResult decryptKey(SecretKey secretKey, byte[] keyData, int type) {
        CryptoHelper helper = getCryptoHelper();
        CryptoHelper.HmacResult result;

        try {
            // Version 6 helpers need the IV and HMAC saved when the key was encrypted, chosen by
            // type: 1 for authKeyData, 6 for signKeyData, 7 for autoSignKeyData.
            if (helper instanceof KeyWrapHelper || helper instanceof GostUnsupportedProvider) {
                EncryptedKeyData encryptedKeyData;

                switch (type) {
                    case 1:
                        encryptedKeyData = authKeyData;
                        break;
                    case 6:
                        encryptedKeyData = signKeyData;
                        break;
                    case 7:
                        encryptedKeyData = autoSignKeyData;
                        break;
                    default:
                        throw new IllegalStateException("Undefined key type " + type);
                }

                result = helper.encrypt(secretKey, keyData, encryptedKeyData.iv, encryptedKeyData.hmac);
            } else if (helper instanceof KeyStoreCryptoHelper) {
                // KeyStoreCryptoHelper takes no IV or HMAC, so type has no effect here.
                result = helper.encrypt(secretKey, keyData, null, null);
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (helper == null ? "null" : helper.getClass().getName()));
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while decrypting key", e);
            result = new CryptoHelper.HmacResult();
            result.error = new PcError(7, e);
        }

        return result;
    }

    /**
     * Signs the transaction's confirmation data. The key is chosen in this order: a raw private
     * key from the caller, then a key-store key under keyAlias, then the stored password-encrypted
     * ECDSA key.
     */
    public CryptoHelper.HmacResult sign(PCTransaction request, long timestamp, byte[] rawPrivateKey) {
        CryptoHelper.HmacResult result = new CryptoHelper.HmacResult();
        PcError error;

        if (!isReadyToSign()) {
            PcLogger.error(TAG, "User is not ready to sign");
            error = new PcError(13);
        } else {
            // The confirmation data is built before the key is chosen, so every signing path signs
            // the same bytes for a given timestamp.
            ByteSource data = request.toConfirmationData(this, timestamp);
            byte[] credentials = HandleHelper.getData(credentialsHandle);

            // a raw private key given by the caller is used as is
            if (rawPrivateKey != null) {
                // This path skips KEK derivation, so it works even when deriving the KEK would
                // fail.
                return getCryptoHelper().sign(null, rawPrivateKey, null, data);
            }

            // The KEK is derived before keyAlias is checked, so a failed derivation returns an
            // error even for a key-store key that would not need it.
            CryptoHelper.KeyResult ekr = getCryptoHelper().deriveKeyEncryptionKey(credentials, userId.getBytes());
            if (ekr.secretKey == null) {
                PcLogger.error(TAG, "Failed to generate KEK");
                error = ekr.error;
            } else if (keyAlias != null) {
                // the private key is kept in the key store
                return getCryptoHelper().sign(keyAlias, null, credentials, data);
            } else if (getEcdsaEncrypted() != null) {
                // Removes the hardware layer; a null result leads to PcError(16) below.
                byte[] privateKeyEncrypted = getHardwareKey().encrypt(getEcdsaEncrypted());
                if (privateKeyEncrypted != null) {
                    CryptoHelper.HmacResult dr = decryptKey(ekr.secretKey, privateKeyEncrypted, 6);
                    if (dr.hmac != null) {
                        return getCryptoHelper().sign(null, dr.hmac, null, data);
                    }

                    PcLogger.error(TAG, "Private key cannot be decrypted");
                    return dr;
                }

                // PcError(16) is the same code changePassword returns when removing the hardware
                // layer fails.
                error = new PcError(16);
            } else {
                PcLogger.warn(TAG, "No private key available");
                error = new PcError(39);
            }
        }

        result.error = error;
        return result;
    }

    /**
     * Encrypts a plain ECDSA private key under the KEK from the stored credentials, records its
     * checksum, then adds the hardware layer. Returns null on success.
     */
    public PcError exportEcdsaKey(byte[] privateKey) {
        PcLogger.info(TAG, "   --- exportECDSAKey");

        CryptoHelper helper = getCryptoHelper();
        // The credentials must already be stored under credentialsHandle; getData is called with
        // the field directly, so the handle is not computed here.
        CryptoHelper.KeyResult ekr = helper.deriveKeyEncryptionKey(HandleHelper.getData(credentialsHandle), userId.getBytes());

        if (ekr.secretKey == null) {
            PcLogger.error(TAG, "Failed to generate KEK");
            return ekr.error;
        }

        // Type 6 stores the result in signKeyData on version 6 helpers, or in ecdsaKeyBlob for
        // KeyStoreCryptoHelper.
        PcError er = encryptKey(ekr.secretKey, privateKey, 6);
        if (er != null) {
            ecdsaChecksum = null;
            PcLogger.error(TAG, "Failed to encrypt ECDSA private key");
            return er;
        }

        PcLogger.info(TAG, "ECDSA private key encrypted with password");

        // ecdsaChecksum covers the password-encrypted key before rewrapEcdsaKey adds the hardware
        // layer. That is the same form changePassword and sign get back from
        // getHardwareKey().encrypt.
        CryptoHelper.HmacResult hr = helper.calculateHash(getEcdsaEncrypted());
        if (hr.error != null) {
            return hr.error;
        }

        ecdsaChecksum = HexUtils.base64Encode(hr.hmac);
        // Adds the hardware layer in place, whichever storage the key version uses.
        rewrapEcdsaKey();
        PcLogger.info(TAG, "Password-encrypted ECDSA key encrypted with hardware layer");
        return null;
    }

    /**
     * Works like exportEcdsaKey, but the KEK comes from the default pin, so the auto-sign key does
     * not depend on the user's password or on stored credentials.
     */
    public PcError exportAutoSignKey(byte[] privateKey) {
        PcLogger.info(TAG, "   --- exportAutoSignKey");

        PcLogger.info(TAG, "   --- exportECDSAKey");

        CryptoHelper helper = getCryptoHelper();
        CryptoHelper.KeyResult ekr = helper.deriveKeyEncryptionKey(PasswordValidator.defaultPin.getBytes(StandardCharsets.UTF_8), userId.getBytes());
        if (ekr.secretKey == null) {
            PcLogger.error(TAG, "Failed to generate KEK");
            return ekr.error;
        }

        PcError er = encryptKey(ekr.secretKey, privateKey, 7);
        if (er != null) {
            autoSignChecksum = null;
            PcLogger.error(TAG, "Failed to encrypt AutoSign private key");
            return er;
        }

        PcLogger.info(TAG, "AutoSign private key encrypted with password");

        // The checksum covers what getAutoSignHmacKey returns: autoSignKeyBlob below version 6, or
        // autoSignKeyData's hmac field from version 6.
        CryptoHelper.HmacResult hr = helper.calculateHash(getAutoSignHmacKey());
        if (hr.error != null) {
            return hr.error;
        }

        autoSignChecksum = HexUtils.base64Encode(hr.hmac);
        rewrapAutoSignKey();
        PcLogger.info(TAG, "Password-encrypted AutoSign private key encrypted with hardware layer");
        return null;
    }

    /**
     * Encrypts the plain kHmac (symmetric) under the KEK from the stored credentials. It saves a
     * checksum over that ciphertext followed by authKey, then adds the hardware layer to both
     * values.
     */
    public PcError exportKeys(byte[] symmetric, byte[] authKey) {
        PcLogger.info(TAG, "   --- exportKeys");

        CryptoHelper helper = getCryptoHelper();
        // importRawKeys and changePassword store credentials under the handle before calling this,
        // and the KEK here comes from them.
        byte[] deviceSpecificKey = HandleHelper.getData(credentialsHandle);
        CryptoHelper.KeyResult ekr = helper.deriveKeyEncryptionKey(deviceSpecificKey, userId.getBytes());

        if (ekr.secretKey == null) {
            PcLogger.error(TAG, "Failed to generate KEK");
            return ekr.error;
        }

        // Type 1 replaces authKeyData, or kHmacBlob below version 6, with the newly encrypted
        // kHmac.
        PcError er = encryptKey(ekr.secretKey, symmetric, 1);
        if (er != null) {
            // something went wrong, stop processing
            PcLogger.error(TAG, "Cannot encrypt kHmac with password");
            return er;
        }

        PcLogger.info(TAG, "kHmac encrypted with password");
        // Despite its name, clearKHmac is the password-encrypted kHmac that encryptKey has just
        // stored.
        byte[] clearKHmac = getKHmac();
        byte[] checksumBytes = concatBytes(clearKHmac, authKey);

        CryptoHelper.HmacResult hr = helper.calculateHash(checksumBytes);

        if (hr.error != null) {
            return hr.error;
        }

        // The checksum is taken over the password-encrypted kHmac returned by getKHmac() before
        // setKHmac wraps it with getHardwareKey(). changePassword depends on this order when it
        // recomputes the checksum after getHardwareKey().encrypt.
        kHmacChecksum = HexUtils.base64Encode(hr.hmac);
        // setKAuth compares the new hardware-wrapped value with the old one, so replacing an
        // activated kAuth with a different value sets keyChanged.
        setKHmac(getHardwareKey().decrypt(clearKHmac));
        setKAuth(getHardwareKey().decrypt(authKey));
        PcLogger.info(TAG, "Password-encrypted kHmac encrypted with hardware layer");
        return null;
    }

    /**
     * Encrypts keyData under secretKey and stores it in the slot for type 1, 6 or 7. Returns null
     * on success, or a PcError; any exception becomes PcError(7).
     */
    public PcError encryptKey(SecretKey secretKey, byte[] keyData, int type) {
        PcError er;

        try {
            CryptoHelper helper = getCryptoHelper();
            if (helper instanceof KeyWrapHelper || helper instanceof GostUnsupportedProvider) {
                // A new container with a fresh random 16-byte IV and a 32-byte HMAC buffer is
                // created for each call. The IV and HMAC are kept with the ciphertext for
                // decryptKey to use later.
                EncryptedKeyData encryptedKeyData = new EncryptedKeyData();
                encryptedKeyData.iv = new byte[16];
                new SecureRandom().nextBytes(encryptedKeyData.iv);
                encryptedKeyData.hmac = new byte[32];

                CryptoHelper.HmacResult hmacResult = helper.decrypt(secretKey, keyData,
                        encryptedKeyData.iv, encryptedKeyData.hmac);
                if (hmacResult.error != null) {
                    return hmacResult.error;
                }

                encryptedKeyData.data = hmacResult.hmac;

                // The slot is replaced only after the helper reports no error, so a failed
                // encryption leaves the previous key untouched.
                switch (type) {
                    case 1:
                        authKeyData = encryptedKeyData;
                        break;
                    case 6:
                        signKeyData = encryptedKeyData;
                        break;
                    case 7:
                        autoSignKeyData = encryptedKeyData;
                        break;
                    default:
                        throw new IllegalStateException("Undefined key type " + type);
                }
            } else if (helper instanceof KeyStoreCryptoHelper) {
                // The legacy helper takes no IV or HMAC, and its output goes straight into the
                // matching blob field.
                CryptoHelper.HmacResult hmacResult = helper.decrypt(secretKey, keyData, null, null);
                if (hmacResult.error != null) {
                    return hmacResult.error;
                }

                switch (type) {
                    case 1:
                        kHmacBlob = hmacResult.hmac;
                        break;
                    case 6:
                        ecdsaKeyBlob = hmacResult.hmac;
                        break;
                    case 7:
                        autoSignKeyBlob = hmacResult.hmac;
                        break;
                    default:
                        throw new IllegalArgumentException("Undefined key type " + type);
                }
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (helper == null ? "null" : helper.getClass().getName()));
            }

            // Reached only when one of the branches above stored a result.
            er = null;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while encrypting key", e);
            er = new PcError(7, e);
        }

        return er;
    }

    /**
     * Splits rawKeys into kHmac (first half) and kAuth (second half). It stores the default pin as
     * both password and credentials, then exports the keys under it.
     */
    public PcError importRawKeys(byte[] rawKeys) {
        PcLogger.info(TAG, "   --- importRawKeys");

        if (rawKeys == null) {
            PcLogger.error(TAG, "Nothing to import");
            return new PcError(7, new IllegalArgumentException("Raw keys are null"));
        }

        // For 64 bytes, kHmac is bytes 0 to 31 and kAuth is bytes 32 to 63. For an odd length such
        // as 65, kHmac gets 32 bytes and kAuth gets 33.
        byte[] kAuthValue = java.util.Arrays.copyOfRange(rawKeys, rawKeys.length / 2, rawKeys.length);
        byte[] kHmacValue = java.util.Arrays.copyOfRange(rawKeys, 0, rawKeys.length / 2);

        // both the password and the credentials handle are protected by the default pin
        HandleHelper.storeData(getPasswordHandle(), PasswordValidator.defaultPin.getBytes(StandardCharsets.UTF_8));
        HandleHelper.storeData(getCredentialsHandle(), PasswordValidator.defaultPin.getBytes(StandardCharsets.UTF_8));
        // exportKeys derives its KEK from the default pin just stored, so the imported keys end up
        // protected by that pin.
        return exportKeys(kHmacValue, kAuthValue);
    }

    /**
     * Unwraps keys that were encrypted under a KEK derived from the given password, using the
     * stored encryptedKeyIv and encryptedKeyHmac, and then imports them.
     */
    public PcError importEncryptedKeysWithPassword(byte[] encryptedKeys, String password) {
        PcLogger.info(TAG, "   --- importEncryptedKeys");

        CryptoHelper helper = getCryptoHelper();
        CryptoHelper.KeyResult ekr = helper.deriveKeyEncryptionKey(password.getBytes(StandardCharsets.UTF_8), userId.getBytes());
        if (ekr.secretKey == null) {
            PcLogger.error(TAG, "Failed to generate KEK");
            return ekr.error;
        }

        // The plaintext is returned in r.hmac; helper.encrypt is the unwrap direction in this
        // class.
        CryptoHelper.HmacResult r = helper.encrypt(ekr.secretKey, encryptedKeys, encryptedKeyIv, encryptedKeyHmac);
        if (r.error != null) {
            return r.error;
        }

        // The password is not stored; importRawKeys protects the keys with the default pin.
        return importRawKeys(r.hmac);
    }

    /**
     * Decrypts version 2 keys with a KEK from the given credentials, using authKeyData's IV and
     * HMAC (type 1), then stores the credentials under the credentials handle.
     */
    public PcError importEncryptedKeys(byte[] encryptedKeysV2, byte[] credentials) {
        PcLogger.info(TAG, "   --- importEncryptedKeys");

        CryptoHelper helper = getCryptoHelper();
        CryptoHelper.KeyResult ekr = helper.deriveKeyEncryptionKey(credentials, userId.getBytes());
        if (ekr.secretKey == null) {
            return ekr.error;
        }

        // The credentials are stored only after this decrypt succeeds, so wrong credentials leave
        // HandleHelper unchanged.
        CryptoHelper.HmacResult r = decryptKey(ekr.secretKey, encryptedKeysV2, 1);

        if (r.error != null) {
            return r.error;
        }

        HandleHelper.storeData(getCredentialsHandle(), credentials);
        byte[] hmac = r.hmac;
        // Only a 64-byte result carries kAuth, in its second 32 bytes; any other length leaves
        // kAuth unchanged. kHmac is not set by this method.
        if (hmac.length == 64) {
            // add kAuth
            setKAuth(Arrays.copyOfRange(hmac, hmac.length / 2, hmac.length));
        }

        return null;
    }

    /**
     * Derives a key from the base64-decoded password, the userId bytes and the constant 2000,
     * unwraps encryptedKeys with the stored IV and HMAC, and imports the result through
     * importRawKeys.
     */
    public PcError activate(byte[] encryptedKeys, String password) {
        PcLogger.info(TAG, "Activating user");
        // The local salt holds the base64-decoded password and is only an input to key derivation.
        byte[] salt = HexUtils.base64Decode(password);
        CryptoHelper helper = getCryptoHelper();

        CryptoHelper.KeyResult ekr = helper.deriveKey(salt, userId.getBytes(), 2000);
        if (ekr.secretKey == null) {
            PcLogger.error(TAG, "Failed to generate KEK");
            return ekr.error;
        }

        CryptoHelper.HmacResult helperResult = helper.encrypt(ekr.secretKey,
                encryptedKeys, encryptedKeyIv, encryptedKeyHmac);
        if (helperResult.error != null) {
            return helperResult.error;
        }

        // After import, the keys are protected by the default pin, not by the activation password.
        return importRawKeys(helperResult.hmac);
    }

    /**
     * Final because the constructor calls it, so a subclass cannot change the defaults that
     * construction sets.
     */
    public final void setDefaultCodeLengths() {
        setCodeLength(CodeType.PC_CODE_TYPE_AUTH, 180);
        setCodeLength(CodeType.PC_CODE_TYPE_SIGN, 180);
    }

    public void setCodeLength(CodeType type, int len) {
        codeLengths.put(type, len);
    }

    /**
     * Falls back to 180 for any type missing from the map.
     */
    public int getCodeLength(CodeType type) {
        return codeLengths.containsKey(type) ? codeLengths.get(type) : 180;
    }

    /**
     * Drops this user's handle data from HandleHelper and clears both cached handles, so the next
     * getter call computes them again. Always returns 0.
     */
    public int free() {
        PcLogger.info(TAG, "   --- free");
        HandleHelper.removeUserHandles(this);
        passwordHandle = 0;
        credentialsHandle = 0;
        return 0;
    }

    /**
     * keyChanged becomes true only when a kAuth already exists, the state is ACTIVATED and the new
     * bytes differ. The first assignment leaves activationState as it is; any later one sets it to
     * ACTIVATED.
     */
    public void setKAuth(byte[] data) {
        keyChanged = (kAuth != null && activationState == ActivationState.ACTIVATED &&
                !Arrays.equals(kAuth, data));

        if (kAuth != null) {
            activationState = ActivationState.ACTIVATED;
        }

        kAuth = data;
    }

    /**
     * Writes kHmac to the storage that matches keyVersion, the same place getKHmac reads from.
     */
    public void setKHmac(byte[] data) {
        if (keyVersion < 6) {
            this.kHmacBlob = data;
        } else {
            authKeyData.data = data;
        }
    }

    /**
     * Uses the same half split as importRawKeys but stores the values directly, with no encryption
     * or checksum.
     */
    public void setRawKeys(byte[] keys) {
        setKHmac(HandleHelper.copyRange(keys, 0, keys.length / 2));
        setKAuth(HandleHelper.copyRange(keys, keys.length / 2, keys.length));
    }

    /**
     * Below version 6 this returns kHmacBlob; from version 6 it returns authKeyData's data, or
     * null when the container is null.
     */
    public byte[] getKHmac() {
        if (keyVersion < 6) {
            return kHmacBlob;
        }

        return authKeyData == null ? null : authKeyData.data;
    }

    /**
     * Returns null when either kHmac or kAuth is missing; otherwise kHmac followed by kAuth.
     */
    public byte[] getCombinedKeys() {
        return concatBytes(getKHmac(), kAuth);
    }

    public byte[] getEcdsaEncrypted() {
        if (keyVersion < 6) {
            return ecdsaKeyBlob;
        }

        return signKeyData == null ? null : signKeyData.data;
    }

    /**
     * From version 6 this returns the container's hmac field, not its data.
     */
    public byte[] getAutoSignHmacKey() {
        if (keyVersion < 6) {
            return autoSignKeyBlob;
        }

        return autoSignKeyData == null ? null : autoSignKeyData.hmac;
    }

    /**
     * Adds the hardware layer to the stored ECDSA key in place; a version 6 user with no container
     * is left unchanged.
     */
    public void rewrapEcdsaKey() {
        if (keyVersion < 6) {
            ecdsaKeyBlob = getHardwareKey().decrypt(ecdsaKeyBlob);
        } else if (signKeyData != null) {
            signKeyData.data = getHardwareKey().decrypt(signKeyData.data);
        }
    }

    public void rewrapAutoSignKey() {
        if (keyVersion < 6) {
            autoSignKeyBlob = getHardwareKey().decrypt(autoSignKeyBlob);
        } else if (autoSignKeyData != null) {
            autoSignKeyData.data = getHardwareKey().decrypt(autoSignKeyData.data);
        }
    }

    /**
     * Clears the local key material and public key for one key type; a key-store key is deleted
     * through the crypto helper as well.
     */
    public void clearKeyPair(KeyType type) {
        PcLogger.info(TAG, "   --- clearKeyPair");

        if (type == KeyType.SIGNATURE) {
            ecdsaKeyBlob = null;
            // A fresh empty container, not null, so later calls to encryptKey, decryptKey and the
            // getters keep working.
            signKeyData = new EncryptedKeyData();
            publicKey = null;

            // The alias is dropped only when getCryptoHelper().deleteKeyPair reports no error.
            // Otherwise the alias is kept.
            if (keyAlias != null && getCryptoHelper().deleteKeyPair(keyAlias) == null) {
                keyAlias = null;
            }
        } else if (type == KeyType.AUTO_SIGNATURE) {
            autoSignKeyBlob = null;
            autoSignKeyData = new EncryptedKeyData();
            autoSignPublicKey = null;

            if (autoSignKeyAlias != null && getCryptoHelper().deleteKeyPair(autoSignKeyAlias) == null) {
                autoSignKeyAlias = null;
            }
        }
    }

    /**
     * Makes a new key pair of the given type. It refuses if one already exists and requires the
     * user to be activated; SIGNATURE also needs stored credentials. A null type throws inside the
     * switch and is returned as PcError(45).
     */
    public PcError generateKeyPair(KeyType type) {
        try {
            PcLogger.info(TAG, "   --- generateKeyPair with type " + type);

            switch (type) {
                case SIGNATURE:
                    // A pair counts as existing only when the public key is set and a private key
                    // is held either under an alias or in encrypted form.
                    if (publicKey != null && (keyAlias != null || getEcdsaEncrypted() != null)) {
                        PcLogger.error(TAG, "    keypair exists, return with error");
                        return new PcError(14);
                    }

                    // Only SIGNATURE needs stored credentials, because its private key is
                    // encrypted with them; AUTO_SIGNATURE uses the default pin.
                    if (!isReadyToSign()) {
                        PcLogger.error(TAG, "    handle not valid, return with error");
                        return new PcError(13);
                    }
                    break;

                case AUTO_SIGNATURE:
                    if (autoSignPublicKey != null && (autoSignKeyAlias != null || getAutoSignHmacKey() != null)) {
                        PcLogger.error(TAG, "    keypair exists, return with error");
                        return new PcError(14);
                    }
                    break;

                default:
                    return new PcError(15,
                            new IllegalStateException("Undefined key pair type " + type));
            }

            // Checks userState, not activationState.
            if (!isActivated()) {
                PcLogger.error(TAG, "    key not completed, return with error");
                return new PcError(20);
            }

            byte[] credentials;

            // Signature keys are protected by the user's stored credentials, and auto-sign keys by
            // the default pin.
            if (type == KeyType.SIGNATURE) {
                credentials = HandleHelper.getData(credentialsHandle);
            } else {
                credentials = PasswordValidator.defaultPin.getBytes(StandardCharsets.UTF_8);
            }

            CryptoHelper helper = getCryptoHelper();
            // cr.data holds the public key. A non-null cr.iv holds the private key itself, and
            // cr.algorithm then gives no alias.
            CryptoHelper.CipherResult cr = helper.generateKeyPair(credentials);
            if (cr.error != null) {
                return cr.error;
            }

            switch (type) {
                case SIGNATURE:
                    publicKey = cr.data;

                    // A private key returned in memory is encrypted and stored through
                    // exportEcdsaKey, and its result is this method's result.
                    if (cr.iv != null) {
                        // non-hardware key
                        keyAlias = null;
                        return exportEcdsaKey(cr.iv);
                    } else {
                        // The key stays in the key store under the alias from cr.algorithm, so no
                        // local blob is kept.
                        keyAlias = cr.algorithm;
                        ecdsaKeyBlob = null;
                    }
                    break;

                case AUTO_SIGNATURE:
                    autoSignPublicKey = cr.data;

                    if (cr.iv != null) {
                        // non-hardware key
                        autoSignKeyAlias = null;
                        // The auto-sign key is exported under the default pin, and its result is
                        // this method's result.
                        return exportAutoSignKey(cr.iv);
                    } else {
                        autoSignKeyAlias = cr.algorithm;
                        autoSignKeyBlob = null;
                    }
                    break;

                default:
                    return new PcError(15,
                            new IllegalStateException("Undefined key pair type " + type));
            }

            return null;
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while generating key pair", e);
            return new PcError(45, e);
        }
    }

    /**
     * Returns a followed by b, or null if either is null; for example, two 32-byte arrays give a
     * 64-byte array.
     */
    public byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return null;
        }

        byte[] kHmacFull = new byte[a.length + b.length];
        System.arraycopy(a, 0, kHmacFull, 0, a.length);
        System.arraycopy(b, 0, kHmacFull, a.length, b.length);

        return kHmacFull;
    }

    /**
     * Calls isReadyToSign, so it may compute the credentials handle and, while the SDK is paused,
     * drop stale handle data.
     */
    @Override
    public String toString() {
        return "PCUser { id = " + userId + "; name = " + name + "; flags = " + flags +
                "; type = " + userType + "; public key is set = " + (publicKey != null) +
                "; ready to sign = " + isReadyToSign() + "}";
    }

    //-----------keys getters-----------
    public String getPushId() { return pushId; }
    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getKeyDigest() {
        return keyDigest;
    }

    public String getSuggestedUserName() {
        return suggestedUserName;
    }

    //-----------------user info-------------------------------------
    public String getAccountId() {  return accountId;}
    public String getSystemName(){return systemName;}
    public String getUserId(){return userId;}
    public String getName(){return name;}
    public String getAlias(){return alias;}
    public int getPasswordPolicy(){return  BitFlags.getPasswordPolicy(flags);}
    public AuthMethod[] getAuthMethods() {return authMethods;}
    public Date getCreatedAt(){return createdAt;}
    public boolean isActivated(){return this.userState == UserState.ACTIVATED;}
    /**
     * Integer division by the auth code length: with the default 180, a corrected time of 1800
     * seconds gives 10.
     */
    public long getTimeInterval() {
        return PcSyncHelper.timeSource.correctedTimeSeconds() / getCodeLength(CodeType.PC_CODE_TYPE_AUTH);
    }
    //-----------------setters-------------------------------------
    public void setUserId(String userId){this.userId = userId;}
    public void setAccountId(String accountId){this.accountId = accountId;}
    public void setSystemName(String systemName){this.systemName = systemName;}
    public void setCreatedAt(Date createdAt){this.createdAt = createdAt;}
    public void setNickname(String nickname){this.nickname = nickname;}
    public void setAlias(String alias){this.alias = alias;}
    public void setFlags(int flags){this.flags = flags;}
    public void setKeyDigest(String keyDigest){this.keyDigest = keyDigest;}
    public void setKeyVersion(int keyVersion){this.keyVersion = keyVersion;}
    public void setApiVersion(int apiVersion){this.apiVersion = apiVersion;}
    public void setActivationState(ActivationState activationState){this.activationState = activationState;}
    public void setKeyChanged(boolean keyChanged){this.keyChanged = keyChanged;}
    public void setName(String name){this.name = name;}
    public void setSuggestedUserName(String suggestedUserName){this.suggestedUserName = suggestedUserName;}
    public void setUserState(UserState userState){this.userState = userState;}
    public void setKHmacBlob(byte[] kHmacBlob){this.kHmacBlob = kHmacBlob;}
    public void setEncryptingAlgorithm(String encryptingAlgorithm){this.encryptingAlgorithm = encryptingAlgorithm;}
    public void setFingerprintSet(boolean fingerprintSet){this.fingerprintSet = fingerprintSet;}
    public void setKHmacChecksum(String kHmacChecksum){this.kHmacChecksum = kHmacChecksum;}
    public void setEcdsaChecksum(String ecdsaChecksum){this.ecdsaChecksum = ecdsaChecksum;}
    public void setAutoSignChecksum(String autoSignChecksum){this.autoSignChecksum = autoSignChecksum;}
    public void setHandleSeed(String handleSeed){this.handleSeed = handleSeed;}
    public void setPushId(String pushId){this.pushId = pushId;}
    /** The server's app_extra value. */
    public void setExtraData(String extraData){this.extraData = extraData;}
    /**
     * Replaces the whole map; it must not be null, because getCodeLength calls containsKey on it.
     */
    public void setCodeLengths(HashMap<CodeType, Integer> codeLengths){this.codeLengths = codeLengths;}
    public void setPolicy(ScoringSettings.ScoringConfig policy){this.policy = policy;}
    public void setTokenB(String tokenB){this.tokenB = tokenB;}
    public String getTokenB(){return tokenB;}

    /**
     * Each flag test passes the flags field to BitFlags; requiresOnlineCredentials tests bit 9.
     */
    public boolean hasFlagBit11(){return BitFlags.isBit11(flags);}
    public boolean requiresOnlineCredentials(){return BitFlags.isBit9(flags);}
    public boolean hasFlagBit0(){return BitFlags.isBit0(flags);}
    public boolean hasFlagBit1(){return BitFlags.isBit1(flags);}
    public boolean hasFlagBit2(){return BitFlags.isBit2(flags);}
    public boolean hasFlagBit3(){return BitFlags.isBit3(flags);}
    public boolean hasFlagBit4(){return BitFlags.isBit4(flags);}
    public boolean hasFlagBit10(){return BitFlags.isBit10(flags);}
    public boolean hasFlagBit7(){return BitFlags.isBit7(flags);}
    public boolean hasFlagBit8(){return BitFlags.isBit8(flags);}
    public boolean hasFlagBit16(){return BitFlags.isBit16(flags);}
}
