/*
 * Scans every display known to the system and reports true as soon as one qualifying display is in
 * presentation mode or has "virtual" or "teamviewer" in its string form. A display qualifies if it
 * is not owned by a whitelisted package and is larger than 240 pixels on both sides.
 */
package ru.pelnera;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.HashSet;
import java.util.Set;

import ru.pelnera.display.DisplayUtils;

/**
 * Методы для определения удаленного управления устройством
 */
public class RemoteControlDetection {
    /**
     * Displays with a width or height at or below this value are skipped; a 1080x240 display is
     * skipped because its height equals 240.
     */
    private static final int MIN_SCREEN_SIZE = 240;
    private static final String VIRTUAL = "virtual";
    private static final String TEAMVIEWER = "teamviewer";
    private static final Set<String> WHITE_LIST_PACKAGES = new HashSet<>();

    static {
        WHITE_LIST_PACKAGES.add("com.tap_to_translate.snap_translate");
    }

    /**
     * Функция определения удаленного управления устройством
     *
     * @param context Контекст приложения
     * @return Результат определения наличия удаленного управления устройством, True - при обнаружении дисплея в режиме презентации или виртуального дисплея.
     */
    public static boolean rdpDetection(Context context) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (final Display display : manager.getDisplays()) {
            String packageName;
            // From Android R the owner package is read by reflection through getOwnerPackageName.
            // A null result becomes the string "null", which matches no whitelist entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageName = String.valueOf(Utils.invokeMethodFor(display, "getOwnerPackageName"));
            } else {
                packageName = DisplayUtils.findOwnerPackageName(display);
            }

            if (WHITE_LIST_PACKAGES.contains(packageName)) {
                continue;
            }
            // One DisplayMetrics instance is reused and refilled for each display in turn.
            display.getMetrics(displayMetrics);
            if (displayMetrics.widthPixels <= MIN_SCREEN_SIZE || displayMetrics.heightPixels <= MIN_SCREEN_SIZE) {
                continue;
            }
            if (DisplayUtils.isPresentation(display)) {
                return true;
            }

            // The match on the display's toString text is case-sensitive, so "Virtual" alone would
            // not count.
            String description = String.valueOf(display);
            if (description.contains(VIRTUAL) || description.contains(TEAMVIEWER)) {
                return true;
            }
        }
        return false;
    }
}
