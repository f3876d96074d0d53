package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Stand-in for the Flutter engine's PluginRegistry listener types: the engine hands an Activity's
 * permission and activity results to each registered listener until one returns true.
 */
public interface PluginRegistry {
    /**
     * Flutter's PluginRegistry declares more listener types, such as NewIntentListener, than this
     * stub does.
     */
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
