/*
 * Reports how recently certain remote-access, screen-sharing and chat apps were first installed,
 * as whole hours per output key. A fixed table, built once when the class loads, maps each output
 * key to one or more package names. collect walks that table and, for each key, asks
 * bySuspiciousApplicationPackages for the smallest install age among the listed packages. It then
 * stores that number in the caller's map. MobileSDK also calls bySuspiciousApplicationPackages
 * directly with a caller-supplied list.
 */
package ru.pelnera;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HoursSinceInstall {

    /**
     * Shared, read-only after class initialization; HashMap order is unspecified, but each key is
     * written exactly once by collect, so the order does not change the result.
     */
    private final static HashMap<String, List<String>> mParams = params();

    /**
     * Returns the most recent install age in hours among the listed packages, or -1 when the list
     * is empty or none of them is installed; for example, packages installed 30 and 5 hours ago
     * give 5.
     */
    public static int bySuspiciousApplicationPackages(Context context, List<String> packages) {
        int minHours = -1;
        for (String packageName : packages) {
            try {
                int hours = PackageUtils.hoursSinceInstallPackage(context, packageName);
                // -1 is the "nothing found yet" marker, so the first installed package always sets
                // minHours, and a package installed less than an hour ago (0 hours) can still win.
                if (minHours == -1 || hours < minHours) {
                    minHours = hours;
                }
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }
        return minHours;
    }

    /**
     * Puts one Integer per table key into deviceInfo, replacing any value already stored under
     * that key.
     */
    public static void collect(Context context, Map<String, Object> deviceInfo) {
        for (Map.Entry<String, List<String>> param : mParams.entrySet()) {
            int hoursSinceInstall = bySuspiciousApplicationPackages(context, param.getValue());
            deviceInfo.put(param.getKey(), hoursSinceInstall);
        }
    }

    private static HashMap<String, List<String>> params() {
        HashMap<String, List<String>> result = new HashMap<>();
        result.put("HoursSinceQSInstall", Arrays.asList("com.teamviewer.quicksupport.market"));
        result.put("HoursSinceTVHInstall", Arrays.asList("com.teamviewer.host.market"));
        result.put("HoursSinceAnyDeskInstall", Arrays.asList("com.anydesk.anydeskandroid"));
        result.put("HoursSinceZoomInstall", Arrays.asList("us.zoom.videomeetings"));
        result.put("HoursSinceDiscordInstall", Arrays.asList("com.discord"));
        result.put("HoursSinceAwerayRemoteInstall", Arrays.asList("com.awesun.control"));
        result.put("HoursSinceAweSunClientInstall", Arrays.asList("com.awesun.control.service"));
        result.put("HoursSinceAirdroidInstall", Arrays.asList("com.sand.airdroid"));
        result.put("HoursSinceAircastInstall", Arrays.asList("com.sand.aircast"));
        result.put("HoursSinceAirdroidRemoteSupportInstall", Arrays.asList("com.sand.airsos"));
        result.put("HoursSinceAirmirrorInstall", Arrays.asList("com.sand.airmirror"));
        result.put("HoursSinceRustDeskInstall", Arrays.asList("com.carriez.flutter_hbb"));
        result.put("HoursSinceHopToDeskInstall", Arrays.asList("com.hoptodesk.app"));
        // Two package names share one key, so the key gets the more recent install of either, or
        // -1 if neither is present.
        result.put("HoursSinceRuDesktopInstall", Arrays.asList("ru.desktop.flutter_hbb.full", "ru.desktop.flutter_hbb"));
        return result;
    }
}
