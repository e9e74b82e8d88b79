// Stand-in for a code shrinker's outlined throw helpers under the shortened name the code calls.
package unnamed;

public final class Failures {
    private Failures() {
    }

    public static void raise(String message) {
        throw new IllegalStateException(message);
    }

    public static void raise(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }
}
