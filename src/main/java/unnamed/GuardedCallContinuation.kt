/*
 * Saved locals and step label for a suspending GuardedCaller.invokeGuarded call. invokeSuspend
 * records the outcome, sets the sign bit of label and re-enters invokeGuarded with false and this
 * object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.Serializable
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

internal class GuardedCallContinuation(
    val owner: GuardedCaller,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    /**
     * These slots hold local values across a suspension so the resumed call can restore them.
     */
    var spilled0: Any? = null
    var spilled1: Any? = null
    var spilledValue: Serializable? = null
    var spilledRef: Ref.ObjectRef<Any?>? = null
    var flag: Boolean = false
    var index: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // keeps the raw outcome so the resumed call can inspect it
        this.result = result.value
        // Only the sign bit is added; the lower bits still hold the step to resume at.
        label = label or Int.MIN_VALUE
        return GuardedCaller.invokeGuarded(owner, false, this)
    }
}
