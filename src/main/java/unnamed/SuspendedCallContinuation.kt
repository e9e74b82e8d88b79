/*
 * Resume point for a suspending call on CallHost: invokeSuspend stores the outcome, marks label
 * and re-enters owner.execute with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendedCallContinuation(
    val owner: CallHost,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var state: CallState? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // keeps the raw outcome so the resumed call can inspect it
        this.result = result.value
        // Setting the sign bit keeps label's lower bits, so the step number survives the resume.
        label = label or Int.MIN_VALUE
        return owner.execute(null, this)
    }
}
