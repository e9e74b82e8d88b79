// Stand-in for Flutter's MethodChannel.MethodCallHandler under its shortened name.
package io.flutter.plugin.common;

public interface d {
    void onMethodCall(MethodCall call, MethodChannel.Result result);
}
