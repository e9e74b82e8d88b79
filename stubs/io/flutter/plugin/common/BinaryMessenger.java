// Stand-in for the Flutter engine's BinaryMessenger: an in-process messenger that hands each call
// straight to the handler registered for its channel name and returns the handler's reply.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, d> methodHandlers = new HashMap<>();
    final Map<String, unnamed.StreamListener> streamHandlers = new HashMap<>();

    public void setStreamHandler(String channel, unnamed.StreamListener handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** Receives what a method call answers: the Dart side's end of one Result. */
    public interface Reply {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** Receives the events of one event-channel subscription. */
    public interface EventListener {
        void onEvent(Object event);
    }

    /** Sends a call as the Dart side does; a channel with no handler answers notImplemented. */
    public void send(String channel, String method, Object arguments, Reply reply) {
        d handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), new ReplyResult(reply));
    }

    /** Subscribes to an event channel, as the Dart side's listen does. */
    public void listen(String channel, Object arguments, EventListener listener) {
        unnamed.StreamListener handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("no stream handler on " + channel);
        handler.onListen(listener::onEvent);
    }

    /** Leaves an event channel, as the Dart side's cancel does. */
    public void cancel(String channel) {
        unnamed.StreamListener handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel();
    }

    /** The reply object handed to a handler; a second answer throws, as the engine does. */
    static final class ReplyResult implements a {
        private final Reply reply;
        private boolean answered;

        ReplyResult(Reply reply) {
            this.reply = reply;
        }

        private synchronized void answer() {
            if (answered) throw new IllegalStateException("Reply already submitted");
            answered = true;
        }

        @Override
        public void a() {
            answer();
            reply.notImplemented();
        }

        @Override
        public void b(Object details, String code, String message) {
            answer();
            reply.error(code, message, details);
        }

        @Override
        public void c(Object value) {
            answer();
            reply.success(value);
        }
    }
}
