package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's BinaryMessenger (io.flutter is not served). The engine that
 * loads the plug-ins (here the README's example host) implements it: a channel's handler is kept
 * under the channel's name, and the host delivers each method call to it.
 */
public interface BinaryMessenger {
    /**
     * Flutter's messenger takes a byte-level handler and also has send(); this one takes a
     * MethodCallHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
