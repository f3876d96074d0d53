/*
 * Reports the app's label together with its version name, and whether the app runs in split-screen
 * or picture-in-picture mode. The mode checks only answer on API 24 and later. An Application
 * context is judged by DisplayUtils and an Activity by its own window state. Any other context
 * returns false.
 */
package ru.pelnera.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.pelnera.application.enums.EApplicationMode;
import ru.pelnera.display.DisplayUtils;

public class ApplicationUtils {

	public static String appVersionInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = context.getApplicationInfo();
			String applicationName = appInfo.loadLabel(packageManager).toString();
			// API 33 replaced the int-flags overload with PackageInfoFlags. Both branches request
			// no extra flags and build a string such as "MyApp, 1.2.0".
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				PackageManager.PackageInfoFlags pkgInfoFlags = PackageManager.PackageInfoFlags.of(0);
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), pkgInfoFlags);
				return applicationName + ", " + packageInfo.versionName;
			} else {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				return applicationName + ", " + packageInfo.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the app's own package is not found, so callers must handle null.
		return null;
	}

	public static boolean isInMultiWindowMode(Context context) {
		/* Предпосылка: сборка под АПИ 24 */
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (context instanceof Application) {
				return DisplayUtils.checkApplicationDisplayMode(context, EApplicationMode.SPLITVIEW);
			} else if (context instanceof Activity) {
				return ((Activity) context).isInMultiWindowMode();
			}
		}
		return false;
	}

	public static boolean isInPictureInPictureMode(Context context) {
		/* Предпосылка: сборка под АПИ 24 */
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (context instanceof Application) {
				return DisplayUtils.checkApplicationDisplayMode(context, EApplicationMode.PIP);
			} else if (context instanceof Activity) {
				// An Activity counts as being in picture-in-picture if either its own flag or the
				// application-level display check says so.
				return (((Activity) context).isInPictureInPictureMode() || DisplayUtils.checkApplicationDisplayMode(context, EApplicationMode.PIP));
			}
		}
		return false;
	}
}
