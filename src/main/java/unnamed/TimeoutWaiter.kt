/*
 * Lets suspending callers wait, up to a timeout, for a value of type T. Each wait is tracked as a
 * deferred in a thread-safe shared list. A coroutine is launched in the class's scope at
 * construction, and close() cancels that scope.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class TimeoutWaiter<T>(params: ScopeParams, label: String) : AutoCloseable {

    /**
     * The SupervisorJob is a child of the parent job, so cancelling the parent cancels this scope,
     * while one failing child leaves the others running.
     */
    val scope = CoroutineScope((params.holder as DispatcherHolder).dispatcher + SupervisorJob(params.parentJob as Job))
    val pending = CopyOnWriteArrayList<CompletableDeferred<T>>()

    init {
        scope.launch(block = WaitCoroutine(params, label, this, null, 1))
    }

    override fun close() { scope.cancel() }

    suspend fun awaitWithTimeout(timeoutMs: Long): Boolean {
        val deferred = CompletableDeferred<T>()
        pending.add(deferred)
        // withTimeoutOrNull yields null when timeoutMs elapses first, so the method returns false.
        val result = withTimeoutOrNull(timeoutMs, TimeoutBlock(deferred, null, 0))
        pending.remove(deferred)
        return result != null
    }
}
