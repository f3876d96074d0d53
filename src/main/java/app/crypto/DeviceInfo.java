/*
 * Gathers a snapshot of device, app, SIM, network, sensor, memory and location details and packs
 * it into one JSON object, alongside random session and event ids. getDeviceInfo drives the flow:
 * on a cache miss it calls initManagers, which looks up the system services that the granted
 * permissions allow and then builds the nested BuildInfo, AppInfo, SensorInfo, SimInfo, WifiData
 * and MemoryInfo holders. Each holder copies values from this class's getters in its constructor,
 * and those getters read the shared manager fields, so initManagers must assign the managers
 * before any holder is built. LocationInfo keeps the best fix seen and keeps receiving updates
 * until stopLocationUpdates unregisters it. The assembled JSON is reused for ten minutes.
 */
package app.crypto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.paycon.sdk.v5.RootChecker;

/**
 * Keeps one static reference to the most recently constructed instance. The public manager fields
 * start null and are filled only by initManagers, so getters called before it fall back to zero or
 * empty values.
 */
public final class DeviceInfo {

    /**
     * Labels returned by getPhoneType; any phone type other than CDMA or GSM maps to the unknown
     * label.
     */
    private final static String RADIO_CDMA = "CDMA";
    private final static String RADIO_GSM = "GSM";
    private final static String RADIO_UNKNOWN = "Unknown";

    /**
     * How long getDeviceInfo reuses a built JSON object: 600000 ms is ten minutes.
     */
    private static final long MAX_DEVICE_INFO_LIFE_TIME_MS = 600000L;

    private final String TAG = "DeviceInfo";
    /**
     * Every constructor call sets this, so it points at the last instance created and stays null
     * until one exists.
     */
    public static DeviceInfo instance;
    public LocationInfo locationInfo;
    /**
     * Default accelerometer found by initManagers, or null when there is none or no context was
     * available; every sensor getter checks it.
     */
    public Sensor sensor;
    /**
     * Assigned only when READ_PHONE_STATE is granted; the telephony getters return empty values
     * while it is null.
     */
    public TelephonyManager telephonyManager;
    public WifiManager wifiManager;
    public WindowManager windowManager;
    public ActivityManager activityManager;
    /**
     * Connection info read on each initManagers call, and only when ACCESS_WIFI_STATE is granted;
     * getSsid, getLocalIp and getWifiMacAddress need both this and wifiManager.
     */
    public WifiInfo wifiInfo;
    /**
     * Assigned only with fine or coarse location permission; while it is null, requestLocation
     * returns early and stopLocationUpdates does nothing.
     */
    public LocationManager locationManager;
    /**
     * Random UUID strings created in the constructor; refreshSessionIfExpired can replace
     * sessionId, and only generateEventId replaces eventId.
     */
    public String sessionId;
    public String eventId;
    public BuildInfo buildInfo;
    public AppInfo appInfo;
    public SensorInfo sensorInfo;
    public SimInfo simInfo;
    public WifiData wifiData;
    public MemoryInfo memoryInfo;
    /**
     * Reference time compared with PcSyncHelper.TIMEOUT_MILLIS in refreshSessionIfExpired; it
     * stays 0 until setSessionStart is called.
     */
    public long sessionStart;
    /**
     * Time of the last successful build and the JSON it produced; a null cachedInfo forces a
     * rebuild however recent cacheTime is.
     */
    public long cacheTime = 0L;
    public JSONObject cachedInfo = null;

    /**
     * Registers itself as the shared instance before creating the location listener and the two
     * ids, so getInstance returns it even while the holders are still unset.
     */
    public DeviceInfo() {
        DeviceInfo.instance = this;
        locationInfo = new LocationInfo();
        generateSessionId();
        generateEventId();
    }

    /**
     * Returns null until the constructor has run at least once.
     */
    public static DeviceInfo getInstance() {
        return DeviceInfo.instance;
    }

    /**
     * Only the fully mounted state counts; a read-only mount reports a different state and is
     * treated as not mounted.
     */
    public boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Prefers the total reported by ActivityManager; the file fallback runs when the manager is
     * null or reported 0.
     */
    public long getTotalRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        long totalMemory = 0;

        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
            totalMemory = mi.totalMem;
        }

        if (totalMemory == 0) {
            try {
                // Takes the first line of /proc/meminfo and keeps only its digits, so a line such
                // as "MemTotal:  3825000 kB" yields 3825000; an IOException leaves the result at
                // 0.
                final RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                final String line = reader.readLine();
                final String value = line.replaceAll("\\D+", "");
                totalMemory = Integer.parseInt(value);
                reader.close();
            } catch (final IOException e) {
                // do not log anything
            }
        }

        return totalMemory;
    }

    /**
     * Joins WebView's default user agent and the http.agent system property with a double
     * underscore. Without a context it returns an empty string, and a missing property shows up as
     * the text null after the separator.
     */
    public String getUserAgent() {
        Context context = SdkManager.getInstance().getContext();
        return trimOrEmpty(context == null ? null
                : WebSettings.getDefaultUserAgent(context) + "__" + System.getProperty("http.agent"));
    }

    public String getModel() {
        return trimOrEmpty(Build.MODEL);
    }

    public String getManufacturer() {
        return trimOrEmpty(Build.MANUFACTURER);
    }

    public String getBrand() {
        return trimOrEmpty(Build.BRAND);
    }

    public String getTimeZone() {
        return trimOrEmpty(TimeZone.getDefault().getID());
    }

    public String getReleaseVersion() {
        return trimOrEmpty(Build.VERSION.RELEASE);
    }

    public String getOsVersion() {
        return trimOrEmpty(Build.VERSION.RELEASE);
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Total size of the data partition, not its free space: block count times block size. For
     * example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
     */
    public long getInternalStorageSize() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize = statFs.getBlockSizeLong();
        final long totalBlocks = statFs.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Returns 0 when external storage is not mounted; otherwise it applies the same block
     * arithmetic to the external storage directory.
     */
    public long getExternalStorageSize() {
        if (!isExternalStorageMounted()) {
            return 0;
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs stats = new StatFs(sdcard.getPath());

            long blockSize = stats.getBlockSizeLong();
            long totalBlocks = stats.getBlockCountLong();

            return (blockSize * totalBlocks);
        }
    }

    /**
     * A missing context or any exception from the settings lookup is swallowed silently and yields
     * an empty string.
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        String androidId = null;
        try {
            if (SdkManager.getInstance().getContext() != null) {
                androidId = Settings.Secure.getString(SdkManager.getInstance().getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
        }
        return trimOrEmpty(androidId);
    }

    public String getBoard() {
        return trimOrEmpty(Build.BOARD);
    }

    public String getProduct() {
        return trimOrEmpty(Build.PRODUCT);
    }

    public String getDevice() {
        return trimOrEmpty(Build.DEVICE);
    }

    public String getFingerprint() {
        return trimOrEmpty(Build.FINGERPRINT);
    }

    public String getDisplay() {
        return trimOrEmpty(Build.DISPLAY);
    }

    public String getHost() {
        return trimOrEmpty(Build.HOST);
    }

    public String getHardware() {
        return trimOrEmpty(Build.HARDWARE);
    }

    public String getCodename() {
        return trimOrEmpty(Build.VERSION.CODENAME);
    }

    public String getBootloader() {
        return trimOrEmpty(Build.BOOTLOADER);
    }

    public String getRadioVersion() {
        return trimOrEmpty(Build.getRadioVersion());
    }

    public String getUser() {
        return trimOrEmpty(Build.USER);
    }

    public long getBuildTime() {
        return Build.TIME;
    }

    /**
     * On API 31 and above the name is read only when BLUETOOTH_CONNECT is granted, checked against
     * 0, the granted result. Below 31 no permission check is made.
     */
    public String getBluetoothName() {
        String name = null;
        try {
            if (Build.VERSION.SDK_INT >= 31
                    && androidx.core.content.PermissionChecker.checkSelfPermission(SdkManager.getInstance().getContext(),
                    "android.permission.BLUETOOTH_CONNECT") != 0) {
                PcLogger.warn(TAG, "No permission granted to read bluetooth name");
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) SdkManager.getInstance().getContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                // A null BluetoothManager or adapter throws here; the catch below logs it and
                // leaves the name empty.
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                name = bluetoothAdapter.getName();
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception wile trying to get device name from bluetooth", e);
        }
        return name == null ? "" : name;
    }

    /**
     * Any failure, including a missing context, is logged and becomes an empty string.
     */
    public String getVersionName() {
        try {
            return trimOrEmpty(SdkManager.getInstance().getContext().getPackageManager()
                    .getPackageInfo(SdkManager.getInstance().getContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Caught exception while trying to get app version", e);
            return "";
        }
    }

    /**
     * Failures, including a missing context, are swallowed without logging and give 0.
     */
    public int getVersionCode() {
        try {
            return SdkManager.getInstance().getContext().getPackageManager()
                    .getPackageInfo(SdkManager.getInstance().getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns null, not an empty string, when there is no context or PackageManager, and an empty
     * string when the package cannot be found.
     */
    public String getAppName() {
        if (SdkManager.getInstance().getContext() == null) {
            return null;
        }
        PackageManager pm = SdkManager.getInstance().getContext().getPackageManager();
        if (pm == null) {
            return null;
        }
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(SdkManager.getInstance().getContext().getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
        return trimOrEmpty(applicationName);
    }

    /**
     * Needs SdkManager to hold a context; unlike getAppName, there is no null check before the
     * context is used.
     */
    public String getPackageName() {
        return trimOrEmpty(SdkManager.getInstance().getContext().getPackageName());
    }

    /**
     * Without a context the device is reported as not rooted; otherwise RootChecker decides.
     */
    public boolean isRooted() {
        return SdkManager.getInstance().getContext() != null
                ? new RootChecker(SdkManager.getInstance().getContext()).isRooted() : false;
    }

    /**
     * This getter and the sensor getters below all read the accelerometer chosen by initManagers,
     * and they return 0 or an empty string when there is none.
     */
    public boolean hasSensor() {
        return this.sensor != null;
    }

    public float getSensorMaxRange() {
        return this.sensor != null ? sensor.getMaximumRange() : 0;
    }

    public float getSensorMinDelay() {
        return this.sensor != null ? sensor.getMinDelay() : 0;
    }

    public String getSensorName() {
        return trimOrEmpty(this.sensor != null ? sensor.getName() : null);
    }

    public float getSensorResolution() {
        return this.sensor != null ? sensor.getResolution() : 0;
    }

    public String getSensorVendor() {
        return trimOrEmpty(this.sensor != null ? sensor.getVendor() : null);
    }

    public int getSensorVersion() {
        return this.sensor != null ? sensor.getVersion() : 0;
    }

    public int getSensorType() {
        return this.sensor != null ? sensor.getType() : 0;
    }

    /**
     * False both when the device is not roaming and when telephonyManager is unset because
     * READ_PHONE_STATE is missing.
     */
    public boolean isRoaming() {
        return this.telephonyManager != null && this.telephonyManager.isNetworkRoaming();
    }

    /**
     * Returns the language code of the current configuration's locale, for example en, not a
     * country; the result is empty without a context.
     */
    public String getLocale() {
        Context context = SdkManager.getInstance().getContext();
        final String country = trimOrEmpty(context != null ? context.getResources().getConfiguration().locale.getLanguage() : null);
        return country;
    }

    /**
     * Returns null without a context. Standard buckets map to their usual names, 420 and 560 map
     * to their own numbers as text, and any other value, for example 400, gives other.
     */
    public String getScreenDensity() {
        if (SdkManager.getInstance().getContext() == null) {
            return null;
        }
        String screenDensity;
        int densityDpi = SdkManager.getInstance().getContext().getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                screenDensity = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenDensity = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                screenDensity = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                screenDensity = "xhdpi";
                break;
            case 420:
                screenDensity = "420";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                screenDensity = "xxhdpi";
                break;
            case 560:
                screenDensity = "560";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                screenDensity = "xxxhdpi";
                break;
            default:
                screenDensity = "other";
                break;
        }
        return trimOrEmpty(screenDensity);
    }

    /**
     * Reads the default display's size through Display.getSize; the result is 0 when initManagers
     * never set windowManager.
     */
    public int getScreenHeight() {
        if (windowManager != null) {
            Display display = this.windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            return screenSize.y;
        } else {
            return 0;
        }
    }

    public int getScreenWidth() {
        if (windowManager != null) {
            Display display = this.windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            return screenSize.x;
        } else {
            return 0;
        }
    }

    /**
     * Removes every double quote, because WifiInfo wraps a UTF-8 SSID in quotes: "HomeNet" with
     * its quotes becomes HomeNet. The result is empty when wifi info was unavailable.
     */
    public String getSsid() {
        return trimOrEmpty(
                this.wifiManager != null && this.wifiInfo != null ? this.wifiInfo.getSSID() : null).replaceAll("\"",
                "");
    }

    /**
     * Formats WifiInfo's integer address with ipToString; the result is empty when the wifi
     * manager or its info is missing.
     */
    public String getLocalIp() {
        return trimOrEmpty(this.wifiManager != null && this.wifiInfo != null
                ? ipToString(this.wifiInfo.getIpAddress()) : null);
    }

    /**
     * Reads the address low byte first: 0x0101A8C0 gives 192.168.1.1. Masking each shifted value
     * with 0xFF discards sign extension, so a negative int such as 0xC0A80101 still gives
     * 1.1.168.192.
     */
    public String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Location listener that keeps the best fix seen so far in lastLocation and mirrors it into
     * the three numeric fields that toJson reads. requestLocation registers it for updates, and
     * DeviceInfo.stopLocationUpdates removes it.
     */
    public static class LocationInfo implements LocationListener {
        private final String TAG = "DeviceInfo";
        /**
         * Interval and distance passed to requestLocationUpdates: 300000 ms is five minutes, and
         * the distance is in meters.
         */
        private final long MIN_TIME = 300000L;
        private final long MIN_DISTANCE = 100L;

        /**
         * These stay 0.0 until a first fix is accepted.
         */
        public double latitude = 0.0;
        public double longitude = 0.0;
        public double accuracy = 0.0;
        public Location lastLocation = null;

        @SuppressLint("DefaultLocale")
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("accuracy", String.format("%.2f", accuracy));
                json.put("latitude", String.format("%.7f", latitude));
                json.put("longitude", String.format("%.7f", longitude));
                return json;
            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Cannot convert location to JSON", e);
                return null;
            }
        }

        /**
         * A null manager means initManagers lacked location permission; the method then returns
         * without changing any field or registering for updates.
         */
        public void requestLocation(LocationManager manager) {
            if (manager == null) {
                PcLogger.error(TAG,
                        "Location manager is null, most likely that neither COARSE nor FINE location permitted");
                return;
            }

            // accuracy, latitude, longitude
            Double[] locationData = {0.0, 0.0, 0.0};

            try {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Asks for the best enabled provider that meets fine accuracy. When none
                // qualifies, the passive provider is used, which only delivers fixes obtained by
                // other requests.
                String bestProvider = manager.getBestProvider(criteria, true);

                if (bestProvider == null) {
                    bestProvider = LocationManager.PASSIVE_PROVIDER;
                }

                PcLogger.debug(TAG, "Best provider defined: " + bestProvider);

                Location currentLocation = manager.getLastKnownLocation(bestProvider);
                if (currentLocation == null) {
                    PcLogger.debug(TAG, "Immediate location from " + bestProvider + " is null");

                    // step down to a less precise provider and ask again
                    if (bestProvider.equals(LocationManager.GPS_PROVIDER)) {
                        bestProvider = LocationManager.NETWORK_PROVIDER;
                    } else if (bestProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                        bestProvider = LocationManager.PASSIVE_PROVIDER;
                    }
                    // The passive provider has no less precise step, so it is simply queried
                    // again; the result here may still be null.
                    currentLocation = manager.getLastKnownLocation(bestProvider);
                }

                String message = "Last known location from " + bestProvider + " is ";
                // isBetterLocation never accepts a null fix, so the getAccuracy call below cannot
                // see null; when nothing is stored yet, any non-null fix is accepted.
                if (isBetterLocation(currentLocation, lastLocation)) {
                    lastLocation = currentLocation;
                    locationData[0] = (double) currentLocation.getAccuracy();
                    locationData[1] = currentLocation.getLatitude();
                    locationData[2] = currentLocation.getLongitude();
                    message += "saved: " + locationData[0] + ";" + locationData[1] + ";" + locationData[2];
                } else {
                    message += "worse than existing";
                }

                PcLogger.debug(TAG, message);
                PcLogger.debug(TAG, bestProvider + " will be used to receive location updates");

                // Registration happens even when the last known fix was null or rejected, and
                // callbacks run on the main looper through onLocationChanged. An exception here or
                // earlier, such as a SecurityException, skips registration and is only logged.
                manager.requestLocationUpdates(bestProvider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());

            } catch (Exception e) {
                PcLogger.errorWithThrowable(TAG, "Cannot get location data", e);
            }

            // A component still at 0.0, because no fix was accepted or an exception occurred,
            // keeps the previous field value; a real reading of exactly 0.0 is handled the same
            // way.
            accuracy = locationData[0] != 0.0 ? locationData[0] : accuracy;
            latitude = locationData[1] != 0.0 ? locationData[1] : latitude;
            longitude = locationData[2] != 0.0 ? locationData[2] : longitude;
        }

        /**
         * A fix more than two minutes newer always wins, and one more than two minutes older
         * always loses. Inside that window, a smaller accuracy radius wins, a newer fix wins if it
         * is not less accurate, and a newer fix from the same provider wins if it is at most 200
         * meters less accurate. Example: 60 seconds newer, accuracy 80 against 30, same provider:
         * the delta is 50, so the third rule accepts it.
         */
        public boolean isBetterLocation(Location current, Location previous) {
            if (previous == null || current == null) {
                return current != null;
            }

            long timeDelta = current.getTime() - previous.getTime();
            boolean significantlyNewer = timeDelta > 120000L;
            boolean significantlyOlder = timeDelta < -120000L;
            boolean newer = timeDelta > 0;

            if (significantlyNewer) {
                return true;
            } else if (significantlyOlder) {
                return false;
            }

            // The float difference is truncated to int, so a gap under one meter, such as 0.6,
            // counts as equal accuracy.
            int accuracyDelta = (int) (current.getAccuracy() - previous.getAccuracy());
            boolean lessAccurate = accuracyDelta > 0;
            boolean moreAccurate = accuracyDelta < 0;
            boolean significantlyLessAccurate = accuracyDelta > 200;

            boolean sameProvider = isSameProvider(current.getProvider(), previous.getProvider());

            if (moreAccurate) {
                return true;
            } else if (newer && !lessAccurate) {
                return true;
            } else if (newer && !significantlyLessAccurate && sameProvider) {
                return true;
            }

            return false;
        }

        /**
         * Null-safe equality: two null providers count as the same provider.
         */
        public boolean isSameProvider(String provider1, String provider2) {
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        @Override
        public void onLocationChanged(Location location) {
            String message = "Location from " + location.getProvider() + " ";
            if (isBetterLocation(location, this.lastLocation)) {
                lastLocation = location;
                accuracy = location.getAccuracy();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                message += "updated: " + accuracy + ";" + latitude + ";" + longitude;
            } else {
                message += "is not better than existing one";
            }

            PcLogger.debug(TAG, message);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // do nothing
        }

        @Override
        public void onProviderEnabled(String s) {
            PcLogger.debug(TAG, s + " is now available for location updates");
        }

        @Override
        public void onProviderDisabled(String s) {
            PcLogger.debug(TAG, s + " is now not available for location updates");
        }

    }

    /**
     * Service lookups depend on permissions: wifi info needs ACCESS_WIFI_STATE, telephony needs
     * READ_PHONE_STATE, and location needs fine or coarse location. The fields are only assigned,
     * never cleared, so a manager from an earlier call stays in use.
     */
    @SuppressLint("MissingPermission")
    public void initManagers() {
        if (SdkManager.getInstance().getContext() != null) {
            PermissionChecker permissionChecker = new PermissionChecker(SdkManager.getInstance().getContext());
            this.wifiManager = (WifiManager) SdkManager.getInstance().getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (this.wifiManager != null
                    && permissionChecker.hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                this.wifiInfo = wifiManager.getConnectionInfo();
            }

            if (permissionChecker.hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
                this.telephonyManager = (TelephonyManager) SdkManager.getInstance().getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || permissionChecker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                locationManager = (LocationManager) SdkManager.getInstance().getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            // The activity, window and sensor services are looked up without any permission check.
            activityManager = (ActivityManager) SdkManager.getInstance().getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            windowManager = (WindowManager) SdkManager.getInstance().getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            SensorManager sensorManager = (SensorManager) SdkManager.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                    this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
            }
        }

        // The holders are built after the lookups because their constructors read values through
        // getters that depend on the manager fields assigned above.
        this.sensorInfo = new SensorInfo(this);
        this.simInfo = new SimInfo(this);
        this.wifiData = new WifiData(this);
        this.buildInfo = new BuildInfo(this);
        this.appInfo = new AppInfo(this);
        this.memoryInfo = new MemoryInfo(this);
        // Runs last and, when a location manager exists, registers this listener again on every
        // call.
        locationInfo.requestLocation(locationManager);
    }

    /**
     * Unregisters the listener that requestLocation registered; without a location manager nothing
     * was registered.
     */
    public void stopLocationUpdates() {
        if (locationManager != null && locationInfo != null) {
            locationManager.removeUpdates(locationInfo);
        }
    }

    /**
     * This and the following operator and country getters return an empty string while
     * telephonyManager is unset.
     */
    public String getMmsUserAgent() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getMmsUserAgent() : null);
    }

    public String getMmsUrl() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getMmsUAProfUrl() : null);
    }

    public String getSimOperatorName() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getSimOperatorName() : null);
    }

    public String getSimCountryIso() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getSimCountryIso() : null);
    }

    public String getNetworkOperatorName() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null);
    }

    public String getNetworkCountryIso() {
        return trimOrEmpty(this.telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null);
    }

    /**
     * API 30 and above use getActiveModemCount, and API 23 to 29 use getPhoneCount; older versions
     * or a missing telephony manager give 0.
     */
    public int getSimCount() {
        int countSim = 0;
        if (telephonyManager != null && Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 30) {
                countSim = telephonyManager.getActiveModemCount();
            } else {
                countSim = telephonyManager.getPhoneCount();
            }
        }
        return countSim;
    }

    /**
     * Loads the system CA store. Only the issuer names of user-installed CAs (alias prefix "user:")
     * are collected.
     * If an entry throws, the list holds whatever was gathered before it.
     */
    public List<String> getCertificates() {
        List<String> certificates = new ArrayList<>();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");

            if (ks != null) {
                // AndroidCAStore has to be loaded, with a null stream and password, before its
                // aliases can be listed.
                ks.load(null, null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate c = (X509Certificate) ks.getCertificate(alias);
                    String issuerDN = c.getIssuerDN().getName();
                    if (alias.startsWith("user:")) {
                        certificates.add(issuerDN);
                    }
                }
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get installed certificates", e);
        }
        return certificates;
    }

    /**
     * Splits each line at every colon followed by whitespace and keeps the first two pieces:
     * "model name\t: ARMv8" gives key "model name" and value "ARMv8". Lines with an empty value
     * are skipped, repeated keys such as processor keep the last core's value, and a read failure
     * returns what was collected so far.
     */
    public HashMap<String, String> getCpuInfo() {
        HashMap<String, String> cpuInfo = new HashMap<>();
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String line;
            while ((line = br.readLine()) != null) {
                String[] data = line.split(":\\s+");
                if (data.length > 1) {
                    cpuInfo.put(data[0].trim(), data[1]);
                }
            }
            br.close();
        } catch (Exception e) {
            PcLogger.errorWithThrowable(TAG, "Cannot get CPU info", e);
        }
        return cpuInfo;
    }

    /**
     * Returns an empty string, not Unknown, when telephonyManager is unset. Any type other than
     * CDMA or GSM, including none and SIP, maps to Unknown.
     */
    public String getPhoneType() {
        String phoneType = null;
        if (telephonyManager != null) {
            switch (this.telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = RADIO_CDMA;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = RADIO_GSM;
                    break;
                default:
                    phoneType = RADIO_UNKNOWN;
                    break;
            }
        }
        return trimOrEmpty(phoneType);
    }

    /**
     * Resolves which activity opens a bare http URL with MATCH_DEFAULT_ONLY and returns its
     * package. The result is empty when nothing resolves or there is no context.
     */
    public String getDefaultBrowser() {
        String packageName = null;
        if (SdkManager.getInstance().getContext() != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo resolveInfo = SdkManager.getInstance().getContext().getPackageManager()
                    .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
            }
        }
        return trimOrEmpty(packageName);
    }

    /**
     * Aims a plain-text ACTION_SEND at the default SMS app when one is set. Without a default, the
     * intent is left unrestricted, so the package that handles text sharing is returned instead.
     */
    public String getDefaultSms() {
        String packageName = null;
        if (SdkManager.getInstance().getContext() != null) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(SdkManager.getInstance().getContext());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "content");
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            ResolveInfo resolveInfo = SdkManager.getInstance().getContext().getPackageManager()
                    .resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
            }
        }
        return trimOrEmpty(packageName);
    }

    /**
     * Below Android M (API 23) the address comes from WifiInfo; from M on, it is read from the
     * wlan0 network interface.
     */
    public String getMacAddress() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getWifiMacAddress();
        } else {
            return getInterfaceMacAddress();
        }
    }

    @SuppressLint("HardwareIds")
    public String getWifiMacAddress() {
        return trimOrEmpty(this.wifiManager != null && this.wifiInfo != null ? wifiInfo.getMacAddress() : null);
    }

    /**
     * Prints each byte as two uppercase hex digits followed by a colon, so a negative byte such as
     * -1 becomes FF, then removes the trailing colon. Only the wlan0 address is kept; no wlan0 or
     * any exception yields an empty string.
     */
    public String getInterfaceMacAddress() {
        String macAddress = null;
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                byte[] macBytesArray = ni.getHardwareAddress();
                if (macBytesArray == null || macBytesArray.length == 0) {
                    continue;
                }
                StringBuilder result = new StringBuilder();
                for (byte b : macBytesArray) {
                    result.append(String.format("%02X:", b));
                }
                if (result.length() > 0) {
                    result.deleteCharAt(result.length() - 1);
                }
                if (ni.getName().equals("wlan0")) {
                    macAddress = result.toString();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return trimOrEmpty(macAddress);
    }

    /**
     * True when any single marker matches, for example a fingerprint starting with generic or a
     * product equal to google_sdk. The generic brand and generic device markers only count when
     * both match.
     */
    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86");
    }

    /**
     * Within ten minutes of the last build, the cached object is returned as is, whatever bitMask
     * is passed now. Example: built at 1,000,000 ms, a call at 1,500,000 ms is 500,000 ms later
     * and reuses the cache, while a call at 1,700,000 ms rebuilds. The mask decides, through
     * BitFlags, whether the sim and location sections are added.
     */
    public JSONObject getDeviceInfo(int bitMask) {
        try {
            long currentMillis = new Date().getTime();
            if (currentMillis - cacheTime <= MAX_DEVICE_INFO_LIFE_TIME_MS && cachedInfo != null) {
                PcLogger.debug(TAG, "device info taken from cache: " + cachedInfo.toString());
                return cachedInfo;
            }

            initManagers();
            JSONObject json = new JSONObject();
            json.put("device", buildInfo.toJson());
            json.put("app", appInfo.toJson());
            if (BitFlags.isBit3(bitMask)) {
                json.put("sim", simInfo.toJson());
            }
            json.put("wifi", wifiData.toJson());
            // When there is no accelerometer, an empty object is written instead of zeroed fields.
            json.put("sensor", sensorInfo.available ? sensorInfo.toJson() : new JSONObject());
            json.put("memory", memoryInfo.toJson());
            if (BitFlags.isBit4(bitMask)) {
                json.put("location", locationInfo.toJson());
            }

            PcLogger.debug(TAG, "device info updated: " + json.toString());
            // The cache is replaced only after every section was added. Any exception returns null
            // and leaves the previous cache and time in place.
            cachedInfo = json;
            cacheTime = currentMillis;
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Regenerates the id when at least PcSyncHelper.TIMEOUT_MILLIS have passed since sessionStart.
     * sessionStart itself is left unchanged here and is set through setSessionStart.
     */
    public void refreshSessionIfExpired(long currentMillis) {
        if (currentMillis - sessionStart >= PcSyncHelper.TIMEOUT_MILLIS) {
            generateSessionId();
        }
    }

    public void setSessionStart(long start) {
        sessionStart = start;
    }

    public void generateSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    public void generateEventId() {
        eventId = UUID.randomUUID().toString();
    }

    /**
     * A mask of exactly 3 selects the snake_case keys device_event_id and session_id; any other
     * value uses eventID and sessionID. device_time is always the current wall-clock time in
     * milliseconds.
     */
    public JSONObject getEventJson(int bitMask) {
        try {
            JSONObject event = new JSONObject();
            String eventIdTitle = bitMask == 3 ? "device_event_id" : "eventID";
            String sessionIdTitle = bitMask == 3 ? "session_id" : "sessionID";
            event.put(eventIdTitle, eventId);
            event.put("device_time", System.currentTimeMillis());
            event.put(sessionIdTitle, sessionId);
            PcLogger.debug(TAG, "   event: " + event.toString());
            return event;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Most getters use this, so they pass an empty string instead of null to the JSON holders;
     * leading and trailing whitespace is dropped.
     */
    public String trimOrEmpty(final String value) {
        if (value == null)
            return "";
        return value.trim();
    }

    /**
     * Snapshot of build, display, locale, default app, certificate, root and CPU data, read once
     * in the constructor; toJson makes no new lookups.
     */
    public static class BuildInfo {
        public String manufacturer;
        public String model;
        public String bluetoothName;
        public String product;
        public String fingerprint;
        public String hardware;
        public String radioVersion;
        public String device;
        public String deviceId;
        public String board;
        public String displayVersion;
        public String buildBrand;
        public String buildHost;
        public long buildTime;
        public String buildUser;
        public String releaseVersion;
        public String buildCodename;
        public String osVersion;
        public int sdkVersion;
        public String screenDensity;
        public String bootloader;
        public int screenWidth;
        public int screenHeight;
        public boolean simulator;
        public String timeZone;
        public String locale;
        public String defaultBrowser;
        public String defaultSms;
        public String cpuInfo;
        public boolean root;
        public List<String> certificates;

        public BuildInfo(DeviceInfo deviceInfo) {
            this.releaseVersion = deviceInfo.getReleaseVersion();
            this.buildCodename = deviceInfo.getCodename();
            this.manufacturer = deviceInfo.getManufacturer();
            this.model = deviceInfo.getModel();
            this.bluetoothName = deviceInfo.getBluetoothName();
            this.product = deviceInfo.getProduct();
            this.fingerprint = deviceInfo.getFingerprint();
            this.hardware = deviceInfo.getHardware();
            this.radioVersion = deviceInfo.getRadioVersion();
            this.device = deviceInfo.getDevice();
            this.deviceId = deviceInfo.getAndroidId();
            this.board = deviceInfo.getBoard();
            this.displayVersion = deviceInfo.getDisplay();
            this.buildBrand = deviceInfo.getBrand();
            this.buildHost = deviceInfo.getHost();
            this.buildTime = deviceInfo.getBuildTime();
            this.buildUser = deviceInfo.getUser();
            this.osVersion = deviceInfo.getOsVersion();
            this.sdkVersion = deviceInfo.getSdkVersion();
            this.screenDensity = deviceInfo.getScreenDensity();
            this.screenHeight = deviceInfo.getScreenHeight();
            this.screenWidth = deviceInfo.getScreenWidth();
            this.simulator = deviceInfo.isEmulator();
            this.bootloader = deviceInfo.getBootloader();
            this.timeZone = deviceInfo.getTimeZone();
            this.locale = deviceInfo.getLocale();
            this.defaultBrowser = deviceInfo.getDefaultBrowser();
            this.defaultSms = deviceInfo.getDefaultSms();
            this.certificates = deviceInfo.getCertificates();
            this.root = deviceInfo.isRooted();
            // Flattens the CPU map into key=value pairs joined by semicolons with no trailing one,
            // for example processor=7;BogoMIPS=38.40. The order follows HashMap iteration and is
            // not fixed.
            HashMap<String, String> cpuInfo = deviceInfo.getCpuInfo();
            StringBuilder result = new StringBuilder();
            int i = 0;
            for (String key : cpuInfo.keySet()) {
                result.append(key).append("=").append(cpuInfo.get(key));
                i++;
                if (i < cpuInfo.size()) {
                    result.append(";");
                }
            }
            this.cpuInfo = result.toString();
        }

        /**
         * Booleans are written as 1 or 0, serial is always an empty string, and certificates
         * become a JSON array. Any exception is logged and yields null.
         */
        public JSONObject toJson() {
            try {
                JSONObject deviceData = new JSONObject();

                deviceData.put("releaseBuildVersion", releaseVersion);
                deviceData.put("buildVersionCodeName", buildCodename);
                deviceData.put("manufacturer", manufacturer);
                deviceData.put("model", model);
                deviceData.put("name", bluetoothName);
                deviceData.put("product", product);
                deviceData.put("fingerprint", fingerprint);
                deviceData.put("hardware", hardware);
                deviceData.put("radioVersion", radioVersion);
                deviceData.put("device", device);
                deviceData.put("deviceID", deviceId);
                deviceData.put("board", board);
                deviceData.put("displayVersion", displayVersion);
                deviceData.put("buildBrand", buildBrand);
                deviceData.put("buildHost", buildHost);
                deviceData.put("buildTime", buildTime);
                deviceData.put("buildUser", buildUser);
                deviceData.put("serial", "");
                deviceData.put("osVersion", osVersion);
                deviceData.put("sdkVersion", sdkVersion);
                deviceData.put("bootloader", bootloader);
                deviceData.put("screenDensity", screenDensity);
                deviceData.put("screenHeight", screenHeight);
                deviceData.put("screenWidth", screenWidth);
                deviceData.put("simulator", simulator ? 1 : 0);
                deviceData.put("timeZone", timeZone);
                deviceData.put("locale", locale);
                deviceData.put("defaultBrowser", defaultBrowser);
                deviceData.put("defaultSms", defaultSms);
                deviceData.put("cpu", cpuInfo);
                deviceData.put("root", root ? 1 : 0);

                JSONArray cerficatesArr = new JSONArray();
                for (String cert : certificates) {
                    cerficatesArr.put(cert);
                }
                deviceData.put("certificates", cerficatesArr);

                return deviceData;
            } catch (Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Caught exception while constructing JSON for object Device", e);
                return null;
            }
        }
    }

    /**
     * Copies the version name, version code, package name and app label at construction; toJson
     * writes them through the getters.
     */
    public static class AppInfo {
        public String versionName;
        public Integer versionCode;
        public String packageName;
        public String appName;

        public AppInfo(DeviceInfo deviceInfo) {
            this.versionName = deviceInfo.getVersionName();
            this.versionCode = deviceInfo.getVersionCode();
            this.packageName = deviceInfo.getPackageName();
            this.appName = deviceInfo.getAppName();
        }

        /**
         * A null app name, which getAppName returns without a context or PackageManager, makes
         * JSONObject.put remove the appName key instead of writing null.
         */
        public JSONObject toJson() {
            try {
                JSONObject appData = new JSONObject();
                appData.put("appVersionName", getVersionName());
                appData.put("appVersionCode", getVersionCode());
                appData.put("packageName", getPackageName());
                appData.put("appName", getAppName());
                return appData;
            } catch (final Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Cannot convert app data to JSON", e);
                return null;
            }
        }

        public String getAppName() {
            return appName;
        }

        public Integer getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * available records whether an accelerometer existed; getDeviceInfo uses it to skip toJson
     * entirely.
     */
    public static class SensorInfo {
        public boolean available;
        public String name;
        public String vendor;
        public int version;
        public int type;
        public float maxRange;
        public float resolution;
        public float minDelay;

        public SensorInfo(DeviceInfo deviceInfo) {
            this.available = deviceInfo.hasSensor();
            this.name = deviceInfo.getSensorName();
            this.vendor = deviceInfo.getSensorVendor();
            this.version = deviceInfo.getSensorVersion();
            this.type = deviceInfo.getSensorType();
            this.resolution = deviceInfo.getSensorResolution();
            this.minDelay = deviceInfo.getSensorMinDelay();
            this.maxRange = deviceInfo.getSensorMaxRange();
        }

        public JSONObject toJson() {
            try {
                JSONObject sensor = new JSONObject();
                sensor.put("name", this.name);
                sensor.put("vendor", this.vendor);
                sensor.put("version", this.version);
                sensor.put("type", this.type);
                sensor.put("maxRange", this.maxRange);
                sensor.put("minDelay", this.minDelay);
                sensor.put("resolution", this.resolution);
                return sensor;
            } catch (final Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Sensor", e);
                return null;
            }
        }
    }

    public static class SimInfo {
        public String phoneType;
        public String networkOperatorName;
        public String simOperatorName;
        public boolean roaming;
        public String networkCountryIso;
        public String simCountryIso;
        public int simCount;
        public String mmsAgent;
        public String mmsUrl;

        public SimInfo(DeviceInfo deviceInfo) {
            this.phoneType = deviceInfo.getPhoneType();
            this.networkOperatorName = deviceInfo.getNetworkOperatorName();
            this.simOperatorName = deviceInfo.getSimOperatorName();
            this.roaming = deviceInfo.isRoaming();
            this.networkCountryIso = deviceInfo.getNetworkCountryIso();
            this.simCountryIso = deviceInfo.getSimCountryIso();
            this.simCount = deviceInfo.getSimCount();
            this.mmsAgent = deviceInfo.getMmsUserAgent();
            this.mmsUrl = deviceInfo.getMmsUrl();
        }

        /**
         * IMSI, simSerial and imei are always written as empty strings, and roaming is written as
         * 1 or 0.
         */
        public JSONObject toJson() {
            try {
                JSONObject sim = new JSONObject();
                sim.put("IMSI", "");
                sim.put("phoneType", phoneType);
                sim.put("networkOperatorName", networkOperatorName);
                sim.put("simOperatorName", simOperatorName);
                sim.put("simCountryIso", simCountryIso);
                sim.put("networkCountryIso", networkCountryIso);
                sim.put("simCount", simCount);
                sim.put("simSerial", "");
                sim.put("roaming", roaming ? 1 : 0);
                sim.put("mmsAgent", mmsAgent);
                sim.put("mmsUrl", mmsUrl);
                sim.put("imei", "");
                return sim;
            } catch (Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Cannot convert SIM info to JSON", e);
                return null;
            }
        }
    }

    public static class WifiData {
        public String macAddress;
        public String localIp;
        public String ssid;
        public String userAgent;

        /**
         * getMacAddress chooses between WifiInfo and the wlan0 interface by API level; the other
         * values depend on wifi info and a context.
         */
        public WifiData(DeviceInfo deviceInfo) {
            this.localIp = deviceInfo.getLocalIp();
            this.ssid = deviceInfo.getSsid();
            this.userAgent = deviceInfo.getUserAgent();
            this.macAddress = deviceInfo.getMacAddress();
        }

        /**
         * Any exception is logged and the method falls through to return null.
         */
        public JSONObject toJson() {
            try {
                JSONObject wifi = new JSONObject();
                wifi.put("macAddress", macAddress);
                wifi.put("localIp", localIp);
                wifi.put("SSID", ssid);
                wifi.put("userAgent", userAgent);
                return wifi;
            } catch (Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Caught exception while composing JSON for object of class Wifi", e);
            }
            return null;
        }
    }

    public static class MemoryInfo {
        public long totalRam;
        public boolean hasExternalSdCard;
        public long totalInternalMemory;
        public long totalExternalMemory;

        /**
         * hasExternalSdCard reflects only whether external storage is mounted, and the external
         * size is 0 whenever it is not.
         */
        public MemoryInfo(DeviceInfo deviceInfo) {
            hasExternalSdCard = deviceInfo.isExternalStorageMounted();
            totalRam = deviceInfo.getTotalRam();
            totalInternalMemory = deviceInfo.getInternalStorageSize();
            totalExternalMemory = deviceInfo.getExternalStorageSize();
        }

        /**
         * The three sizes are written as decimal strings rather than numbers, and
         * hasExternalSDCard is written as 1 or 0.
         */
        public JSONObject toJson() {
            try {
                JSONObject memory = new JSONObject();
                memory.put("hasExternalSDCard", hasExternalSdCard ? 1 : 0);
                memory.put("totalRAM", String.valueOf(totalRam));
                memory.put("totalInternalMemorySize", String.valueOf(totalInternalMemory));
                memory.put("totalExternalMemorySize", String.valueOf(totalExternalMemory));
                return memory;
            } catch (final Exception e) {
                PcLogger.errorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Memory", e);
                return null;
            }
        }
    }
}
