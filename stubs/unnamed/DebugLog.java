// Stand-in for a code shrinker's outlined throw-and-log helpers under the shortened name the code calls.
package unnamed;

import android.util.Log;

public final class DebugLog {
    private DebugLog() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void e(Throwable t) {
        throw new AssertionError(t);
    }

    public static void report(String message) {
        Log.e("DebugLog", message);
    }
}
