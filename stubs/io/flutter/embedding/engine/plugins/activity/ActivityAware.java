package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for the Flutter engine's ActivityAware: a plug-in that the engine tells about the
 * Activity it runs in.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
