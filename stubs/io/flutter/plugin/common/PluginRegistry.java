package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's PluginRegistry listener types: the engine hands an Activity's
 * permission results to each registered listener until one returns true.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
