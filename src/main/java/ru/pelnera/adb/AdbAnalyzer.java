/*
 * Both checks read a global setting with a default of 0, so a missing setting counts as off and
 * only the value 1 counts as on.
 */
package ru.pelnera.adb;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads whether Android debugging is switched on, over USB and over Wi-Fi (the latter from API 30).
 */
public class AdbAnalyzer {

    public static boolean isUsbEnable(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    public static boolean isWifiEnable(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
    }
}
