/*
 * WrapperBase subclass that only hands its WrapperSource to the superclass constructor.
 */
package unnamed;

public final class EventWrapper extends WrapperBase {
  public EventWrapper(WrapperSource base) {
    super(base);
  }
}
