/*
 * Checks ContactsPermissionManager's contacts permission flow and ListenerRegistry's
 * stop-at-first-taker dispatch under Robolectric, with no plug-in or host involved.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** READ_CONTACTS is asked for through the activity; a granted result reaches the registered listener. */
    @Test
    public void requestsContactsThroughActivityAndHandsGrantToListener() {
        // A fresh Activity has no runtime permission granted, so the first check is false.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // INSTANCE is shared by every test in the JVM, which is why the listener is removed at the
        // end.
        ContactsPermissionManager manager = ContactsPermissionManager.INSTANCE;
        assertFalse(manager.hasContactsPermission(activity));
        List<int[]> seen = new ArrayList<>();
        // Records the request code and the first grant result of each call.
        PluginRegistry.RequestPermissionsResultListener listener = (code, permissions, results) -> seen.add(new int[]{code, results[0]});
        manager.requestContactsPermission(activity, listener);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result must come back with request code 5498, and onRequestPermissionsResult is fed
        // that same code.
        assertEquals(5498, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        // Robolectric does not answer the request on its own, so the test delivers the grant; true
        // means the manager handled the code.
        assertTrue(manager.onRequestPermissionsResult(5498, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals(1, seen.size());
        assertArrayEquals(new int[]{5498, PackageManager.PERMISSION_GRANTED}, seen.get(0));
        // Removing it keeps this listener from seeing results in later tests that use the same
        // INSTANCE.
        manager.removeListener(listener);
    }

    /** ListenerRegistry hands a result to listeners in order and stops at the first that returns true. */
    @Test
    public void activityResultDispatchStopsAtFirstTaker() {
        // Dispatch needs neither an activity nor a context here, so both return null.
        ListenerRegistry registry = new ListenerRegistry() {
            @Override public Activity getActivity() { return null; }
            @Override public Context getContext() { return null; }
        };
        List<String> calls = new ArrayList<>();
        // Records the call, then returns false, so dispatch moves on to the next listener.
        registry.addListener((code, result, data) -> calls.add("first") && false);
        // ArrayList.add returns true, so this listener takes the result and the third is never
        // called.
        registry.addListener((code, result, data) -> calls.add("second"));
        registry.addListener((code, result, data) -> calls.add("third"));

        // Returns true because a listener took the result.
        assertTrue(registry.onActivityResult(1, Activity.RESULT_OK, null));
        assertEquals(List.of("first", "second"), calls);
    }
}
