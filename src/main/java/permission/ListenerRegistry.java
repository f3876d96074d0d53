package permission;

import android.content.Intent;

import bridge.Registry;

import checks.Checks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class ListenerRegistry implements PermissionHost {
    /**
     * Dispatch follows insertion order. Duplicates are kept, and remove drops only the first
     * occurrence.
     */
    public final List<Registry.ActivityResultHandler> listeners = new ArrayList();

    @Override
    // permission.PermissionHost
    public void addListener(Registry.ActivityResultHandler listener) {
        Checks.checkParameter(listener, "listener");
        this.listeners.add(listener);
    }

    @Override
    // permission.PermissionHost
    public void removeListener(Registry.ActivityResultHandler listener) {
        Checks.checkParameter(listener, "listener");
        this.listeners.remove(listener);
    }

    @Override
    // bridge.Registry.ActivityResultHandler
    public boolean onActivityResult(int i, int i2, Intent intent) {
        List<Registry.ActivityResultHandler> registered = this.listeners;
        if (registered instanceof Collection) {
            if (registered.isEmpty()) {
                return false;
            }
        }
        Iterator<Registry.ActivityResultHandler> it = registered.iterator();
        while (it.hasNext()) {
            Registry.ActivityResultHandler listener = it.next();
            if (listener.onActivityResult(i, i2, intent)) {
                return true;
            }
        }
        return false;
    }
}
