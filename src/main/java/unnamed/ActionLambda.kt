/*
 * Adapts a target's suspending execute call into an invokable object.
 */
package unnamed

/** Runs the suspending step of [target]; every kind does the same. */
private class ActionLambda(
    private val kind: Int,
    private val target: SuspendTarget?,
) {
    suspend operator fun invoke() {
        when (kind) {
            // A null target throws NullPointerException.
            0 -> target!!.execute()
            else -> target!!.execute()
        }
    }
}
