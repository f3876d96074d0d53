/*
 * Keeps user key records in a KeyStorage database and a few device-wide settings in private
 * SharedPreferences whose file name depends on NetworkUtils.isLegacyDevice. Constructing it
 * registers the instance for getInstance and runs init, which handles first-launch cleanup, sets a
 * default fingerprint version and only then opens the record database that every record method
 * uses. Deleting a record also clears the active session when it belongs to that user and sends a
 * key-deleted event through InteractionManager without waiting for the answer. storeRecord and
 * updateRecord report their outcome as int codes.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import app.errors.PcNetError;
import app.errors.EventListener;
import app.errors.PcError;

import java.util.List;

public class StorageManager {
    /**
     * Both names are fixed once, when the class loads, so legacy and newer devices read different
     * preference files and first-launch keys.
     */
    public static final String FIRST_LAUNCH_KEY = NetworkUtils.isLegacyDevice() ? "PayControlFirstLaunch" : "DALREMEXFirstLaunch";
    public static final String PREFS_NAME = NetworkUtils.isLegacyDevice() ? "com.safetech.paycontrol.sdk" : "tech.paycon.sdk.v5";
    /**
     * Holds the most recently constructed instance: null until the first constructor call, and
     * replaced by each later one.
     */
    public static StorageManager onlyInstance;
    public final Context context;

    public KeyStorage recordDatabase;

    /**
     * The cap checked by storeRecord; because the field is static and mutable, changing it affects
     * every instance.
     */
    public static int MAX_RECORDS = 64;

    public StorageManager(Context context) {
        // Assigned before init runs, so getInstance already returns this object while init is
        // still in progress.
        onlyInstance = this;
        this.context = context;

        init();
    }

    public static StorageManager getInstance() {
        return onlyInstance;
    }

    /**
     * Counts records by loading them all, then returns 10 without saving once 64 or more exist;
     * below the cap it returns whatever saveUserWithKeyName reports. With 63 stored, the save goes
     * ahead, and after that each further store gets 10.
     */
    public int storeRecord(PCUser userData, String keyName) {

        PcLogger.info("PCStorageManager", "   --- storeRecord");

        if (getRecords().size() < MAX_RECORDS) {
            return recordDatabase.saveUserWithKeyName(userData, keyName);

        } else {
            return 10;
        }
    }

    /**
     * Only fingerprint version 2 exposes the stored random value; version 0, 3 or any other gives
     * the empty string.
     */
    public String getFingerprintRandomOrEmpty() {
        if (getFingerprintVersion() == 2) {
            return getFingerprintRandom();
        } else {
            return "";
        }
    }

    public void setFingerprintVersion(int version) {

        SharedPreferences.Editor edit = getPrefsEditor();
        edit.putInt("fingerprint_version", version);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // getPrefs sees the new value immediately.
        edit.apply();

    }

    public void setFirstLaunch(boolean isFirstLaunch) {

        SharedPreferences.Editor edit = getPrefsEditor();
        edit.putBoolean(FIRST_LAUNCH_KEY, isFirstLaunch);
        edit.apply();

    }

    /**
     * Returns false for a null or empty digest, an unknown digest or a failed database delete, and
     * true once the delete succeeds, without waiting for the event sent below.
     */
    public boolean deleteRecord(String keyDigest) {

        PcLogger.info("PCStorageManager", "   --- deleteRecord");

        if (keyDigest != null && !keyDigest.isEmpty()) {
            PCUser user = readRecord(keyDigest);
            if (user != null && recordDatabase.deleteUser(user.keyDigest)) {
                ActiveSession activeSession = ActiveSession.getInstance();
                // User ids are compared ignoring case, and the session is cleared only when its
                // active user is the one being deleted.
                if (activeSession.getActiveUserId() != null &&
                        activeSession.getActiveUserId().equalsIgnoreCase(user.getUserId())) {
                    activeSession.clear();
                }
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.KeyDeleted, user.getPushId()), new EventListener() {
                    @Override
                    public void onSuccess() {
                        PcLogger.debug("PCStorageManager", "The event about key deletion is registered successfully");
                    }

                    @Override
                    public void onError(PcError error, PcNetError apiError) {
                        // Logs the local error when one is present and the server error otherwise.
                        PcLogger.warn("PCStorageManager", "Could not send event about the user deletion " + user.userId + ": " + (error == null ? apiError : error).getMessage());
                    }
                });
                return true;

            }
        }

        return false;
    }

    /**
     * A record without a digest counts as absent without querying the database.
     */
    public final boolean hasRecord(PCUser userData) {
        String digest = userData.keyDigest;

        return digest != null && recordDatabase.findUser(digest) != null;

    }

    /**
     * Returns 0 only when the user exists and updateUser does not report -1; a null digest, a
     * missing record or a failed update all give 11.
     */
    public int updateRecord(PCUser userData) {

        PcLogger.info("PCStorageManager", "   --- updateRecord");

        String digest = userData.getKeyDigest();

        if (digest == null) {
            PcLogger.info("PCStorageManager", "Storage ID is null, nothing to update");
            return 11;
        }

        if (hasRecord(userData)) {
            return (recordDatabase.updateUser(userData) != -1) ? 0 : 11;
        } else {
            PcLogger.error("PCStorageManager", "Storage with id " + userData.getKeyDigest() + " was not found");
        }
        return 11;

    }

    public SharedPreferences.Editor getPrefsEditor() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    public boolean containsName(String name) {

        List<PCUser> users = recordDatabase.loadUsers();

        for (PCUser user : users) {
            // A null name never matches, so the result is false. A stored user whose getName is
            // null throws here.
            if (user.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    public String getFingerprintRandom() {
        SharedPreferences prefs = getPrefs();
        return prefs.getString("fingerprint_random", "");
    }

    public PCUser readRecord(String digest) {

        PcLogger.info("PCStorageManager", "   --- readRecord");

        return recordDatabase.findUser(digest);

    }


    public int getFingerprintVersion() {
        return getPrefs().getInt("fingerprint_version", 0);
    }


    public void setAutoSign(String data) {
        SharedPreferences.Editor edit = getPrefsEditor();
        // A null value is stored as the empty JSON object text {}, so this setter never writes
        // null.
        edit.putString("auto_sign", (data == null ? "{}" : data));
        edit.apply();
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * recordDatabase is assigned only at the end, so no record method works until init returns.
     */
    public void init() {

        if (isFirstLaunch()) {

            // The key is deleted before the flag is cleared, so a run interrupted between the two
            // steps repeats the deletion on the next launch.
            CryptoStoreProvider.deleteKey(context);
            setFirstLaunch(false);
        }

        // Preferences with no random value and version 0 are set to version 3; a stored random
        // value or any nonzero version leaves the setting alone.
        if (this.getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0) {
            setFingerprintVersion(3);
        }
        recordDatabase = new KeyStorage(context);
    }

    public boolean isFirstLaunch() {
        SharedPreferences prefs = getPrefs();
        // Defaults to true when the key was never written, which is what makes the first init
        // treat the launch as the first one.
        return prefs.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    public List<PCUser> getRecords() {
        return recordDatabase.loadUsers();
    }

    /**
     * Maps each constant to the string returned by getColumnName; KEYS_TABLE_NAME holds a table
     * name rather than a column name.
     */
    public enum KeyColumn {
        KEYS_TABLE_NAME("keys"),
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_AUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),
        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        KEY_VERSION("key_version"),
        KEY_INDEX("key_index"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        ECDSA_KEY_PAIR_ALIAS("ecdsa_key_pair_alias"),
        ECDSA_AUTOSIGN_KEY_PAIR_ALIAS("ecdsa_autosign_key_pair_alias"),
        KEY_EXTERNAL_ALIAS("key_external_alias"),
        KEY_GIB("key_gib"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval"),
        KEY_CREDENTIALS_SALT("key_credentials_salt"),
        IS_DELAYED("is_delayed"),
        TYPE("type");

        private final String columnName;

        KeyColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }
}
