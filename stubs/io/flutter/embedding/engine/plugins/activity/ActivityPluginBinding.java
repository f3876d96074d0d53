package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Stand-in for the Flutter engine's ActivityPluginBinding, which the engine implements: the
 * Activity and the listeners that receive its permission results.
 */
public interface ActivityPluginBinding {
    /**
     * Unlike Flutter's binding, this one has no activity-result or new-intent listener methods.
     */
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);

    void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
