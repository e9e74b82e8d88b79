// Stand-in for Flutter's MethodCall, with the real and the shortened names of its members.
package io.flutter.plugin.common;

import java.util.Map;
import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final String a;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.a = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof JSONObject) return (T) ((JSONObject) arguments).opt(key);
        throw new ClassCastException();
    }

    public <T> T a(String key) {
        return argument(key);
    }
}
