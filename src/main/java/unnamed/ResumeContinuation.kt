/*
 * Continuation that keeps the local state of SuspendStateMachine.execute across suspensions, with
 * its fields holding values saved between resumption points.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ResumeContinuation(val owner: SuspendStateMachine, completion: ContinuationImpl?) : ContinuationImpl(completion) {
    var label0: Int = 0; var label1: Int = 0; var index: Int = 0
    var timeMillis: Long = 0; var flag: Boolean = false
    var parent: SuspendStateMachine? = null
    var items: List<*>? = null
    var store: Store? = null
    var closeable: AutoCloseable? = null
    var result: Result<Any?> = Result.success(null)
    var resumeState = 0
    /**
     * Stores the result and sets the sign bit of resumeState before re-entering execute with this
     * continuation.
     */
    override fun invokeSuspend(value: Result<Any?>): Any? { result = value; resumeState = resumeState or Int.MIN_VALUE; return owner.execute(null, 0, 0L, null, false, this) }
}
