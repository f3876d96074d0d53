/*
 * Keeps two identifiers in one private SharedPreferences file: an application key of 32 upper-case
 * hex characters made from 16 random bytes, and a hardware id made from a random UUID. Each public
 * getter reads the stored value and generates and saves a new one only when that value is null or
 * empty, so later calls return the same value. Both getters are synchronized on the class, so two
 * first calls cannot each generate and store a different value.
 */
package ru.pelnera;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

class SdkPreferences {
    private static final String TAG = "SdkPreferences";
    private static final String SDK_PREFS = "modilesdk_prefs";

    private static final int DEVICE_BINDING_DATA_LENGTH = 16;

    private static final String KEY_APPLICATION_KEY = "ru.pelnera.app_key";
    private static final String KEY_HARDWARE_ID = "ru.pelnera.hardware_id";

    /**
     * Returned when preferences are unavailable or random bytes cannot be produced. Because it is
     * non-empty, the getters never replace it once it is stored or read.
     */
    private static final String INVALID_STR = "INVALID";

    public SdkPreferences() {
    }

    public static synchronized String getApplicationKey(Context applicationContext) {
        if (applicationContext != null) {
            String result = getStoredApplicationKey(applicationContext);

            if (TextUtils.isEmpty(result)) {
                result = generateApplicationKey(applicationContext);

                storeApplicationKey(applicationContext, result);
            }
            return result;
        }

        // A null context gives null rather than a key.
        return null;
    }

    public static synchronized String getHardwareId(Context applicationContext) {
        if (applicationContext != null) {
            String result = getStoredHardwareId(applicationContext);

            if (TextUtils.isEmpty(result)) {
                result = generateHardwareId();

                storeHardwareID(applicationContext, result);
            }
            return result;
        }

        return null;
    }

    private static String getStoredApplicationKey(Context applicationContext) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);

        if (prefs == null) {
            return INVALID_STR;
        }

        String result = prefs.getString(KEY_APPLICATION_KEY, null);

        return result;
    }

    private static void storeApplicationKey(Context applicationContext, String value) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so an immediate re-read sees it.
        prefs.edit().putString(KEY_APPLICATION_KEY, value).apply();
    }

    private static String getStoredHardwareId(Context applicationContext) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);

        if (prefs == null) {
            return INVALID_STR;
        }

        String result = prefs.getString(KEY_HARDWARE_ID, null);

        return result;
    }

    private static void storeHardwareID(Context applicationContext, String value) {

        SharedPreferences prefs = applicationContext.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        prefs.edit().putString(KEY_HARDWARE_ID, value).apply();
    }

    private static String generateApplicationKey(Context applicationContext) {
        byte[] randomBytes = new byte[DEVICE_BINDING_DATA_LENGTH];

        boolean result = Utils.getSecureRandomBytes(randomBytes);

        if (result == false) {
            return INVALID_STR;
        }

        String randomHex = Utils.byteArrayToHexString(randomBytes);

        return randomHex;
    }

    private static String generateHardwareId() {
        // UUID.randomUUID gives a version-4 id in the 36-character form with hyphens.
        UUID uuid = UUID.randomUUID();

        String randomId = uuid.toString();

        return randomId;
    }
}
