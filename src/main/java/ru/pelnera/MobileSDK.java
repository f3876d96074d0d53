/*
 * Gathers device, SIM, network, display, location, app-install and environment signals into one
 * map, then serializes that map to a JSON string. Every public collectInfo form checks its inputs
 * and then runs doCollectInfo. doCollectInfo calls preProcessing first and then fills keys in a
 * fixed order; the telephony, Wi-Fi and location helpers write a key only when the needed runtime
 * permission is granted. toJson turns the map into text. The instance is a lazily created
 * singleton, and its only mutable field, debug, affects only how the JSON is formatted. The
 * callback forms do all the work on the calling thread before invoking the callback.
 */
package ru.pelnera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelnera.accessibility.AccessibilityServices;
import ru.pelnera.adb.AdbAnalyzer;
import ru.pelnera.advertisingid.AdvertiserClientIdFinder;
import ru.pelnera.advertisingid.bean.AdvertiserInfo;
import ru.pelnera.application.ApplicationUtils;
import ru.pelnera.display.DisplayUtils;
import ru.pelnera.helpers.StoredDataHelper;

public class MobileSDK {

    public static final String TAG = "MobileSDK";

    /**
     * volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile MobileSDK singleton;

    /**
     * Only read by toJson: true gives indented output, false gives compact output.
     */
    private boolean debug = false;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MobileSDK() {
    }

    /**
     * With a null list, the two suspicious-application keys are left out of the result.
     */
    private Map<String, Object> doCollectInfo(Context context) {
        return doCollectInfo(context, null);
    }

    private Map<String, Object> doCollectInfo(Context context, List<String> suspiciousPackages) {
        // Runs before any key is gathered, so the stored data is initialized before the SharedId
        // lookup near the end of this method.
        preProcessing(context);

        Map<String, Object> deviceInfo = new HashMap<>();

        deviceInfo.put("SDK_VERSION", getVersion());
        // Epoch milliseconds at collection time.
        deviceInfo.put("TIMESTAMP", new Date().getTime());
        deviceInfo.put("DeviceModel", DeviceUtils.getDeviceModel());
        deviceInfo.put("DeviceName", DeviceUtils.getDeviceName(context));
        deviceInfo.put("DeviceSystemName", "Android");
        deviceInfo.put("DeviceSystemVersion", Build.VERSION.RELEASE);
        deviceInfo.put("Languages", Locale.getDefault().getLanguage());
        deviceInfo.put("OS_ID", getOsId(context));
        deviceInfo.put("AppKey", SdkPreferences.getApplicationKey(context));
        // May be null on releases below API 29 when READ_PHONE_STATE is not granted.
        deviceInfo.put("HardwareID", getDeviceId(context));
        // A string offset in hours, such as "3.0".
        deviceInfo.put("TimeZone", getTimeZone());

        // Always false; the key is written with a constant.
        deviceInfo.put("MultitaskingSupported", false);
        deviceInfo.put("RdpConnection", RemoteControlDetection.rdpDetection(context));
        deviceInfo.put("Compromised", CompromisedDetection.detect(context));
        deviceInfo.put("InstallationSource", getInstallationSource(context));
        deviceInfo.put("UnknownSources", getUnknownSources(context));
        deviceInfo.put("DeveloperTools", getDeveloperTools(context));

        // These helpers add their own keys, and some add none when permission is missing, so the
        // set of keys in the result varies between devices.
        retrieveTelephonyData(context, deviceInfo);
        retrieveWiFiData(context, deviceInfo);
        retrieveDisplaysData(context, deviceInfo);
        // Adds one Integer per HoursSinceInstall table entry, with -1 for apps that are not
        // installed.
        HoursSinceInstall.collect(context, deviceInfo);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel size of the default display as "width x height", e.g. "1080x2340".
        deviceInfo.put("ScreenSize", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

        // A nested map that always carries a Status entry, whether or not coordinates were
        // available.
        deviceInfo.put("GeoLocationInfo", retrieveLocationData(context));
        deviceInfo.put("Emulator", new EmulatorDetection(context).isEmulator());
        deviceInfo.put("PhoneCallState", getCallActive(context));

        AdvertiserInfo advertiserInfo = AdvertiserClientIdFinder.process(context);
        deviceInfo.put("AdvertiserProvider", advertiserInfo.getProvider().name());
        deviceInfo.put("AdvertiserId", advertiserInfo.getId());
        deviceInfo.put("AdvertiserLimitTracking", advertiserInfo.isLimitAdTrackingEnabled());

        deviceInfo.put("AccessibilityEnabled", AccessibilityServices.isEnabled(context));
        deviceInfo.put("AccessibilityServices", AccessibilityServices.installedServices(context));

        deviceInfo.put("AdbUsbEnabled", AdbAnalyzer.isUsbEnable(context));
        deviceInfo.put("AdbWifiEnabled", AdbAnalyzer.isWifiEnable(context));

        deviceInfo.put("AppInMultiWindowMode", ApplicationUtils.isInMultiWindowMode(context));
        deviceInfo.put("AppInPictureInPictureMode", ApplicationUtils.isInPictureInPictureMode(context));

        // Package visibility filtering applies from API 30, so below that the check passes without
        // the QUERY_ALL_PACKAGES permission.
        boolean isAllowedQueryAllPackages = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || PermissionUtils.isAllow(context, Manifest.permission.QUERY_ALL_PACKAGES);
        // Both keys appear together only when the list is non-empty and packages are visible;
        // otherwise neither key is written.
        if (suspiciousPackages != null && !suspiciousPackages.isEmpty() && isAllowedQueryAllPackages) {
            // Smallest install age in hours among the given packages, or -1 when none is
            // installed.
            deviceInfo.put("HoursSinceSuspiciousApplicationInstall", HoursSinceInstall.bySuspiciousApplicationPackages(context, suspiciousPackages));
            // The supplied package names joined with commas, whether or not they are installed.
            deviceInfo.put("SuspiciousApplications", Utils.listToString(suspiciousPackages, ","));
        }

        deviceInfo.put("AgentAppInfo", ApplicationUtils.appVersionInfo(context));

        deviceInfo.put("BootId", DeviceUtils.readBootId());
        deviceInfo.put("BootCount", DeviceUtils.readBootCount(context));

        deviceInfo.put("AgentBootTime", DeviceUtils.secondsSinceBoot());

        deviceInfo.put("SharedId", StoredDataHelper.findSharedId(context));

        deviceInfo.put("UpTimeOS", DeviceUtils.bootEpochSeconds());

        return deviceInfo;
    }

    /**
     * Returns 1 during a phone or VoIP call (MODE_IN_CALL or MODE_IN_COMMUNICATION), 0 otherwise,
     * and -1 when no audio service is available.
     */
    private int getCallActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return -1;
        }
        int mode = audioManager.getMode();
        return (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) ? 1 : 0;
    }

    /**
     * Returns the GSM cell ID or the CDMA base station ID as text, or null for any other cell
     * type, no location, or a SecurityException.
     */
    private String getCellTowerId(Context context) {
        String cellTowerId = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();

            if (cellLocation instanceof GsmCellLocation) {
                int cid = ((GsmCellLocation) cellLocation).getCid();
                cellTowerId = Integer.toString(cid);
            } else if (cellLocation instanceof CdmaCellLocation) {
                int baseStationId = ((CdmaCellLocation) cellLocation).getBaseStationId();
                cellTowerId = Integer.toString(baseStationId);
            }
        } catch (SecurityException ignored) {

        }

        return cellTowerId;
    }

    /**
     * Developer Tools
     */
    private int getDeveloperTools(Context context) {

        // Works only for API level >= 17; -1 below it, where the setting cannot be read
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return -1;

        // Yields 0 or 1; the supplied default 0 is returned when the setting is absent, so no
        // SettingNotFoundException can occur here.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
    }

    /**
     * From API 29 the value is read from SdkPreferences. On earlier releases it requires
     * READ_PHONE_STATE and uses the IMEI, then the MEID on API 26 to 28, and getDeviceId on older
     * ones. It returns null when the permission is missing.
     */
    private String getDeviceId(Context context) {
        String deviceId = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = SdkPreferences.getHardwareId(context);
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                    // Some devices have no IMEI; the MEID is tried as a second source.
                    if (deviceId == null) {
                        deviceId = telephonyManager.getMeid();
                    }
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
        } catch (NullPointerException | SecurityException e) {

        }

        return deviceId;
    }

    /**
     * Installation Source
     *
     * @param context
     * @return installer package name, or an empty string
     */
    private String getInstallationSource(Context context) {
        // The empty-string default means the JSON always holds a string for this key, never null.
        String source = "";
        try {
            String _source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (_source != null) {
                source = _source;
            }
        } catch (Exception ignored) {

        }
        return source;
    }

    /**
     * Get MobileSDK singleton instance
     *
     * @return MobileSDK instance.
     */
    public static MobileSDK getInstance() {
        // The first check skips locking once the instance exists, and the second check, made under
        // the lock, stops two racing threads from each creating one.
        if (singleton == null) {
            synchronized (MobileSDK.class) {
                if (singleton == null) {
                    singleton = new MobileSDK();
                }
            }
        }
        return singleton;
    }

    /**
     * Only GSM cells carry a location area code; CDMA and other cells give null.
     */
    private String getLocationAreaCode(Context context) {
        String locationAreaCode = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                int lac = ((GsmCellLocation) cellLocation).getLac();
                locationAreaCode = Integer.toString(lac);
            }
        } catch (SecurityException ignored) {

        }

        return locationAreaCode;
    }

    /**
     * Takes the first three digits of the network operator code, e.g. "31026" gives "310";
     * otherwise it uses the configuration MCC, where 0 means unset and gives null.
     */
    private String getMCC(Context context) {
        String mcc = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                mcc = networkOperator.substring(0, 3);
            } else {
                int _mcc = context.getResources().getConfiguration().mcc;
                if (_mcc != 0) {
                    mcc = Integer.toString(_mcc);
                }
            }
        } catch (SecurityException ignored) {

        }

        return mcc;
    }

    /**
     * Takes everything after the first three digits, e.g. "31026" gives "26"; a three-character
     * operator code gives an empty string, and a configuration MNC of 0 gives null.
     */
    private String getMNC(Context context) {
        String mnc = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                mnc = networkOperator.substring(3);
            } else {
                int _mnc = context.getResources().getConfiguration().mnc;
                if (_mnc != 0) {
                    mnc = Integer.toString(_mnc);
                }
            }
        } catch (SecurityException ignored) {

        }
        return mnc;
    }

    /**
     * The per-device ANDROID_ID setting; it can be null if the setting is absent.
     */
    private String getOsId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * May be null or empty when the SIM does not report a number.
     */
    private String getPhoneNumber(Context context) {
        String phoneNumber = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            phoneNumber = telephonyManager.getLine1Number();
        } catch (SecurityException ignored) {

        }
        return phoneNumber;
    }

    /**
     * Null when the call is refused with a SecurityException.
     */
    private String getSubscriberId(Context context) {
        String subscriberId = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            subscriberId = telephonyManager.getSubscriberId();
        } catch (SecurityException ignored) {

        }

        return subscriberId;
    }

    /**
     * Get the default time zone offset from GMT in hours, e.g. "4.0"
     */
    private String getTimeZone() {
        // getOffset uses the current instant, so daylight saving time is included. Dividing by
        // 3600000 as a double gives fractional hours: 10800000 ms becomes "3.0" and 19800000 ms
        // becomes "5.5".
        return String.valueOf((double) TimeZone.getDefault().getOffset(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime().getTime()) / (1000 * 60 * 60));
    }

    /**
     * Allow from Installation Source of non-Google Play
     *
     * @param context
     * @return flag
     */
    private int getUnknownSources(Context context) {

        // Works only for API level below 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return -1;

        try {
            // The setting is 0 or 1; a missing setting raises SettingNotFoundException, which is
            // mapped to -1 below.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }

    /**
     * When this fails, the callback forms return silently and the callback is never invoked.
     */
    private boolean isValidRequest(Context context, ILazyCollectInfoCallback callback) {
        return context != null && callback != null;
    }

    /**
     * Must run before collection; doCollectInfo calls it first.
     */
    private void preProcessing(Context context) {
        StoredDataHelper.initStoredData(context);
    }

    /**
     * The default display's fields go into "Displays" as a single map. The fields of every other
     * display are merged column by column into "DisplaysVirtual", keyed by field, each holding one
     * value per display in getDisplays order. For example, two extra displays give width: [w1,
     * w2].
     */
    private void retrieveDisplaysData(Context context, Map<String, Object> deviceInfo) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        Display[] displays = displayManager.getDisplays();
        Map<String, List<Object>> displaysVirtual = new HashMap<>();
        boolean shouldUpdateInPresentationMode = true;
        for (Display display : displays) {
            Map<String, Object> displayData = DisplayUtils.displayData(display);
            // The flag makes sure only the first presentation display sets
            // DisplayInPresentationMode; if none exists, the key is absent rather than false.
            if (shouldUpdateInPresentationMode && DisplayUtils.isPresentation(display)) {
                deviceInfo.put("DisplayInPresentationMode", true);
                shouldUpdateInPresentationMode = false;
            }
            // A display whose data has no displayId cannot match the default and is merged into
            // the virtual lists.
            if (displayData.containsKey("displayId") && ((int) displayData.get("displayId")) == Display.DEFAULT_DISPLAY) {
                deviceInfo.put("Displays", displayData);
                continue;
            }
            for (Map.Entry<String, Object> entry : displayData.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // A list grows only when a display supplies that field, so if displays report
                // different fields, the positions in different lists may not line up.
                if (displaysVirtual.containsKey(key)) {
                    displaysVirtual.get(key).add(value);
                } else {
                    List<Object> values = new ArrayList<>();
                    values.add(value);
                    displaysVirtual.put(key, values);
                }
            }
        }

        // Always written, as an empty map when only the default display exists.
        deviceInfo.put("DisplaysVirtual", displaysVirtual);
    }

    /**
     * Status codes: 0 means a fix was found, 1 means either ContextCompat.checkSelfPermission check returned nonzero, and 2
     * means no fix or an exception.
     */
    private Map<String, Object> retrieveLocationData(Context context) {
        Map<String, Object> location = new HashMap<>();

        // From API 23, both fine and coarse permission are required; missing either one returns a
        // map that holds only Status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED || coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                location.put("Status", ParameterNames.GEO_STATUS_DENY);
                return location;
            }
        }

        try {
            Location loc = LocationUtils.getLastKnownLocation(context);
            if (loc != null) {
                location.put("Status", ParameterNames.GEO_STATUS_SUCCESS);
                // Degrees are scaled by 1000, e.g. 55.75 becomes 55750.0.
                location.put("Latitude", loc.getLatitude() * 1000);
                location.put("Longitude", loc.getLongitude() * 1000);
                location.put("Altitude", loc.getAltitude());
                // Horizontal accuracy radius in meters.
                location.put("HorizontalAccuracy", loc.getAccuracy());

                // Vertical accuracy exists only from API 26, so below that the key is absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    location.put("AltitudeAccuracy", loc.getVerticalAccuracyMeters());
                }

                location.put("Heading", loc.getBearing());
                location.put("Timestamp", loc.getTime());
                location.put("Speed", loc.getSpeed());
            } else {
                location.put("Status", ParameterNames.GEO_STATUS_NOT_AVAILABLE);
            }
        } catch (Exception ex) {
            location.put("Status", ParameterNames.GEO_STATUS_NOT_AVAILABLE);
        }
        return location;
    }

    /**
     * From API 23 on, nothing is added unless ContextCompat.checkSelfPermission returns 0 for READ_PHONE_STATE. Cell tower
     * fields also need both location checks to return 0.
     */
    private void retrieveTelephonyData(Context context, Map<String, Object> deviceInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Once the permission check passes, these four keys are always written, though each value
        // may be null.
        deviceInfo.put("SIM_ID", getSubscriberId(context));
        deviceInfo.put("PhoneNumber", getPhoneNumber(context));
        deviceInfo.put("MCC", getMCC(context));
        deviceInfo.put("MNC", getMNC(context));

        // Below API 23 permissions are granted at install time, so no runtime check is made there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            deviceInfo.put("CellTowerId", getCellTowerId(context));
            deviceInfo.put("LocationAreaCode", getLocationAreaCode(context));
        }
    }

    /**
     * From API 23 on, nothing is added unless ContextCompat.checkSelfPermission returns 0 for ACCESS_WIFI_STATE.
     * WiFiMacAddress is still written, possibly null.
     */
    private void retrieveWiFiData(Context context, Map<String, Object> deviceInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String wiFiMACAddress = null;

        // The application context is used for the Wi-Fi service, as Android lint requires, so the
        // service does not hold on to a shorter-lived context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo;

        try {
            wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {

                String _wiFiMACAddress = wifiInfo.getMacAddress();
                // Android returns this fixed address when the real MAC is hidden; in that case it
                // is treated as unknown, and the interface fallback below is used instead.
                if (_wiFiMACAddress != null && !_wiFiMACAddress.equals("02:00:00:00:00:00")) {
                    wiFiMACAddress = _wiFiMACAddress;
                }

                Map<String, Object> wiFiNetworksData = new HashMap<>();
                wiFiNetworksData.put("BSSID", wifiInfo.getBSSID());
                // RSSI in dBm, stored as text.
                wiFiNetworksData.put("SignalStrength", String.valueOf(wifiInfo.getRssi()));
                // Stays "-1" below API 21, where the frequency cannot be read.
                String channel = "-1";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int frequency = wifiInfo.getFrequency();
                    channel = String.valueOf(NetworkUtils.freqToChannel(frequency));
                }
                wiFiNetworksData.put("Channel", channel);
                String ssid = wifiInfo.getSSID();
                if (ssid != null) {
                    // Values such as "<unknown ssid>" or "0x" mean no readable SSID, and are
                    // stored as null.
                    if (ssid.contains("<") || ssid.contains(">") || ssid.equalsIgnoreCase("0x")) {
                        ssid = null;
                    }
                }
                wiFiNetworksData.put("SSID", ssid);

                deviceInfo.put("WiFiNetworksData", wiFiNetworksData);
            }
        } catch (SecurityException e) {

        }

        // Falls back to reading interfaces by name, wlan0 first and then eth0.
        if (wiFiMACAddress == null) {
            wiFiMACAddress = NetworkUtils.getMACAddress("wlan0");

            if (wiFiMACAddress == null) {
                wiFiMACAddress = NetworkUtils.getMACAddress("eth0");
            }
        }

        deviceInfo.put("WiFiMacAddress", wiFiMACAddress);
    }

    /**
     * Return to a simple JSON object
     *
     * @param deviceInfoMap device info
     * @return deviceInfo in JSON
     */
    private String toJson(Map<String, Object> deviceInfoMap) {
        // JSONObject converts nested maps and lists in the values into nested JSON.
        JSONObject jsonObject = new JSONObject(deviceInfoMap);
        try {
            // toString(2) indents by two spaces when debug is on; a serialization failure gives
            // "{}".
            return debug ? jsonObject.toString(2) : jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Collecting device parameters
     *
     * @param context context.
     * @return JSON object in String.
     */
    public String collectInfo(Context context) {
        // A null context gives null rather than a JSON string.
        if (context == null) {
            return null;
        }

        return toJson(doCollectInfo(context));
    }

    public String collectInfo(Context context, List<String> suspiciousPackages) {
        if (context == null) {
            return null;
        }

        return toJson(doCollectInfo(context, suspiciousPackages));
    }

    public void collectInfo(Context context, ILazyCollectInfoCallback callback) {
        if (!isValidRequest(context, callback)) {
            return;
        }
        // Collection runs fully on the calling thread before onResult is called.
        callback.onResult(toJson(doCollectInfo(context)));
    }

    public void collectInfo(Context context, ILazyCollectInfoCallback callback, List<String> suspiciousPackages) {
        if (!isValidRequest(context, callback)) {
            return;
        }
        callback.onResult(toJson(doCollectInfo(context, suspiciousPackages)));
    }

    public String getVersion() {
        // Also reported in the output under SDK_VERSION.
        return "4.13.0";
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
