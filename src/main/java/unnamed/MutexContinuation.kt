/*
 * Continuation for LockOwner.runLocked that keeps the mutex and lock owner across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class MutexContinuation(
    val owner: LockOwner,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var mutex: Mutex? = null
    var lockOwner: LockOwner? = null
    var result: Result<Any?> = Result.success(null)
    var resumeState = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Setting the sign bit after saving the result comes before re-entering runLocked with
        // this continuation.
        resumeState = resumeState or Int.MIN_VALUE
        return LockOwner.runLocked(owner, this)
    }
}
