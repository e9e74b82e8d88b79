// Stand-in for Flutter's method-call result under its shortened name: c = success,
// b(details, code, message) = error, a() = not implemented. Every Result handed to a handler is one.
package io.flutter.plugin.common;

public interface a extends MethodChannel.Result {
    void a();

    void b(Object details, String code, String message);

    void c(Object value);

    @Override
    default void success(Object result) {
        c(result);
    }

    @Override
    default void error(String errorCode, String errorMessage, Object errorDetails) {
        b(errorDetails, errorCode, errorMessage);
    }

    @Override
    default void notImplemented() {
        a();
    }
}
