// Stand-in for Flutter's MethodChannel: registers its handler on the in-process messenger under the
// channel name; invokeMethod calls the Dart side, which the messenger's handlers on "dart:" + name play.
package io.flutter.plugin.common;

public class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets or clears the handler (shortened form). */
    public void b(d handler) {
        if (handler == null) messenger.methodHandlers.remove(name);
        else messenger.methodHandlers.put(name, handler);
    }

    public void setMethodCallHandler(d handler) {
        b(handler);
    }

    /** A call to the Dart side: handled by whatever the host registered on "dart:" + name. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send("dart:" + name, method, arguments, new BinaryMessenger.Reply() {
            public void success(Object value) {
                if (callback != null) callback.success(value);
            }

            public void error(String code, String message, Object details) {
                if (callback != null) callback.error(code, message, details);
            }

            public void notImplemented() {
                if (callback != null) callback.notImplemented();
            }
        });
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler extends d {
    }
}
