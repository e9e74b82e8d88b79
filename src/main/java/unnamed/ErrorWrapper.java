/*
 * WrapperBase subclass that only forwards its WrapperSource to the superclass constructor.
 */
package unnamed;

public final class ErrorWrapper extends WrapperBase {
  public ErrorWrapper(WrapperSource base) {
    super(base);
  }
}
