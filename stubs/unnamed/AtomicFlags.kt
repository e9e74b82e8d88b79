// Stand-in for the shortened atomic helpers of the camera pipe: a flag that can be set once.
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

object AtomicFlags {
    fun create(initial: Boolean) = OnceFlag(initial)
}

class OnceFlag(initial: Boolean) {
    private val value = AtomicBoolean(initial)

    /** True only for the call that turns the flag from false to true. */
    fun trySet(): Boolean = value.compareAndSet(false, true)
}
