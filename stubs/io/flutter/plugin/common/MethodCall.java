/*
 * Stand-in for Flutter's MethodCall (not served by any registry here): a method name and its
 * arguments, as the standard codec decodes them (a Map for named arguments).
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when it is absent or the arguments are no Map.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter instead reads JSONObject arguments and throws ClassCastException for other
        // types.
        return null;
    }
}
