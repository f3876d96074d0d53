/*
 * Requests the READ_CONTACTS permission and routes the result to callers. A single shared instance
 * and a static listener list serve every caller. requestContactsPermission starts the system
 * prompt and queues the caller's listener, and onRequestPermissionsResult hands each result to the
 * queued listeners in order. Listeners stay queued until removeListener takes them out.
 */
package permission;

import androidx.core.app.ActivityCompat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactsPermissionManager implements PluginRegistry.RequestPermissionsResultListener {
    public static final ContactsPermissionManager INSTANCE = new ContactsPermissionManager();
    /**
     * Static, so it is shared across the whole process; duplicates are allowed, and removeListener
     * drops only the first match.
     */
    public static final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList();

    public final boolean hasContactsPermission(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean removeListener(PluginRegistry.RequestPermissionsResultListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        return listeners.remove(listener);
    }

    public final void requestContactsPermission(Activity activity, PluginRegistry.RequestPermissionsResultListener listener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(listener, "listener");
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 5498);
        listeners.add(listener);
    }

    @Override
    // io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        if (listeners.isEmpty()) {
            return false;
        }
        Iterator<PluginRegistry.RequestPermissionsResultListener> it = listeners.iterator();
        while (it.hasNext()) {
            PluginRegistry.RequestPermissionsResultListener listener = it.next();
            // Every result is offered regardless of its request code; the first listener to return
            // true claims it and the rest are skipped, and if none claims it the result is
            // reported unhandled.
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }
}
