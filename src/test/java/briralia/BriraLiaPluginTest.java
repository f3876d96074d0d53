/*
 * Robolectric tests of the "smart_fraud" channel through ExampleHost. They check that permission
 * requests go through whichever activity is current, that the device JSON carries its keys, and
 * that the SharedId stays the same between calls.
 */
package briralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class BriraLiaPluginTest {

    /** getFingerprint asks for the missing permissions through the activity and replies the device JSON; an unknown method is not implemented. */
    @Test
    public void getFingerprintRequestsPermissionsAndRepliesDeviceJson() throws Exception {
        ExampleHost host = new ExampleHost().start();
        // A second call is made so the SharedId in the two replies can be compared.
        ExampleHost.Reply first = host.call("smart_fraud", "getFingerprint", null);
        ExampleHost.Reply second = host.call("smart_fraud", "getFingerprint", null);
        assertEquals("not implemented", host.call("smart_fraud", "unknownMethod", null).kind);

        JSONObject json = new JSONObject((String) first.value);
        // Only the presence of each key is checked, not its value.
        for (String key : new String[]{"SDK_VERSION", "DeviceModel", "OS_ID", "HardwareID", "SharedId", "Emulator", "Compromised", "AdbUsbEnabled"}) {
            assertTrue(key, json.has(key));
        }
        assertEquals(json.getString("SharedId"), new JSONObject((String) second.value).getString("SharedId"));
        // The last permission request made on the activity must carry request code 1000 and seven
        // permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(7, request.requestedPermissions.length);
    }

    /** After a rotation the permissions are asked through the new activity, whose results reach the plug-in once. */
    @Test
    public void getFingerprintAfterRotationUsesNewActivity() throws Exception {
        ExampleHost host = new ExampleHost().start();
        // Recreating replaces host.activity, so the checks below read the new activity.
        host.recreateActivity();
        assertEquals("success", host.call("smart_fraud", "getFingerprint", null).kind);
        assertEquals(1000, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // A single listener means the results arrive once, not also through the old activity's
        // registration.
        assertEquals(1, host.permissionListeners.size());
    }
}
