/*
 * Base for permission hosts that keeps activity-result listeners in a list and forwards each
 * activity result to them; subclasses supply the activity and context.
 */
package permission;

import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListenerRegistry implements PermissionHost {
    /**
     * Duplicates are allowed, and removeListener drops only the first match.
     */
    public final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList();

    @Override
    // permission.PermissionHost
    public void addListener(PluginRegistry.ActivityResultListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
    }

    @Override
    // permission.PermissionHost
    public void removeListener(PluginRegistry.ActivityResultListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.remove(listener);
    }

    @Override
    // io.flutter.plugin.common.PluginRegistry.ActivityResultListener
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Listeners are asked in registration order, and the first to return true ends the
        // dispatch; an empty list or no taker returns false, marking the result as not handled
        // here.
        if (this.listeners.isEmpty()) {
            return false;
        }
        Iterator<PluginRegistry.ActivityResultListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            PluginRegistry.ActivityResultListener listener = it.next();
            if (listener.onActivityResult(requestCode, resultCode, intent)) {
                return true;
            }
        }
        return false;
    }
}
