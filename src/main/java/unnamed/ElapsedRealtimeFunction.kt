/*
 * Provides a shared clock function that returns milliseconds since boot, including time in deep
 * sleep.
 */
package unnamed

import android.os.SystemClock

/** Function reference to [SystemClock.elapsedRealtime]. */
private class ElapsedRealtimeFunction : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()

    companion object {
        // The class holds no state, so one instance is shared.
        val instance: () -> Long = ElapsedRealtimeFunction()
    }
}
