/*
 * Gathers in one place the string keys that name device, system, network, installed-app, display
 * and location attributes, plus three integer codes for a location status. Only the string values
 * act as keys. Several constant names differ from their strings, so renaming a constant keeps the
 * key, while editing a string changes it.
 */
package ru.pelnera;

public class ParameterNames
{
    public static final String ACCESSIBILITY_ENABLED = "AccessibilityEnabled";
    public static final String ACCESSIBILITY_SERVICES = "AccessibilityServices";
    public static final String ADVERTISER_ID = "AdvertiserId";
    public static final String ADVERTISER_LIMIT_TRACKING = "AdvertiserLimitTracking";
    public static final String ADVERTISER_PROVIDER = "AdvertiserProvider";
    public static final String AGENT_APP_INFO ="AgentAppInfo";
    /**
     * The two app-mode strings read "AppInMultiWindowMode" and "AppInPictureInPictureMode", which
     * are longer than their constant names.
     */
    public static final String APP_MULTIWINDOW_MODE = "AppInMultiWindowMode";
    public static final String APP_PIP_MODE = "AppInPictureInPictureMode";
    public static final String APPKEY = "AppKey";
    public static final String BOOT_COUNT = "BootCount";
    public static final String BOOT_ID = "BootId";
    /**
     * The key is "AgentBootTime", not "BootTime", unlike the plain strings of BOOT_COUNT and
     * BOOT_ID.
     */
    public static final String BOOT_TIME = "AgentBootTime";
    public static final String CELL_TOWER_ID = "CellTowerId";
    public static final String COMPROMISED = "Compromised";
    /**
     * Both debug keys use the "Adb" prefix in their strings: "AdbUsbEnabled" and "AdbWifiEnabled".
     */
    public static final String DEBUG_USB_ENABLED = "AdbUsbEnabled";
    public static final String DEBUG_WIFI_ENABLED = "AdbWifiEnabled";
    public static final String DEVELOPER_TOOLS ="DeveloperTools";
    public static final String DISPLAY_PRESENTATION_MODE = "DisplayInPresentationMode";
    public static final String DISPLAYS = "Displays";
    public static final String DISPLAYS_VIRTUAL = "DisplaysVirtual";
    public static final String DEVICE_MODEL = "DeviceModel";
    public static final String DEVICE_NAME = "DeviceName";
    public static final String DEVICE_SYSTEM_NAME = "DeviceSystemName";
    public static final String DEVICE_SYSTEM_VERSION = "DeviceSystemVersion";
    public static final String EMULATOR = "Emulator";
    public static final String HARDWARE_ID = "HardwareID";
    /**
     * Each HOURS_SINCE_ constant has its own string. The AIRSOS constant maps to the longer
     * "HoursSinceAirdroidRemoteSupportInstall", so the string cannot be rebuilt from the constant
     * name.
     */
    public static final String HOURS_SINCE_AIRCAST_INSTALL ="HoursSinceAircastInstall";
    public static final String HOURS_SINCE_AIRDROID_INSTALL = "HoursSinceAirdroidInstall";
    public static final String HOURS_SINCE_AIRMIRROR_INSTALL ="HoursSinceAirmirrorInstall";
    public static final String HOURS_SINCE_AIRSOS_INSTALL ="HoursSinceAirdroidRemoteSupportInstall";
    public static final String INSTALLATION_SOURCE = "InstallationSource";
    public static final String LANGUAGES = "Languages";
    public static final String LOCATION_AREA_CODE = "LocationAreaCode";
    public static final String MCC = "MCC";
    public static final String MNC = "MNC";
    public static final String MULTITASKING_SUPPORTED = "MultitaskingSupported";
    /**
     * OS_ID, SDK_VERSION, SIM_ID, TIMESTAMP, MCC and MNC keep upper-case strings, unlike the
     * CamelCase keys around them.
     */
    public static final String OS_ID = "OS_ID";
    public static final String PHONE_CALL_DIRECTION = "PhoneCallDirection";
    public static final String PHONE_CALL_STATE = "PhoneCallState";
    public static final String PHONE_NUMBER = "PhoneNumber";
    public static final String RDP_CONNECTION = "RdpConnection";
    public static final String SCREEN_SIZE = "ScreenSize";
    public static final String SDK_VERSION = "SDK_VERSION";
    public static final String SHARED_ID = "SharedId";
    public static final String SIM_ID = "SIM_ID";
    public static final String TIME_ZONE = "TimeZone";
    public static final String TIME_ZONE_DST_OFFSET = "TimeZoneDSTOffset";
    /**
     * TIMESTAMP ("TIMESTAMP") and GEO_TIMESTAMP ("Timestamp") differ only by letter case, so they
     * stay two separate keys only where keys are compared with case.
     */
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String UNKNOWN_SOURCES = "UnknownSources";
    public static final String UPTIME_OS = "UpTimeOS";
    /**
     * The Wi-Fi keys for BSSID, channel, signal strength and SSID carry no WiFi prefix in their
     * strings, while WIFI_MAC_ADDRESS and WIFI_NETWORKS_DATA do.
     */
    public static final String WIFI_BSSID = "BSSID";
    public static final String WIFI_CHANNEL = "Channel";
    public static final String WIFI_MAC_ADDRESS ="WiFiMacAddress";
    public static final String WIFI_NETWORKS_DATA = "WiFiNetworksData";
    public static final String WIFI_SIGNAL_STRENGTH = "SignalStrength";
    public static final String WIFI_SSID = "SSID";
    public static final String  GOOGLE_PLAY_PROTECT = "GooglePlayProtect";
    public static final String SUSPICIOUS_APPLICATIONS = "SuspiciousApplications";
    public static final String HOURS_SINCE_SUSPICIOUS_APP_INSTALL ="HoursSinceSuspiciousApplicationInstall";
    public static final String HOURS_SINCE_QS_INSTALL = "HoursSinceQSInstall";
    public static final String HOURS_SINCE_RUDESKTOP_INSTALL ="HoursSinceRuDesktopInstall";
    public static final String HOURS_SINCE_ANY_DESK_INSTALL ="HoursSinceAnyDeskInstall";
    public static final String HOURS_SINCE_RUSTDESK_INSTALL ="HoursSinceRustDeskInstall";
    public static final String HOURS_SINCE_HOPTODESK_INSTALL ="HoursSinceHopToDeskInstall";
    public static final String HOURS_SINCE_TVH_INSTALL ="HoursSinceTVHInstall";
    public static final String HOURS_SINCE_AWERAY_INSTALL = "HoursSinceAwerayRemoteInstall";
    public static final String HOURS_SINCE_AWESUN_INSTALL = "HoursSinceAweSunClientInstall";
    public static final String HOURS_SINCE_DISCORD_INSTALL = "HoursSinceDiscordInstall";
    public static final String HOURS_SINCE_ZOOM_INSTALL = "HoursSinceZoomInstall";
    /**
     * The GEO_ keys below GEO_LOCATION_INFO use bare strings such as "Latitude", "Speed" and
     * "Status", without a Geo prefix.
     */
    public static final String GEO_LOCATION_INFO = "GeoLocationInfo";
    public static  final String GEO_LATITUDE = "Latitude";
    public static final String GEO_LONGITUDE = "Longitude";
    public static final String GEO_HEADING ="Heading";
    public static final String GEO_HORIZONTAL_ACCURACY = "HorizontalAccuracy";
    public static final String GEO_ALTITUDE = "Altitude";
    public static final String GEO_ALTITUDE_ACCURACY = "AltitudeAccuracy";
    public static  final String GEO_TIMESTAMP = "Timestamp";
    public static final String GEO_SPEED ="Speed";
    public static final String GEO_FLOOR ="Floor";
    public static final String GEO_STATUS ="Status";
    /**
     * The status codes are 0 for success, 1 for deny and 2 for not available, although DENY is
     * declared last. The values, not the declaration order, define each code.
     */
    public static final int GEO_STATUS_SUCCESS =0;
    public static final int GEO_STATUS_NOT_AVAILABLE =2;
    public static final int GEO_STATUS_DENY =1;

}
