package permission;

import activitycompat.ActivityPermissions;

import android.app.Activity;
import android.content.Context;

import bridge.Registry;

import checks.Checks;

import contextcompat.ContextPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ContactsPermissionManager implements Registry.PermissionResultHandler {
    public static final ContactsPermissionManager INSTANCE = new ContactsPermissionManager();
    /**
     * Static, so one list is shared by every caller for the life of the process. Entries leave
     * only through removeListener.
     */
    public static final List<Registry.PermissionResultHandler> listeners = new ArrayList();

    public final boolean hasContactsPermission(Context context) {
        Checks.checkParameter(context, "context");
        // 0 is Android's PackageManager.PERMISSION_GRANTED.
        return ContextPermissions.checkPermission(context, "android.permission.READ_CONTACTS") == 0;
    }

    public final boolean removeListener(Registry.PermissionResultHandler listener) {
        Checks.checkParameter(listener, "listener");
        return listeners.remove(listener);
    }

    public final void requestContactsPermission(Activity activity, Registry.PermissionResultHandler listener) {
        Checks.checkParameter(activity, "activity");
        Checks.checkParameter(listener, "listener");
        // Every call adds the listener again, even if it is already registered.
        ActivityPermissions.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 5498);
        listeners.add(listener);
    }

    @Override
    // bridge.Registry.PermissionResultHandler
    public boolean onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        Checks.checkParameter(permissions, "permissions");
        Checks.checkParameter(grantResults, "grantResults");
        List<Registry.PermissionResultHandler> registered = listeners;
        if (registered instanceof Collection) {
            if (registered.isEmpty()) {
                return false;
            }
        }
        Iterator<Registry.PermissionResultHandler> it = registered.iterator();
        while (it.hasNext()) {
            Registry.PermissionResultHandler listener = it.next();
            if (listener.onRequestPermissionsResult(i, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }
}
