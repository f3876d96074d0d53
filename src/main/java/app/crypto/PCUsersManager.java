/*
 * Manages stored PCUser records and their password and activation flows, all through static
 * methods. It imports users from text by checking the text's shape and passing it to a matching
 * parser, and it can list, find and wipe stored users. Registration, activation and password set
 * or check either finish locally or go through InteractionManager with a CredentialsListener, and
 * results reach callbacks through SdkManager.runOnMainThread. Local key checks in
 * verifyPasswordBytes are serialized by the shared fair semaphore. Auth and confirmation codes are
 * HMACs from PCUser.generateHmac, and one input is a device fingerprint whose recipe depends on
 * the stored fingerprint version.
 */
package app.crypto;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.crypto.CryptoHelper.HmacResult;
import app.errors.ActivationCallback;
import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.CredentialsListener;
import app.errors.ErrorCallback;
import app.errors.EventListener;
import app.errors.PasswordCallback;
import app.errors.PcError;
import app.errors.RegisterCallback;

public class PCUsersManager {

    private static final String TAG = "PCUsersManager";
    /**
     * Public fair single-permit semaphore. verifyPasswordBytes holds it for the whole checksum and
     * key-import step and releases it in finally, so any other code taking it cannot overlap that
     * step. Fairness hands the permit to waiters in arrival order.
     */
    public static final Semaphore lock = new Semaphore(1, true);

    /**
     * Input formats that detectSourceType can report; createImporter maps each one to a parser.
     */
    public enum SourceType {
        qrValue,
        jsonV3,
        xml,
        storage;
        /**
         * Returns a new parser on each call. Every listed constant has its own case, so the
         * default branch is not taken for these four values.
         */
        public UserParser createImporter() {
            switch (this) {
                case qrValue:
                    return new QrValueParser();
                case jsonV3:
                    return new JsonV3Parser();
                case storage:
                    return new UserImportFromStorage();
                case xml:
                    return new UserXmlParser();
                default:
                    return null;
            }
        }
    }

    /**
     * Returns the hex digest of the first signer certificate of this app's package. API 28 and
     * later read signingInfo's APK content signers; older releases read the legacy signatures
     * array. An empty signer array returns an empty string. So does any exception, such as a null
     * context or a missing package, after it is logged.
     */
    public static String getSignatureFingerprint() {
        try {
            PackageManager pm = SdkManager.getInstance().getContext().getPackageManager();
            String name = SdkManager.getInstance().getContext().getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(
                    name,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
            );
            Signature[] signatures =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.signingInfo.getApkContentsSigners()
                            : packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // "SHA" is the standard Java provider alias for SHA-1, so the hex result has 40
                // characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return HexUtils.toHex(md.digest());
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot generate fingerprint", e);
        }

        return "";
    }

    /**
     * Builds a device identity string, HMACs it with KeyStoreCryptoHelper and returns the hex.
     * Returns an empty string when storage is not initialised. With fingerprint version 3, it also
     * returns an empty string when no context is available.
     */
    public static String getDeviceFingerprint() {
        StorageManager payControlStorage = StorageManager.getInstance();
        if (payControlStorage == null) {
            return "";
        }
        String text;
        // Zero means the full hex string is returned; any other value keeps only that many
        // trailing hex digits.
        int digitsAmountInResult = 0;
        // Every version other than 3 uses the build-property text and truncation. Version 3 uses
        // the signature fingerprint plus ANDROID_ID at full length.
        if (payControlStorage.getFingerprintVersion() != 3) {
            digitsAmountInResult = PcSyncHelper.DEFAULT_PART_COUNT;
            // Brand, device, model, serial and hardware are joined by slashes, and the random
            // value follows hardware with no separator. For example, b, d, m, s, h and random r
            // give "b/d/m/s/hr". Without storage the suffix is empty.
            text = String.format(
                    "%s/%s/%s/%s/%s%s",
                    Build.BRAND,
                    Build.DEVICE,
                    Build.MODEL,
                    Build.SERIAL,
                    Build.HARDWARE,
                    StorageManager.getInstance() != null ? StorageManager.getInstance().getFingerprintRandomOrEmpty() : ""
            );
        } else {
            if (SdkManager.getInstance().getContext() == null) {
                return "";
            }
            // If the signature lookup fails, this is an empty string and the text reduces to the
            // device id alone. A null ANDROID_ID is formatted by %s as the word null.
            String signatureFingerprint = getSignatureFingerprint();
            String deviceId = Settings.Secure.getString(
                    SdkManager.getInstance().getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
            text = String.format("%s%s", signatureFingerprint, deviceId);
        }

        byte[] hmacData = KeyStoreCryptoHelper.getInstance().calculateHashForText(text).hmac;
        String fingerprint = HexUtils.toHex(hmacData);
        if (digitsAmountInResult != 0) {
            // Keeps the trailing digitsAmountInResult characters. For example, a 40-character hex
            // string and a count of 8 give substring(32), the last 8 characters. A count larger
            // than the string length would make substring throw.
            fingerprint = fingerprint.substring(fingerprint.length() - digitsAmountInResult);
        }
        PcLogger.info(TAG, "   --- Device fingerprint value is " + fingerprint);
        return fingerprint;
    }

    /**
     * Detects the format, then parses with a fresh importer. Returns null when the format is not
     * recognised; otherwise it returns whatever the parser returns.
     */
    public static PCUser importUser(String data) {
        SourceType sourceType = detectSourceType(data);
        PcLogger.verboseLog(TAG, "source type defined as " + sourceType);
        PCUser user = null;
        // Every SourceType constant has a parser, so createImporter gives a non-null importer
        // here.
        if (sourceType != null) {
            user = sourceType.createImporter().parse(data);
        } else {
            PcLogger.error(TAG, "importUser is going to return null");
        }
        return user;
    }

    /**
     * Delegates straight to storage; no filtering or sorting is done here.
     */
    public static List<PCUser> getUsers() {
        return StorageManager.getInstance().getRecords();
    }

    /**
     * Does a linear, case-insensitive match against the user id, not the display name, and returns
     * the first hit. A null name returns null without reading storage.
     */
    public static PCUser findUserByName(String name) {
        if (name == null) {
            return null;
        }
        List<PCUser> users = getUsers();
        for (PCUser user : users) {
            if (name.equalsIgnoreCase(user.getUserId())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Evicts the user from the interaction cache, then deletes its stored record by key digest.
     * After that it clears both key pairs, frees handles and nulls or zeroes every field on the
     * in-memory object. The digest is read for deletion before setKeyDigest(null) runs, so this
     * order must stay. The object is wiped whatever the deletion returned, and that deletion
     * result is what is returned.
     */
    public static boolean resetUser(PCUser user) {
        InteractionManager.getInstance().removeFromCache(user);
        // Must run before setKeyDigest(null) below, because the digest is the record's lookup key.
        boolean result = StorageManager.getInstance().deleteRecord(user.getKeyDigest());
        user.clearKeyPair(PCUser.KeyType.SIGNATURE);
        user.clearKeyPair(PCUser.KeyType.AUTO_SIGNATURE);
        user.free();
        user.setUserId(null);
        user.setAccountId(null);
        user.setSystemName(null);
        user.setCreatedAt(null);
        user.setNickname(null);
        user.setAlias(null);
        user.setFlags(0);
        user.setKeyDigest(null);
        user.setKeyVersion(0);
        user.setApiVersion(0);
        user.setActivationState(null);
        user.setKeyChanged(false);
        user.setName(null);
        user.setSuggestedUserName(null);
        user.setUserState(null);
        user.setKHmacBlob(null);
        user.setKAuth(null);
        user.setEncryptingAlgorithm(null);
        user.setFingerprintSet(false);
        user.setKHmacChecksum(null);
        user.setEcdsaChecksum(null);
        user.setAutoSignChecksum(null);
        user.setHandleSeed(null);
        user.setPushId(null);
        user.setExtraData(null);
        user.setCodeLengths(null);
        user.setPolicy(null);
        user.setTokenB(null);
        return result;
    }

    /**
     * Checks connectivity against InteractionManager's context first. Only then does it hand the
     * user, phone number, push provider and callback to InteractionManager.registerUser.
     */
    public static void registerUser(@NotNull PCUser user, @Nullable String phoneNumber, @Nullable PushProvider pushProvider, @NotNull RegisterCallback callback) {
        PcLogger.info(TAG, "   --- register");
        // With no network the callback gets PcNetError(1) on the main thread, and no request is
        // made.
        if (!NetworkUtils.isNetworkAvailable(InteractionManager.getInstance().getContext())) {
            SdkManager.runOnMainThread(() -> notifyOfflineError(callback));
            return;
        }
        InteractionManager.getInstance().registerUser(user, phoneNumber, pushProvider, callback);
    }

    // no locking
    public static @Nullable PcError createKeyRecord(@NotNull PCUser user, @Nullable String keyName, @Nullable byte[] password) {
        // Alias over createUserRecord; the create-versus-update rules and error codes are
        // described there.
        return createUserRecord(user, keyName, password);
    }

    /**
     * Runs synchronously and takes the shared lock through verifyPasswordBytes. A null result
     * means the password unlocked the keys.
     */
    public static @Nullable PcError checkPassword(@NotNull PCUser user, @Nullable byte[] password) {
        return verifyPasswordBytes(user, password);
    }

    /**
     * Online order is: ready-to-sign check, policy validation, fetch the salt and store it as
     * tokenB, set credentials, and build the key record from the returned tokenB. After that the
     * typed password is cached under the password handle. Every outcome reaches the callback
     * through runOnMainThread.
     */
    public static void setNewPassword(@NotNull PCUser user, @Nullable String keyName, @Nullable String password, @NotNull ErrorCallback callback) {
        // An empty or null password, or an offline user, takes the local path through
        // storePassword. Everything after this needs the online exchange.
        if (password == null || password.isEmpty() || !user.requiresOnlineCredentials()) {
            // storePassword returns 0 on success or an error code, which becomes PcError(code). A
            // null or empty password on a new record gives code 4 from createUserRecord.
            int res = storePassword(user, keyName, password);
            if (res == 0) {
                SdkManager.runOnMainThread(() -> runSuccess(callback));
            } else {
                SdkManager.runOnMainThread(() -> notifyPasswordError(callback, res));
            }
            return;
        }

        PcLogger.info(TAG, "Setting a new password online");

        // A user that is not ready to sign gets PcError(13) before any network request is made.
        if (!user.isReadyToSign()) {
            SdkManager.runOnMainThread(() -> notifyPasswordNotSet(callback));
            return;
        }

        // A policy failure reports PcError(17), the same code that storePassword returns for a
        // rejected password.
        if (!PasswordValidator.isValidPassword(password, user.getPasswordPolicy())) {
            SdkManager.runOnMainThread(() -> notifyPasswordRejected(callback));
            return;
        }

        InteractionManager.getInstance().getCredentialsSalt(user, new CredentialsListener() {
            @Override
            public void onSuccess(@Nullable String salt) {
                PcLogger.debug(TAG, "Got salt: " + salt);
                // The salt is saved on the user before the setCredentials request is issued.
                user.setTokenB(salt);
                InteractionManager.getInstance().setCredentials(user, password, new CredentialsListener() {
                    @Override
                    public void onSuccess(@Nullable String tokenB) {
                        PcLogger.info(TAG, "Successfully set credentials online, exporting user with generated credentials");
                        // The key record is protected by the decoded server tokenB bytes, not by
                        // the typed password. The typed password is cached only if this step
                        // returns no error.
                        PcError error = createKeyRecord(user, keyName, HexUtils.base64Decode(tokenB));
                        if (error != null) {
                            SdkManager.runOnMainThread(() -> deliverResult(callback, error));
                            return;
                        }
                        HandleHelper.storeData(user.getPasswordHandle(), password.getBytes(StandardCharsets.UTF_8));
                        SdkManager.runOnMainThread(callback::onSuccess);
                    }

                    @Override
                    public void onError(@Nullable ApiError error) {
                        SdkManager.runOnMainThread(() -> deliverError(callback, error));
                    }
                });
            }

            @Override
            public void onError(@Nullable ApiError error) {
                SdkManager.runOnMainThread(() -> notifyFailure(callback, error));
            }
        });
    }

    /**
     * Offline users are checked locally with the typed password. Online users need a
     * stored tokenB first, and the local check then uses the decoded tokenB from the server's
     * answer.
     */
    public static void verifyPasswordAsync(@NotNull PCUser user, @Nullable String password, @NotNull PasswordCallback callback) {
        PcLogger.info(TAG, "Submitting password for " + user.getName() + "; online credentials required? " + user.requiresOnlineCredentials());
        if (!user.requiresOnlineCredentials()) {
            // submitPassword returns 0 on success and 4 for a null or empty password. Otherwise it
            // returns the code from verifyPasswordBytes.
            int res = submitPassword(user, password);
            if (res == 0) {
                SdkManager.runOnMainThread(callback::onSuccess);
            } else {
                SdkManager.runOnMainThread(() -> notifyPasswordCodeError(callback, res));
            }
            return;
        }

        if (user.getTokenB() == null) {
            PcLogger.error(TAG, "Missing credentials salt for online password check");
            SdkManager.runOnMainThread(() -> notifyPasswordCredentialsMissing(callback));
            return;
        }

        InteractionManager.getInstance().checkCredentials(user, password, new CredentialsListener() {
            @Override
            public void onSuccess(@Nullable String tokenB) {
                PcLogger.info(TAG, "Successfully checked credentials online");
                // Unlocking uses the tokenB decoded from this response rather than the typed
                // password. On failure nothing is cached and the PcError is passed through as it
                // is.
                PcError error = checkPassword(user, HexUtils.base64Decode(tokenB));
                if (error != null) {
                    SdkManager.runOnMainThread(() -> notifyPcError(callback, error));
                    return;
                }
                // The typed password is stored under the user's password handle only after a
                // successful local unlock.
                HandleHelper.storeData(user.getPasswordHandle(), password.getBytes(StandardCharsets.UTF_8));
                SdkManager.runOnMainThread(callback::onSuccess);
            }

            @Override
            public void onError(@Nullable ApiError error) {
                SdkManager.runOnMainThread(() -> notifyApiError(callback, error));
            }
        });
    }

    /**
     * Holds the shared lock while it re-encrypts kHmac and kAuth with the hardware key and checks
     * their concatenation against kHmacChecksum. A mismatch returns PcError(16) without trying the
     * password. Otherwise it imports the encrypted key with the password and sends a
     * PasswordIncorrect or PasswordCorrect event; the event's outcome is only logged. The finally
     * block releases the permit on every return path, including the early ones.
     */
    public static @Nullable PcError verifyPasswordBytes(@NotNull PCUser user, @Nullable byte[] password) {
        PcError error = null;
        lock.acquireUninterruptibly();
        try {
            byte[] encryptedKey = user.getHardwareKey().encrypt(user.getKHmac());
            byte[] authToken = user.getHardwareKey().encrypt(user.kAuth);
            byte[] keysConcatenated = user.concatBytes(encryptedKey, authToken);
            boolean valid = user.verifyChecksum(user.kHmacChecksum, keysConcatenated);
            if (!valid) {
                PcLogger.error(TAG, "Checksums do not match");
                return new PcError(16);
            }
            // A non-null error here means the password did not unlock the keys. It is returned to
            // the caller as it is, after the event is queued.
            error = user.importEncryptedKeys(encryptedKey, password);
            if (error != null) {
                PcLogger.info(TAG, "Password is invalid. Sending event to server");
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.PasswordIncorrect), new EventListener() {
                    @Override
                    public void onSuccess() {
                        PcLogger.debug(TAG, "The event about submitting wrong password is registered successfully");
                    }

                    @Override
                    public void onError(@Nullable PcError error, @Nullable PcNetError apiError) {
                        // Logs whichever error object is present, preferring the local PcError
                        // over the network one.
                        ApiError appError = (error == null) ? apiError : error;
                        PcLogger.error(TAG, "Cannot register event about submitting wrong password: " + appError.getMessage());
                    }
                });
                return error;
            }

            PcLogger.info(TAG, "Password is valid, saving to handles table");
            InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.PasswordCorrect), new EventListener() {
                @Override
                public void onSuccess() {
                    PcLogger.debug(TAG, "The event about submitting correct password is registered successfully");
                }

                @Override
                public void onError(@Nullable PcError error, @Nullable PcNetError apiError) {
                    ApiError appError = (error == null) ? apiError : error;
                    PcLogger.error(TAG, "Cannot register event about submitting correct password: " + appError.getMessage());
                }
            });
            return null;
        } finally {
            lock.release();
        }
    }

    /**
     * Synchronous offline activation. It returns 2 for a null or empty code, 0 if the user is
     * already activated and 37 for users needing online credentials. Otherwise it returns the
     * import result: code 5 is reported as 12, and other codes pass through, so 9 stays 9. On
     * success the user state becomes ACTIVATED.
     */
    @Deprecated
    public static int activateWithCode(@NotNull PCUser user, @Nullable String activationCode) {
        PcLogger.info(TAG, "Activating user with activation code " + (activationCode == null ? "null" : "<hidden>"));

        if (activationCode == null || activationCode.length() == 0) {
            return 2;
        }

        if (user.isActivated()) {
            return 0;
        }

        if (user.requiresOnlineCredentials()) {
            PcLogger.error(TAG, "Call activate(PCUser, String, PCActivateCallback) for activation");
            return 37;
        }

        // The stored combined keys are decrypted with the activation code acting as the password.
        byte[] encodedKey = user.getCombinedKeys();
        PcLogger.info(TAG, "   encryptedKeyValue: " + (encodedKey == null ? "null" : "<hidden>"));

        ApiError error = user.importEncryptedKeysWithPassword(encodedKey, activationCode);

        if (error != null) {
            PcLogger.error(TAG, "   activation code incorrect");
            return (error.getCode() == 5)
                    ? 12
                    : error.getCode();
        }

        // The state is set only in memory here; no storage update is made in this method.
        user.setUserState(PCUser.UserState.ACTIVATED);

        return 0;
    }

    /**
     * Already-activated users succeed at once. Offline users go through activateWithCode.
     * Online activation needs a stored tokenB, or it fails with code 37.
     */
    public static void activate(@NotNull PCUser user, @Nullable String activationCode, @NotNull ActivationCallback callback) {
        PcLogger.info(TAG, "Activating user: activation code " + (activationCode == null ? "null" : "<hidden>") + "; with online check = " + user.requiresOnlineCredentials());

        if (user.isActivated()) {
            PcLogger.warn(TAG, "User has already been activated");
            SdkManager.runOnMainThread(callback::onSuccess);
            return;
        }

        if (!user.requiresOnlineCredentials()) {
            // The int from activateWithCode is wrapped as PcError(code) on failure.
            int activateResult = activateWithCode(user, activationCode);
            if (activateResult == 0) {
                SdkManager.runOnMainThread(callback::onSuccess);
            } else {
                SdkManager.runOnMainThread(() -> notifyError(callback, activateResult));
            }
            return;
        }

        if (user.getTokenB() == null) {
            PcLogger.error(TAG, "Missing credentials salt for online activation");
            SdkManager.runOnMainThread(() -> notifyCredentialsMissing(callback));
            return;
        }

        // Besides success and error, this listener forwards intermediate server responses and
        // cancellation to the callback, each through runOnMainThread.
        InteractionManager.getInstance().activateOnline(user, activationCode, new CredentialsListener() {
            @Override
            public void onSuccess(@Nullable String tokenB) {
                byte[] encodedKey = user.getCombinedKeys();
                PcLogger.info(TAG, "Encrypted key value: " + (encodedKey == null ? "null" : "<hidden>"));
                // The server-returned tokenB, not the typed code, unlocks the combined keys. The
                // state becomes ACTIVATED only when this returns null.
                PcError activateError = user.activate(encodedKey, tokenB);
                if (activateError != null) {
                    PcLogger.error(TAG, "Activation code incorrect");
                    SdkManager.runOnMainThread(() -> notifyPcError(callback, activateError));
                    return;
                }

                user.setUserState(PCUser.UserState.ACTIVATED);
                PcLogger.info(TAG, "Successfully activated user");
                SdkManager.runOnMainThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull ApiError error) {
                SdkManager.runOnMainThread(() -> notifyApiError(callback, error));
            }

            @Override
            public void onResponse(ApiResponse response) {
                SdkManager.runOnMainThread(() -> notifyResponse(callback, response));
            }

            @Override
            public void onCancel() {
                SdkManager.runOnMainThread(callback::onCancelled);
            }
        });
    }

    /**
     * Returns 4 for a null or empty password without taking the lock. Otherwise it checks the
     * UTF-8 bytes through verifyPasswordBytes and, on success, caches them under the password
     * handle. The result is 0 or the PcError code.
     */
    @Deprecated
    public static int submitPassword(@NotNull PCUser user, @Nullable String password) {
        PcLogger.info(TAG, "   --- submitPassword");
        if (PcLogger.verbose) {
            PcLogger.debug(TAG, "   password: " + (password == null ? "null" : "<hidden>"));
        }
        if (password == null || password.length() == 0) {
            return 4;
        }
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);

        PcError error = verifyPasswordBytes(user, passwordBytes);
        if (error == null) {
            HandleHelper.storeData(user.getPasswordHandle(), passwordBytes);
        }
        return error == null ? 0 : error.getCode();
    }

    /**
     * A null password skips validation and reaches createUserRecord as null. A non-null password,
     * even an empty one, goes through the policy check and returns 17 if rejected. The password is
     * cached only when the record step succeeds and bytes exist.
     */
    @Deprecated
    public static int storePassword(@NotNull PCUser user, @Nullable String keyName, @Nullable String password) {
        PcLogger.info(TAG, "   --- store: keyName = " + keyName);
        if (PcLogger.verbose) {
            PcLogger.debug(TAG, "   password = " + (password == null ? "null" : "<hidden>"));
        }
        if (password != null && !PasswordValidator.isValidPassword(password, user.getPasswordPolicy())) {
            return 17;
        }
        byte[] passwordBytes = (password == null) ? null : password.getBytes(StandardCharsets.UTF_8);

        PcError error = createUserRecord(user, keyName, passwordBytes);
        if (error == null && passwordBytes != null) {
            HandleHelper.storeData(user.getPasswordHandle(), passwordBytes);
        }
        return error == null ? 0 : error.getCode();
    }

    /**
     * Frees the key handles of every stored user; the records themselves stay in storage.
     */
    public static void freeAllKeyHandles() {
        PcLogger.info(TAG, "   --- freeAllKeysHandles");
        for (PCUser user : getUsers()) {
            user.free();
        }
    }

    /**
     * Mutates the transaction's confirmation data, setting the user and timestamp. With no password
     * the user's own key signs it through generateHmac(1, …). Otherwise the code is derived from
     * the password.
     */
    public static HmacResult calculateConfirmationCode(PCUser user, PCTransaction transaction, long timestamp, byte[] password) {
        ConfirmationData confirmationData = transaction.getDataForConfirmation();
        confirmationData.setUser(user);
        confirmationData.setTimestamp(timestamp);
        if (password == null) {
            // Mode 1 of generateHmac is shared with calculateDeclineCode, while the
            // create*AuthCode methods use mode 2.
            return user.generateHmac(1, confirmationData);
        }
        return user.getCryptoHelper().calculateConfirmationCode(password, confirmationData);
    }

    /**
     * Follows the same flow as calculateConfirmationCode, except that the data comes from
     * createConfirmation(reason). With a password it uses the same
     * CryptoHelper.calculateConfirmationCode, so only the confirmation data tells the two codes
     * apart.
     */
    public static HmacResult calculateDeclineCode(PCUser user, PCTransaction transaction, String reason, long timestamp, byte[] password) {
        ConfirmationData confirmationData = transaction.createConfirmation(reason);
        confirmationData.setUser(user);
        confirmationData.setTimestamp(timestamp);
        if (password == null) {
            return user.generateHmac(1, confirmationData);
        }
        return user.getCryptoHelper().calculateConfirmationCode(password, confirmationData);
    }

    /**
     * The interval is divided by the auth code length using integer division, so 95 / 30 gives 3.
     * A length of 0 would throw ArithmeticException. The create*AuthCode methods use the same
     * division.
     */
    public static @NonNull HmacResult createDeviceAuthCode(@NotNull PCUser user, PushProvider pushProvider, String deviceId, long interval) {
        // Because of the integer division, intervals 90 through 119 with length 30 all give step
        // 3. Codes for them therefore match when the other inputs are equal.
        byte[] data = TlvEncoder.encodeDeviceDigest(user, pushProvider, deviceId, interval / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    /**
     * No interval or digest encoding is done: the caller's bytes are HMACed as they are, with mode
     * 2.
     */
    public static @NonNull HmacResult createRawAuthCode(@NotNull PCUser user, byte[] data) {
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    public static @NonNull HmacResult createTransactionListAuthCode(@NotNull PCUser user, String statuses, long interval) {
        // The statuses string is encoded together with the user and the time step, so a change to
        // either gives a different code.
        byte[] data = TlvEncoder.encodeStatusesDigest(user, statuses, interval / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    public static @NonNull HmacResult createFingerprintAuthCode(@NotNull PCUser user, long interval) {
        // The device fingerprint is recomputed on each call, so it follows the fingerprint version
        // stored at that moment. An empty fingerprint is encoded as it is.
        byte[] data = TlvEncoder.encodeSystemDigest(user, getDeviceFingerprint(), interval / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    public static @NonNull HmacResult createTransactionAuthCode(@NotNull PCUser user, String transactionId, long interval) {
        // This encoder, unlike the others, is not given the user; only the transaction id and the
        // time step go into the digest.
        byte[] data = TlvEncoder.encodeTransactionDigest(transactionId, interval / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    public static @NonNull HmacResult createPublicKeyAuthCode(@NotNull PCUser user, String publicKey, long interval) {
        // The public key string is encoded with the user and the time step before being signed
        // with mode 2.
        byte[] data = TlvEncoder.encodePublicKeyDigest(user, publicKey, interval / user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
        return user.generateHmac(2, new ByteArrayHolder(data));
    }

    /**
     * With no key digest it creates a new record. That needs non-empty key bytes (else 4), a
     * non-empty name (else 3) and a name not already stored (else 8); the keys are then
     * re-encrypted with the new bytes and stored. With a digest it updates the record: an optional
     * rename, an optional key change with a PasswordChanged event, then updateRecord. Storage
     * status 0 maps to null; any other status becomes PcError(status).
     */
    public static @Nullable PcError createUserRecord(@NotNull PCUser user, @Nullable String keyName, @Nullable byte[] keyValue) {
        PcError error = null;
        String keyDigest = user.getKeyDigest();
        if (keyDigest == null || keyDigest.isEmpty()) {
            PcLogger.info(TAG, "   - create new record");
            if (keyValue == null || keyValue.length == 0) {
                return new PcError(4);
            }
            if (keyName == null || keyName.length() == 0) {
                return new PcError(3);
            }
            if (StorageManager.getInstance().containsName(keyName)) {
                return new PcError(8);
            }
            PcLogger.info(TAG, "   Key to store has been checked successfully");
            // Re-encrypts the keys with the new bytes before storing, so a failure here leaves
            // nothing written to storage.
            error = user.changePassword(keyValue);
            if (error != null) {
                return error;
            }
            PcLogger.info(TAG, "   keys exported with a new password successfully");
            int res = StorageManager.getInstance().storeRecord(user, keyName);
            PcLogger.info(TAG, "   stored with result " + res);
            error = (res == 0) ? null : new PcError(res);
        } else {
            PcLogger.info(TAG, "   --- update");
            if (keyName != null && !keyName.isEmpty()) {
                // Renaming to the user's own name in a different case is allowed, because the
                // collision check is skipped when the names match ignoring case.
                if (!user.getName().equalsIgnoreCase(keyName) && StorageManager.getInstance().containsName(keyName)) {
                    return new PcError(8);
                }
                user.setName(keyName);
            }
            if (keyValue != null && keyValue.length > 0) {
                error = user.changePassword(keyValue);
                if (error != null) {
                    return error;
                }
                // The event is sent before the record update. Its outcome is only logged and never
                // changes the return value.
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.PasswordChanged), new EventListener() {
                    @Override
                    public void onSuccess() {
                        PcLogger.debug(TAG, "The event about password change is registered successfully");
                    }

                    @Override
                    public void onError(@Nullable PcError error, @Nullable PcNetError apiError) {
                        PcLogger.error(TAG, "Cannot register event about password change: " + ((error == null) ? "unknown reason" : error.getMessage()));
                    }
                });
            }
            int res = updateUser(user);
            PcLogger.info(TAG, "   updated with result: " + res);
            error = (res == 0) ? null : new PcError(res);
        }

        return error;
    }

    /**
     * Returns storage's status unchanged; createUserRecord treats 0 as success and wraps any other
     * value in a PcError.
     */
    public static int updateUser(PCUser user) {
        PcLogger.info(TAG, "   --- update");
        int status = StorageManager.getInstance().updateRecord(user);
        return status;
    }

    /**
     * Classifies input by its shape. Text in braces is storage if it contains the key-name column
     * name, else jsonV3; text in angle brackets is xml. Other text is qrValue when its first line
     * is exactly 3 characters. Null, empty or unmatched input gives null. For example, "abc\nrest"
     * is qrValue, while "abcd\nrest" gives null.
     */
    public static SourceType detectSourceType(String data) {
        PcLogger.debug(TAG, "source user data: " + (data == null ? "null" : data.length() + " chars"));
        SourceType sourceType = null;
        if (data != null && !data.isEmpty()) {
            if (data.startsWith("{") && data.endsWith("}")) {
                sourceType = data.contains(StorageManager.KeyColumn.KEY_NAME.getColumnName()) ? SourceType.storage : SourceType.jsonV3;
            } else if (data.startsWith("<") && data.endsWith(">")) {
                sourceType = SourceType.xml;
            } else {
                // The limit of 7 caps the split at seven pieces, and only the first is examined.
                // Splitting a non-empty string yields at least one piece, so the length check
                // always passes here.
                String[] dataArray = data.split("\n", 7);
                if (dataArray.length > 0 && dataArray[0].length() == 3) {
                    sourceType = SourceType.qrValue;
                }
            }
        }
        return sourceType;
    }

    /**
     * These notify, deliver and runSuccess helpers wrap a code or error object into the callback's
     * onError, and callers post them to the main thread. Identical bodies exist because each
     * callback type has its own onError signature.
     */
    public static void notifyError(ActivationCallback callback, int code) {
        callback.onError(new PcError(code));
    }

    /**
     * Code 37 is the same value that activateWithCode returns for users needing online
     * credentials.
     */
    public static void notifyCredentialsMissing(ActivationCallback callback) {
        callback.onError(new PcError(37));
    }

    /**
     * The offline registration failure uses PcNetError rather than PcError, so callers can tell
     * network failures apart from local ones.
     */
    public static void notifyOfflineError(RegisterCallback callback) {
        callback.onError(new PcNetError(1));
    }

    public static void notifyPasswordNotSet(ErrorCallback callback) {
        callback.onError(new PcError(13));
    }

    public static void notifyPasswordRejected(ErrorCallback callback) {
        callback.onError(new PcError(17));
    }

    public static void notifyPasswordError(ErrorCallback callback, int code) {
        callback.onError(new PcError(code));
    }

    public static void notifyPasswordCredentialsMissing(PasswordCallback callback) {
        callback.onError(new PcError(37));
    }

    public static void notifyPasswordCodeError(PasswordCallback callback, int code) {
        callback.onError(new PcError(code));
    }

    private static void notifyPcError(PasswordCallback callback, PcError error) {
        callback.onError(error);
    }

    private static void notifyApiError(PasswordCallback callback, @Nullable ApiError error) {
        callback.onError(error);
    }

    private static void notifyPcError(ActivationCallback callback, PcError error) {
        callback.onError(error);
    }

    private static void notifyApiError(ActivationCallback callback, @NonNull ApiError error) {
        callback.onError(error);
    }

    private static void notifyResponse(ActivationCallback callback, ApiResponse response) {
        callback.onResponse(response);
    }

    private static void deliverResult(ErrorCallback callback, PcError result) {
        callback.onError(result);
    }

    private static void deliverError(ErrorCallback callback, @Nullable ApiError apiError) {
        callback.onError(apiError);
    }

    private static void notifyFailure(ErrorCallback callback, @Nullable ApiError apiError) {
        callback.onError(apiError);
    }

    /**
     * Posts onSuccess through runOnMainThread itself. setNewPassword's local success path already
     * calls this helper from a runOnMainThread task, so that path passes through runOnMainThread
     * twice.
     */
    public static void runSuccess(ErrorCallback callback) {
        SdkManager.runOnMainThread(callback::onSuccess);
    }
}
