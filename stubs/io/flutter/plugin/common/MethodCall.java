package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's MethodCall: a method name and its decoded arguments (a Map for
 * keyed arguments, as the standard codec gives them).
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter also reads JSONObject arguments and throws ClassCastException for other non-null
        // types; this stub returns null for them.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }

    public boolean hasArgument(String key) {
        return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
    }
}
