/*
 * Builds a list describing every installed accessibility service as a string-keyed map of its id,
 * label, enabled state and gesture capability, and reports whether accessibility is switched on.
 * installedServices gets the enabled state by parsing the secure setting of colon-separated
 * component names into a set. It then matches each installed service against that set.
 */
package ru.pelnera.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessibilityServices {
	public static List<Map<String, Object>> installedServices(Context context) {
		List<Map<String, Object>> accessibilityServices = new ArrayList<Map<String, Object>>();
		AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> services = accessibilityManager.getInstalledAccessibilityServiceList();
		Set<ComponentName> enabledServices = new HashSet<ComponentName>();
		// When the setting is absent it comes back null, so the set stays empty and every service
		// is reported as disabled.
		String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

		if (enabledServicesSetting != null) {
			TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
			colonSplitter.setString(enabledServicesSetting);

			while (colonSplitter.hasNext()) {
				String componentNameString = colonSplitter.next();
				// An entry such as com.example/.MyService unflattens to a ComponentName equal to
				// the one built from packageName and name below, so contains finds it.
				ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
				enabledServices.add(enabledService);
			}
		}

		for (AccessibilityServiceInfo service : services) {
			Map<String, Object> item = new HashMap<String, Object>();
			// The gesture capability flag exists only from API 18, so on older releases the check
			// short-circuits to false without calling getCapabilities.
			boolean canPerformGesture = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && (service.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0;
			String title = service.getResolveInfo().loadLabel(context.getPackageManager()).toString();
			android.content.pm.ServiceInfo serviceInfo = service.getResolveInfo().serviceInfo;
			ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
			boolean enabled = enabledServices.contains(componentName);
			item.put("key", service.getId());
			item.put("title", title);
			item.put("enabled", enabled);
			item.put("canPerformGesture", canPerformGesture);
			accessibilityServices.add(item);
		}
		return accessibilityServices;
	}

    public static boolean isEnabled(Context context) {
        // A missing value defaults to 0, so the method reports false.
        return Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }
}
