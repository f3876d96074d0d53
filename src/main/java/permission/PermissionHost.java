package permission;

import android.app.Activity;
import android.content.Context;

import bridge.Registry;

/**
 * Implementations own a set of activity-result listeners and forward results to them.
 */
public interface PermissionHost extends Registry.ActivityResultHandler {
    Activity getActivity();

    void addListener(Registry.ActivityResultHandler listener);

    Context getContext();

    void removeListener(Registry.ActivityResultHandler listener);
}
