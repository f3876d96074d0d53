package io.flutter.plugin.common;

import android.util.Log;

/**
 * Stand-in for the Flutter engine's MethodChannel. As the engine does, an exception thrown by a
 * handler becomes an error reply with code "error", the exception's message and its stack trace.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // No codec runs here: the MethodCall and Result reach the handler as the host passes them,
        // where Flutter decodes and encodes bytes.
        messenger.setMessageHandler(name, handler == null ? null : (call, result) -> {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }
}
