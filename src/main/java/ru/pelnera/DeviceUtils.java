/*
 * Gathers device facts from Android clocks, settings, Bluetooth and the kernel: uptime, boot
 * moment, a display model string, a user-visible device name, the boot count and the kernel boot
 * id. Each static method stands alone, with no shared state and no required call order. The
 * settings, Bluetooth and file reads turn the failures they catch into a null result instead of
 * throwing.
 */
package ru.pelnera;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import androidx.core.content.PermissionChecker;

class DeviceUtils {

    /**
     * Время, прошедшее с загрузки устройства, в секундах
     */
    public static long secondsSinceBoot() {
        // The division is integer division on milliseconds, so the fraction is dropped before
        // rounding: 5999 ms gives 5, not 6.
        return Math.round(SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * Момент загрузки устройства в секундах Unix-времени
     */
    public static Long bootEpochSeconds() {
        // Subtracting uptime from wall-clock time gives the boot instant, e.g. now 10,000,000 ms
        // minus uptime 4,000,000 ms gives 6,000 s. A change of the wall clock moves this result,
        // because uptime does not follow it.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    /**
     * Получение моделей устройств
     */
    public static String getDeviceModel() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The manufacturer is prefixed only when the model does not already start with it,
        // ignoring case: manufacturer "xyz" and model "Xyz phone" give "Xyz phone", while model
        // "P1" gives "Xyz P1".
        final String productModelName = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ?
                capitalize(model) : capitalize(manufacturer) + " " + model;
        return productModelName;
    }

    public static String capitalize(String s) {
        // Null and empty input both map to an empty string, so callers never get null back.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Получение имени устройства
     */
    public static String getDeviceName(Context context) {
        String deviceName = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The settings lookups run only up to API S, trying each key in turn until one gives a
            // non-null value.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                deviceName = Settings.System.getString(contentResolver, "bluetooth_name");
                if (deviceName == null) {
                    deviceName = Settings.Secure.getString(contentResolver, "bluetooth_name");
                    if (deviceName == null) {
                        deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME);
                        if (deviceName == null) {
                            deviceName = Settings.Secure.getString(contentResolver, "lock_screen_owner_info");
                        }
                    }
                }
            }
            // The Bluetooth adapter name is a fallback used only when no settings key gave a name.
            // Above API R the runtime BLUETOOTH_CONNECT permission is needed instead of BLUETOOTH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && deviceName == null) {
                String permission;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    permission = Manifest.permission.BLUETOOTH;
                } else {
                    permission = Manifest.permission.BLUETOOTH_CONNECT;
                }
                if (PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        deviceName = adapter.getName();
                    }
                }
            }
        } catch (Exception e) {
        }
        return deviceName;
    }

    /**
     * boot_count - число загрузок.
     * NULL если поле недоступно или разрешения не предоставлены
     */
    public static Integer readBootCount(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // getInt throws when the setting is absent, and that lands in the catch below as null.
            return Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * boot_id - уникальная строка из файла /proc/sys/kernel/random/boot_id.
     * NULL если поле недоступно или разрешения не предоставлены
     */
    public static String readBootId() {
        try {
            FileInputStream inputStream = new FileInputStream("/proc/sys/kernel/random/boot_id");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line is used, and trimming drops its trailing newline and spaces.
                String firstLine = reader.readLine();
                firstLine = firstLine.trim();
                return firstLine;
            } finally {
                // Closing the underlying stream in finally releases the file even when reading the
                // line throws.
                inputStream.close();
            }
        } catch (IOException e) {
            // Only IOException is mapped to null here.
            return null;
        }
    }

}
