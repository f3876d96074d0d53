/*
 * Contract for an object that supplies an activity and context and, as an activity-result listener
 * itself, relays results to the listeners it holds.
 */
package permission;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.PluginRegistry;

public interface PermissionHost extends PluginRegistry.ActivityResultListener {
    Activity getActivity();

    void addListener(PluginRegistry.ActivityResultListener listener);

    Context getContext();

    void removeListener(PluginRegistry.ActivityResultListener listener);
}
