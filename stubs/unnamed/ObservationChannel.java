// Stand-in for Flutter's EventChannel under the shortened name the code calls: its StreamListener is
// registered on the in-process messenger, whose listen/cancel play the Dart side.
package unnamed;

import io.flutter.plugin.common.BinaryMessenger;

public class ObservationChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public ObservationChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamListener(StreamListener listener) {
        messenger.setStreamHandler(name, listener);
    }
}
