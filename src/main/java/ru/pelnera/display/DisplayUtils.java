/*
 * Reports display facts: whether the app window is in picture-in-picture or split view, a map of a
 * display's attributes, its owner package, and whether it is a presentation display. Attributes
 * the API does not expose are read by reflection from API 30 and otherwise cut out of
 * Display.toString() by the private find helpers. Each helper looks for a ", key " marker and
 * reads up to the next comma or closing parenthesis.
 */
package ru.pelnera.display;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.HashMap;
import java.util.Map;

import ru.pelnera.Utils;
import ru.pelnera.application.enums.EApplicationMode;
import ru.pelnera.display.enums.EDisplayInfoOwner;
import ru.pelnera.display.enums.EDisplayType;

public class DisplayUtils {
    /**
     * Compares the current window size with the maximum window size, both reduced by the same
     * navigation bar and cutout insets, so system bars do not make a full-screen window look
     * smaller. Below API 30, and for any mode other than PIP or SPLITVIEW, the result is always
     * false.
     */
    public static boolean checkApplicationDisplayMode(Context context, EApplicationMode mode) {
        boolean result = false;
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (currentApiVersion >= Build.VERSION_CODES.R) {

            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final WindowMetrics fullMetrics = wm.getMaximumWindowMetrics();
            final WindowMetrics metrics = wm.getCurrentWindowMetrics();

            final Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            final int insetsWidth = insets.right + insets.left;
            final int insetsHeight = insets.top + insets.bottom;


            final Rect fullBounds = fullMetrics.getBounds();
            final int fullBoundsWidth = fullBounds.width() - insetsWidth;
            final int fullBoundsHeight = fullBounds.height() - insetsHeight;


            final Rect currentBounds = metrics.getBounds();
            final int w = currentBounds.width() - insetsWidth;
            final int h = currentBounds.height() - insetsHeight;


            // Example: with full bounds 1080x2400, a current size of 540x960 after insets is PIP.
            // A current size of 1080x1100 keeps the full width with less height, so it is
            // SPLITVIEW and not PIP, because PIP needs both sides to be smaller.
            if (EApplicationMode.PIP.equals(mode)) {
                result = w < fullBoundsWidth && h < fullBoundsHeight;
            } else if (EApplicationMode.SPLITVIEW.equals(mode)) {
                result = w == fullBoundsWidth && h < fullBoundsHeight;
            }
        }

        return result;
    }

    /**
     * Id, flags, name and real size are always put; state is put only from API 20, and the other
     * keys only when a value was found, so callers must handle absent keys.
     */
    public static Map<String, Object> displayData(Display display) {
        Map<String, Object> result = new HashMap<>();
        Point sizeLogical = new Point();
        result.put(DisplayParamsConst.DISPLAY_ID, display.getDisplayId());
        result.put(DisplayParamsConst.FLAGS, display.getFlags());
        result.put(DisplayParamsConst.NAME, display.getName());
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
            result.put(DisplayParamsConst.STATE, display.getState());
        }
        display.getRealSize(sizeLogical);

        result.put(DisplayParamsConst.LOGICAL_WIDTH, sizeLogical.x);
        result.put(DisplayParamsConst.LOGICAL_HEIGHT, sizeLogical.y);

        String deprecatedPartDisplayParams = display.toString();
        Integer layerStack = null;
        String owner = null;
        String type = null;
        String uniqueId = null;
        // From API 30, owner and type come from hidden Display methods by reflection, and
        // layerStack and uniqueId are never filled. Below that, all four are parsed from the
        // description text.
        if (currentApiVersion >= Build.VERSION_CODES.R) {
            owner = (String) Utils.invokeMethodFor(display, "getOwnerPackageName");
            Object objectOfType = Utils.invokeMethodFor(display, "getType");
            // A null reflection result counts as type 0, which maps to "UNKNOWN".
            type = EDisplayType.typeToString(objectOfType == null ? 0 : (Integer) objectOfType);
        } else {
            layerStack = findInteger(deprecatedPartDisplayParams, ", " + DisplayParamsConst.LAYER_STACK + " ");
            owner = findOwner(deprecatedPartDisplayParams);
            type = findString(deprecatedPartDisplayParams, ", " + DisplayParamsConst.TYPE + " ");

            uniqueId = findString(deprecatedPartDisplayParams, ", " + DisplayParamsConst.UNIQUE_ID + " ");
        }

        if (uniqueId != null) {
            result.put(DisplayParamsConst.UNIQUE_ID, uniqueId);
        }
        if (layerStack != null) {
            result.put(DisplayParamsConst.LAYER_STACK, layerStack);
        }
        if (owner != null) {
            result.put(DisplayParamsConst.OWNER, owner);
        }
        if (type != null) {
            result.put(DisplayParamsConst.TYPE, type);
        }
        return result;
    }

    /**
     * Returns the trimmed integer between the end of key and the next comma; for example, ",
     * layerStack " in "..., layerStack 0, ..." gives 0. Returns null when the key is absent, when
     * no comma follows it (so a last field is never read), or when the text is not a number.
     */
    private static Integer findInteger(String description, String key) {
        Integer result = null;
        int startIndex = description.indexOf(key);
        if (startIndex != -1) {
            startIndex += key.length();
            int endIndex = description.indexOf(",", startIndex);
            if (endIndex != -1) {
                try {
                    result = Integer.parseInt(description.substring(startIndex, endIndex).trim());
                } catch (Exception e) {
                    // a value that is not a number is left out
                }
            }
        }
        return result;
    }

    private static String findOwner(String description) {
        // With no info type, the whole "owner ... )" fragment is returned rather than just the
        // package.
        return findOwner(description, null);
    }

    // Reads the "owner <package> (uid <uid>)" part of the display description
    private static String findOwner(String description, EDisplayInfoOwner displayInfoType) {
        String result = null;
        int start = 0;
        String key = ", " + DisplayParamsConst.OWNER + " ";
        int startIndex = description.indexOf(key, start);
        if (startIndex != -1) {
            int endIndex = description.indexOf(")", startIndex);

            if (endIndex != -1) {
                // Adding 2 skips the leading ", " and endIndex + 1 keeps the ")". For ", owner
                // com.app (uid 10123)" this yields "owner com.app (uid 10123)", which splits into
                // owner, com.app, (uid and 10123).
                result = description.substring(startIndex + 2, endIndex + 1);
                if (displayInfoType != null) {
                    String[] parts = result.split(" ");
                    if (parts.length > 1) {
                        switch (displayInfoType) {
                            case UID:
                                // Cuts after "(uid " and drops the final ")", so the example gives
                                // "10123"; PACKAGE_NAME instead takes the second word, "com.app".
                                start = result.indexOf("(uid");
                                if (start != -1)
                                    result = result.substring(start + "(uid ".length(), result.length() - 1);
                                else
                                    result = null;
                                break;
                            case PACKAGE_NAME:
                                result = parts[1];
                                break;
                            default:
                                result = null;
                        }
                    } else {
                        // A fragment with no space has no package or uid to return, so the result
                        // is null.
                        result = null;
                    }
                }
            }
        }

        return result;
    }

    public static String findOwnerPackageName(Display display) {
        // Parses the text description on every API level, unlike displayData, which uses
        // reflection from API 30.
        return findOwner(display.toString(), EDisplayInfoOwner.PACKAGE_NAME);
    }

    /**
     * Same search as findInteger but keeps the trimmed text, which may be empty when the key is
     * directly followed by a comma.
     */
    private static String findString(String description, String key) {
        String result = null;
        int startIndex = description.indexOf(key);
        if (startIndex != -1) {
            startIndex += key.length();
            int endIndex = description.indexOf(",", startIndex);
            if (endIndex != -1) {
                result = description.substring(startIndex, endIndex).trim();
            }
        }
        return result;
    }

    /**
     * True only from API 19 when the FLAG_PRESENTATION bit is set; other flag bits do not affect
     * the result.
     */
    public static boolean isPresentation(Display display) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (display.getFlags() & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION;
    }
}
