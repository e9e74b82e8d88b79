package unnamed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

public abstract class AccessChecker {
    public static final AccessChecker instance;

    static {
        AccessChecker checker = null;
        if (RuntimeVersion.major >= 9) {
            try {
                Method canAccess = AccessibleObject.class.getDeclaredMethod("canAccess", Object.class);
                checker = new ReflectiveAccessChecker(canAccess);
            } catch (NoSuchMethodException e) {
                // canAccess is unavailable; the fallback checker is used
            }
        }
        instance = checker != null ? checker : new FallbackAccessChecker();
    }

    /**
     * Checks whether the given {@link AccessibleObject} can be accessed on the given instance.
     */
    public abstract boolean canAccess(Object instance, AccessibleObject accessibleObject);
}
