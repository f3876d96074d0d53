/*
 * Exercises MobileSDK's device-information report, and the detection helpers behind some of its
 * fields, under Robolectric, with the key-value content provider set up before each test. Reports
 * come back as JSON text, either returned or handed to a callback, and are parsed to check single
 * keys. MobileSDK.getInstance is shared across tests, so the debug flag is reset after use.
 */
package ru.pelnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelnera.providers.KeyValueContentProvider;

@RunWith(RobolectricTestRunner.class)
public class MobileSDKTest {
    Application app;

    @Before
    public void setUp() {
        // The Robolectric application is the context for every collectInfo call.
        app = RuntimeEnvironment.getApplication();
        // Set up before each test, as ExampleHost does, so the provider exists before any call
        // here, as it would on a device.
        Robolectric.setupContentProvider(KeyValueContentProvider.class);
    }

    /** The callback overload hands over the same device JSON; debug mode indents it. */
    @Test
    public void collectInfoThroughCallbackAndDebugMode() throws Exception {
        MobileSDK sdk = MobileSDK.getInstance();
        AtomicReference<String> result = new AtomicReference<>();
        // The result is read right after the call, so the callback is expected to have run before
        // collectInfo returns.
        sdk.collectInfo(app, result::set);
        JSONObject json = new JSONObject(result.get());
        assertEquals(sdk.getVersion(), json.getString("SDK_VERSION"));
        // The built-in display has no owner package, so no owner is reported.
        assertFalse(json.getJSONObject("Displays").has("owner"));
        // Two reports in a row carry the same SharedId.
        assertEquals(json.getString("SharedId"), new JSONObject(sdk.collectInfo(app)).getString("SharedId"));

        sdk.setDebug(true);
        try {
            // Debug output is indented, so a key's opening quote follows a newline and two spaces.
            assertTrue(sdk.collectInfo(app).contains("\n  \""));
        } finally {
            // Reset in finally because the instance is shared; a failing assertion would otherwise
            // leave debug on for later tests.
            sdk.setDebug(false);
        }
        // A null context gives null rather than a report.
        assertNull(sdk.collectInfo(null));
    }

    /** Both list overloads report the suspicious packages, once QUERY_ALL_PACKAGES is granted. */
    @Test
    public void suspiciousPackagesNeedQueryAllPackages() throws Exception {
        MobileSDK sdk = MobileSDK.getInstance();
        // Without QUERY_ALL_PACKAGES the key is left out entirely, not set to an empty value.
        assertFalse(new JSONObject(sdk.collectInfo(app, Arrays.asList("bad.app"))).has("SuspiciousApplications"));

        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        JSONObject json = new JSONObject(sdk.collectInfo(app, Arrays.asList("bad.app", "worse.app")));
        // The names are joined with commas in the order given, even though neither package is
        // installed.
        assertEquals("bad.app,worse.app", json.getString("SuspiciousApplications"));
        AtomicReference<String> result = new AtomicReference<>();
        sdk.collectInfo(app, result::set, Arrays.asList("bad.app"));
        assertEquals("bad.app", new JSONObject(result.get()).getString("SuspiciousApplications"));
    }

    /** A related app whose provider gives no cursor and stores nothing: SharedId is still this app's own. */
    @Test
    public void sharedIdWhenRelatedProviderGivesNoCursor() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        // The authority begins with the name of the package installed below.
        provider.authority = "other.app.ru.pelnera.data.keyvalue.provider";
        provider.exported = true;
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.providers = new ProviderInfo[]{provider};
        // Installing a package that declares this exported provider makes it visible as a related
        // app.
        shadowOf(app.getPackageManager()).installPackage(other);
        // Registers a provider under that authority whose query and insert return null, so reading
        // or writing a value through it yields nothing.
        ShadowContentResolver.registerProviderInternal(provider.authority, new KeyValueContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }
        });
        // SharedId is still filled from this app's own value when the related provider yields
        // nothing.
        assertFalse(new JSONObject(MobileSDK.getInstance().collectInfo(app)).getString("SharedId").isEmpty());
    }

    /** An x86 build's file alone is no emulator sign: unset properties (read as "") are not counted. */
    @Test
    public void x86FileAloneIsNoEmulator() throws Exception {
        // The path is relative, so the file is created in the working directory.
        File x86 = new File("x86.prop");
        // Fails if a file is left from an earlier run; the finally block removes it.
        assertTrue(x86.createNewFile());
        try {
            // Only flag value 16 of isEmulator's result is checked, and it stays clear with just
            // this file present.
            assertEquals(0, new EmulatorDetection(app).isEmulator() & 16);
        } finally {
            x86.delete();
        }
    }

    /** The compromised, adb and Wi-Fi channel values. */
    @Test
    public void deviceChecks() throws Exception {
        // A clean Robolectric device is not reported as compromised.
        assertFalse(CompromisedDetection.detect(app));
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // Installing a package with this name is enough to flip the result.
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(CompromisedDetection.detect(app));

        // Writes the global adb setting that AdbUsbEnabled reports; the Wi-Fi setting is left
        // unset and reads false.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        JSONObject json = new JSONObject(MobileSDK.getInstance().collectInfo(app));
        assertTrue(json.getBoolean("AdbUsbEnabled"));
        assertFalse(json.getBoolean("AdbWifiEnabled"));
        // Compromised in the report follows CompromisedDetection and is still true with the
        // package installed.
        assertTrue(json.getBoolean("Compromised"));

        // 2412 and 2484 map to 2.4 GHz channels 1 and 14.
        assertEquals(1, NetworkUtils.freqToChannel(2412));
        assertEquals(14, NetworkUtils.freqToChannel(2484));
        // 5180 maps to 5 GHz channel 36.
        assertEquals(36, NetworkUtils.freqToChannel(5180));
        // 5955, the lowest 6 GHz channel, is also numbered 1, so the channel number alone does not
        // give the band.
        assertEquals(1, NetworkUtils.freqToChannel(5955));
        // A frequency in no band gives -1.
        assertEquals(-1, NetworkUtils.freqToChannel(0));
        // An unknown interface gives null rather than an exception.
        assertNull(NetworkUtils.getMACAddress("no-such-interface"));
    }
}
