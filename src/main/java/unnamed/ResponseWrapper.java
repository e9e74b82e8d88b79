/*
 * WrapperBase subclass that only passes its WrapperSource to the superclass constructor.
 */
package unnamed;

public final class ResponseWrapper extends WrapperBase {
  public ResponseWrapper(WrapperSource base) {
    super(base);
  }
}
