/*
 * Persists PCUser records as JSON objects inside one JSON array string, kept in private
 * SharedPreferences under the key "PCSDKKeysListV5". toJson turns a user into its column-named
 * object for insertUser and updateUser. loadUsers and findUser turn stored entries back into users
 * through UserImportFromStorage. Entries are matched by comparing their KEY_ID string with a
 * user's keyDigest, and insertUser hands out that id as one more than the largest stored id.
 * saveUserWithKeyName is the entry point that fills in the name and algorithm before inserting.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All users live in one JSON array string under "DALREMEXKeysListV5". Every call rereads, edits and
 * rewrites the whole array. apply() updates memory at once, so the next read sees the change even
 * before it reaches disk.
 */
public class KeyStorage {

    /**
     * Opened once per instance with StorageManager.PREFS_NAME in MODE_PRIVATE, and every read and
     * write below goes through it; the field is public, so callers can reach the same file.
     */
    public final SharedPreferences preferences;

    public KeyStorage(Context context) {
        this.preferences = context.getSharedPreferences(StorageManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 on success and 6 when insertion fails. On success keyDigest holds the new id in
     * decimal.
     */
    public int saveUserWithKeyName(PCUser user, String keyName) {
        // Name and algorithm must be set before insertion because toJson copies them into the
        // stored object; they stay on the passed user even when insertion fails.
        user.name = keyName;
        user.encryptingAlgorithm = "AES_ECB_SHA256";
        PcLogger.info("PCSharedPCStorage", "KEY_NAME and encrypting algorithm have been prepared");
        long id = insertUser(user);
        PcLogger.info("PCSharedPCStorage", "Database have been updated");
        // insertUser has already written keyDigest, and this rewrites the same decimal value. A
        // result of -1 covers both a missing KHmac and any exception during the write.
        if (id != -1) {
            user.keyDigest = String.valueOf(id);
            return 0;
        } else {
            return 6;
        }
    }

    /**
     * A missing key reads as "[]" and gives an empty list. An exception stops the loop, so users
     * parsed before the failing entry are still returned, and entries the importer turns into null
     * are skipped.
     */
    public List<PCUser> loadUsers() {
        List<PCUser> result = new ArrayList<>();
        String json = preferences.getString("PCSDKKeysListV5", "[]");
        PcLogger.verboseLog("PCSharedPCStorage", "Json from storage: " + json.length() + " chars");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String stringFromJson = array.getJSONObject(i).toString();
                PcLogger.verboseLog("PCSharedPCStorage", "User will be imported from json of " + stringFromJson.length() + " chars");
                PCUser user = new UserImportFromStorage().parse(stringFromJson);
                PcLogger.verboseLog("PCSharedPCStorage", "Imported user: " + user);
                if (user != null) {
                    result.add(user);
                }
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to extract all users from storage", e);
        }
        return result;
    }

    /**
     * Column names do not always match the field they hold (DATE stores getCreatedAt()), so any
     * reader must use the same pairing. An exception is logged and rethrown, so no partly filled
     * object is stored.
     */
    public JSONObject toJson(PCUser user) {
        JSONObject json = new JSONObject();
        try {
            json.put(StorageManager.KeyColumn.KEY_ID.getColumnName(), user.getKeyDigest());
            json.put(StorageManager.KeyColumn.KEY_NAME.getColumnName(), user.getName());
            json.put(StorageManager.KeyColumn.SUGGESTED_USER_NAME.getColumnName(), user.getSuggestedUserName());
            json.put(StorageManager.KeyColumn.USER_ID.getColumnName(), user.getUserId());
            json.put(StorageManager.KeyColumn.KEY_ID_SYSTEM.getColumnName(), user.getAccountId());
            json.put(StorageManager.KeyColumn.KEY_NAME_SYSTEM.getColumnName(), user.getSystemName());
            json.put(StorageManager.KeyColumn.KEY_KEYS_FLAG.getColumnName(), user.flags);
            // Stored as 1 or 0 rather than a JSON boolean, so a reader must convert the number
            // back.
            json.put(StorageManager.KeyColumn.KEY_FINGERPRINT_SET.getColumnName(), user.fingerprintSet ? 1 : 0);
            json.put(StorageManager.KeyColumn.KEY_URL_IS.getColumnName(), user.getAlias());
            // Creation time is saved as a millisecond string. A null getCreatedAt() raises
            // NullPointerException here, which the catch below turns into IllegalStateException.
            json.put(StorageManager.KeyColumn.DATE.getColumnName(), String.valueOf(user.getCreatedAt().getTime()));
            json.put(StorageManager.KeyColumn.ENCRYPTING_ALGORITHM.getColumnName(), user.encryptingAlgorithm);
            json.put(StorageManager.KeyColumn.KEY_DEVICETOKEN.getColumnName(), user.getPushId());
            json.put(StorageManager.KeyColumn.KEY_UUID.getColumnName(), user.handleSeed);
            // toHex returns null for a null array, and org.json's put with a null value removes
            // the key, so absent byte fields leave no entry at all.
            json.put(StorageManager.KeyColumn.KEY_AUTH.getColumnName(), HexUtils.toHex(user.kAuth));
            json.put(StorageManager.KeyColumn.KEY_CHECKSUM_KEY_VALUE.getColumnName(), user.kHmacChecksum);
            json.put(StorageManager.KeyColumn.KEY_CHECKSUM_PRIVATE_KEY.getColumnName(), user.ecdsaChecksum);
            json.put(StorageManager.KeyColumn.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getColumnName(), user.autoSignChecksum);
            json.put(StorageManager.KeyColumn.ECDSA_KEY_PAIR_ALIAS.getColumnName(), user.keyAlias);
            json.put(StorageManager.KeyColumn.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getColumnName(), user.autoSignKeyAlias);
            // Below key version 6 the three private key columns hold hex blobs; from 6 on the same
            // columns hold the nested toJson() of the key data objects, so a reader has to branch
            // on KEY_VERSION.
            if (user.keyVersion < 6) {
                json.put(StorageManager.KeyColumn.KEY_HMAC.getColumnName(), HexUtils.toHex(user.kHmacBlob));
                json.put(StorageManager.KeyColumn.PRIVATE_KEY.getColumnName(), HexUtils.toHex(user.ecdsaKeyBlob));
                json.put(StorageManager.KeyColumn.PRIVATE_AUTOSIGN_KEY.getColumnName(), HexUtils.toHex(user.autoSignKeyBlob));
            } else {
                json.put(StorageManager.KeyColumn.KEY_HMAC.getColumnName(), user.authKeyData.toJson());
                json.put(StorageManager.KeyColumn.PRIVATE_KEY.getColumnName(), user.signKeyData.toJson());
                json.put(StorageManager.KeyColumn.PRIVATE_AUTOSIGN_KEY.getColumnName(), user.autoSignKeyData.toJson());
            }
            json.put(StorageManager.KeyColumn.PUBLIC_KEY.getColumnName(), HexUtils.toHex(user.publicKey));
            json.put(StorageManager.KeyColumn.PUBLIC_AUTOSIGN_KEY.getColumnName(), HexUtils.toHex(user.autoSignPublicKey));
            // A missing label gets a random UUID written back onto the passed user, so later saves
            // of the same object keep the same external alias.
            if (user.label == null) {
                user.label = UUID.randomUUID().toString();
            }
            json.put(StorageManager.KeyColumn.KEY_EXTERNAL_ALIAS.getColumnName(), user.label);
            json.put(StorageManager.KeyColumn.KEY_VERSION.getColumnName(), user.keyVersion);
            json.put(StorageManager.KeyColumn.KEY_INDEX.getColumnName(), user.keyIndex);
            json.put(StorageManager.KeyColumn.API_VERSION.getColumnName(), user.apiVersion);
            json.put(StorageManager.KeyColumn.WAS_AUTH_ENCRYPTED.getColumnName(), user.keyChanged);
            // A null policy is stored as an empty string instead of being left out.
            json.put(StorageManager.KeyColumn.KEY_GIB.getColumnName(), user.policy == null ? "" : user.policy.toJson());
            // These two columns hold getCodeLength results for auth and sign codes, and a reader
            // must take them back as code lengths.
            json.put(StorageManager.KeyColumn.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getColumnName(), user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_AUTH));
            json.put(StorageManager.KeyColumn.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getColumnName(), user.getCodeLength(PCUser.CodeType.PC_CODE_TYPE_SIGN));
            // The methods column is written only when at least one method exists; a null or empty
            // array leaves the column out entirely.
            if (user.getAuthMethods() != null && user.getAuthMethods().length != 0) {
                JSONArray array = new JSONArray();
                for (PCUser.AuthMethod method : user.getAuthMethods()) {
                    array.put(method.getValue());
                }
                json.put(StorageManager.KeyColumn.EXT_AUTH_AVAILABLE_METHODS.getColumnName(), array);
            }
            if (user.tokenB != null) {
                json.put(StorageManager.KeyColumn.KEY_CREDENTIALS_SALT.getColumnName(), user.tokenB);
            }
            json.put(StorageManager.KeyColumn.IS_DELAYED.getColumnName(), user.delayed);
            json.put(StorageManager.KeyColumn.TYPE.getColumnName(), user.userType);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while constructing JSON for PCUser", e);
            // Rethrown as IllegalStateException. insertUser and updateUser catch it and return -1
            // without writing, because their putString call comes after toJson.
            throw new IllegalStateException(e);
        }

        return json;
    }

    /**
     * Removes the user with the given storage id from shared preferences
     *
     * @return true if user was deleted
     */
    public boolean deleteUser(String keyDigest) {
        // Only the first entry whose KEY_ID string equals keyDigest is removed, and ids compare as
        // text, so "01" does not match "1". An entry without KEY_ID makes getString throw, which
        // ends in false.
        try {
            String json = preferences.getString("PCSDKKeysListV5", "[]");
            JSONArray array = new JSONArray(json);
            int index = -1;
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString(StorageManager.KeyColumn.KEY_ID.getColumnName()).equals(keyDigest)) {
                    index = i;
                    break;
                }
            }
            if(index >=0) {
                array.remove(index);
                preferences.edit().putString("PCSDKKeysListV5", array.toString()).apply();
                return true;
            }
            PcLogger.warn("PCSharedPCStorage", "User with storage id " + keyDigest + " was not found");
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to delete user from storage", e);
        }
        return false;
    }

    /**
     * Adds new user
     *
     * @param user new user instance to be added
     * @return -1 if an error occurred, id in storage in case of success
     */
    public long insertUser(PCUser user) {
        // A user without KHmac is refused before the array is read, so nothing is written and the
        // caller sees -1.
        if (user.getKHmac() == null) {
            PcLogger.error("PCSharedPCStorage", "HMAC was not encrypted, cannot save key");
            return -1;
        }
        // Starting at 0 makes the first id 1. Example: stored ids "1", "4" and "2" give a maximum
        // of 4, so the new id is 5. parseIntDigits drops non-digits, and an id it cannot parse
        // gives -1, which never raises the maximum. Deleting the highest id lets the next insert
        // reuse it.
        int id = 0;
        try {
            String json = preferences.getString("PCSDKKeysListV5", "[]");
            PcLogger.verboseLog("PCSharedPCStorage", "Json from storage: " + json.length() + " chars");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                int currentId = NetworkUtils.parseIntDigits(array.getJSONObject(i).getString(StorageManager.KeyColumn.KEY_ID.getColumnName()));
                if (currentId > id) {
                    id = currentId;
                }
            }
            id++;
            // keyDigest is set before toJson so that the KEY_ID column of the new entry carries
            // the new id.
            user.keyDigest = String.valueOf(id);
            array.put(toJson(user));
            preferences.edit().putString("PCSDKKeysListV5", array.toString()).apply();
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to insert user ro storage", e);
            // If toJson threw, the user's keyDigest already holds the new id even though nothing
            // was stored.
            id = -1;
        }
        return id;
    }

    /**
     * Returns user with selected storage name
     *
     * @param keyDigest user storage id
     * @return found user or null
     */
    public PCUser findUser(String keyDigest) {
        // Returns the first entry whose KEY_ID equals keyDigest, parsed by UserImportFromStorage.
        // The result is null when no entry matches, when an exception occurs, or when the importer
        // itself returns null.
        try {
            String json = preferences.getString("PCSDKKeysListV5", "[]");
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if (jsonObject.getString(StorageManager.KeyColumn.KEY_ID.getColumnName()).equals(keyDigest)) {
                    return new UserImportFromStorage().parse(jsonObject.toString());
                }
            }
            PcLogger.error("PCSharedPCStorage", "Cannot find user with storage id " + keyDigest);
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while trying to read user from storage", e);
        }
        return null;
    }

    /**
     * Find user with storage name = user.keyDigest and replaces it with passed user instance
     *
     * @param user new user data
     * @return 0 in case of success, -1 in case of error
     */
    public int updateUser(PCUser user) {
        PcLogger.debug("PCSharedPCStorage", "trying to update user");
        // Users without KHmac are refused just as in insertUser, but without logging.
        if (user.getKHmac() == null) {
            return -1;
        }
        try {
            String json = preferences.getString("PCSDKKeysListV5", "[]");
            PcLogger.verboseLog("PCSharedPCStorage", "Json from storage: " + json.length() + " chars");
            JSONArray array = new JSONArray(json);
            int index = -1;
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString(StorageManager.KeyColumn.KEY_ID.getColumnName()).equals(user.keyDigest)) {
                    index = i;
                    break;
                }
            }
            // put(index, ...) replaces the entry in place, keeping its position and id; a
            // keyDigest that matches no entry changes nothing and gives -1.
            if (index >= 0) {
                array.put(index, toJson(user));
                preferences.edit().putString("PCSDKKeysListV5", array.toString()).apply();
                return 0;
            } else {
                PcLogger.error("PCSharedPCStorage", "Cannot find user to be updated in storage");
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCSharedPCStorage", "Caught exception while updating user", e);
        }
        return -1;
    }
}
