// Stand-in for Flutter's EventChannel.EventSink under the shortened name the code calls.
package unnamed;

public interface ObservationSink {
    void success(Object event);
}
