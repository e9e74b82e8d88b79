/*
 * Exposes one fixed int resource id through a static getter.
 */
package unnamed;

public abstract class ResourceIdHolder {
  public static int getResourceId() {
    return 2130968670;
  }
}
