// Stand-in for Flutter's EventChannel.StreamHandler under the shortened name the code calls.
package unnamed;

public interface StreamListener {
    void onListen(ObservationSink sink);

    void onCancel();
}
