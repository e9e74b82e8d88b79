// Stand-in for the library classes whose hand-written suspend state machines resume through the
// seed's continuation classes: each entry starts the machine, each step suspends through the
// continuation, and a resume re-enters the machine at the saved step.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/** Runs one step with [c] as the continuation to resume; COROUTINE_SUSPENDED when it suspended. */
private fun step(c: Continuation<*>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(c as Continuation<Any?>)

/** Runs a block while holding the mutex; it is released when the block fails too. */
class LockOwner(val mutex: Mutex, val block: suspend () -> Any?) {
    suspend fun run(): Any? = suspendCoroutineUninterceptedOrReturn { runLocked(this, it) }

    companion object {
        fun runLocked(owner: LockOwner, continuation: Continuation<*>): Any? {
            val c = if (continuation is MutexContinuation && continuation.resumeState < 0) {
                continuation.apply { resumeState = resumeState and Int.MAX_VALUE }
            } else {
                MutexContinuation(owner, continuation as ContinuationImpl)
            }
            var outcome = c.result
            while (true) {
                when (c.resumeState) {
                    0 -> {
                        c.mutex = owner.mutex
                        c.lockOwner = owner
                        c.resumeState = 1
                        val r = step(c) { owner.mutex.lock() }
                        if (r === COROUTINE_SUSPENDED) return r
                        outcome = Result.success(r)
                    }
                    1 -> {
                        outcome.getOrThrow()
                        c.resumeState = 2
                        val r = try {
                            step(c, c.lockOwner!!.block)
                        } catch (e: Throwable) {
                            c.mutex!!.unlock()
                            throw e
                        }
                        if (r === COROUTINE_SUSPENDED) return r
                        outcome = Result.success(r)
                    }
                    else -> {
                        c.mutex!!.unlock()
                        return outcome.getOrThrow()
                    }
                }
            }
        }
    }
}

class CallState(val input: Any?) {
    var output: Any? = null
}

/** Runs the work on a state's input and keeps the answer in that state. */
class CallHost(private val work: suspend (Any?) -> Any?) {
    suspend fun call(state: CallState): Any? = suspendCoroutineUninterceptedOrReturn { execute(state, it) }

    fun execute(state: CallState?, continuation: Continuation<*>): Any? {
        val c = if (continuation is SuspendedCallContinuation && continuation.label < 0) {
            continuation.apply { label = label and Int.MAX_VALUE }
        } else {
            SuspendedCallContinuation(this, continuation as ContinuationImpl)
        }
        val answer = if (c.label == 0) {
            c.state = state
            c.label = 1
            val r = step(c) { work(state!!.input) }
            if (r === COROUTINE_SUSPENDED) return r
            r
        } else {
            Result<Any?>(c.result).getOrThrow()
        }
        return c.state!!.also { it.output = answer }
    }
}

/** Runs a block; with the guard set, a failure of the block gives null instead of an exception. */
class GuardedCaller(val block: suspend () -> Any?) {
    suspend fun call(guard: Boolean): Any? = suspendCoroutineUninterceptedOrReturn { invokeGuarded(this, guard, it) }

    companion object {
        fun invokeGuarded(owner: GuardedCaller, flag: Boolean, continuation: Continuation<*>): Any? {
            val c = if (continuation is GuardedCallContinuation && continuation.label < 0) {
                continuation.apply { label = label and Int.MAX_VALUE }
            } else {
                GuardedCallContinuation(owner, continuation as ContinuationImpl)
            }
            val outcome = if (c.label == 0) {
                c.flag = flag
                c.label = 1
                val r = runCatching { step(c, owner.block) }
                if (r.getOrNull() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                r
            } else {
                runCatching { Result<Any?>(c.result).getOrThrow() }
            }
            return if (c.flag) outcome.getOrNull() else outcome.getOrThrow()
        }
    }
}

/** Where SuspendStateMachine copies items. */
class Store : AutoCloseable {
    val items = ArrayList<Any?>()
    var closed = false

    override fun close() {
        closed = true
    }
}

/** Copies items into a store one at a time, pausing before each; closes the store when asked. */
class SuspendStateMachine {
    suspend fun copy(items: List<*>, store: Store, pauseMillis: Long, close: Boolean): Any? =
        suspendCoroutineUninterceptedOrReturn { execute(items, 0, pauseMillis, store, close, it) }

    fun execute(a: Any?, b: Int, c: Long, d: Any?, e: Boolean, continuation: Continuation<*>): Any? {
        val k = if (continuation is ResumeContinuation && continuation.resumeState < 0) {
            continuation.apply { resumeState = resumeState and Int.MAX_VALUE }
        } else {
            ResumeContinuation(this, continuation as ContinuationImpl).apply {
                items = a as List<*>; index = b; timeMillis = c; store = d as Store; closeable = store; flag = e
            }
        }
        if (k.resumeState == 1) {
            k.result.getOrThrow()
            k.store!!.items.add(k.items!![k.index++])
        }
        while (k.index < k.items!!.size) {
            k.resumeState = 1
            val pause = k.timeMillis
            if (step(k) { delay(pause) } === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            k.store!!.items.add(k.items!![k.index++])
        }
        if (k.flag) k.closeable!!.close()
        return k.store!!.items.size
    }
}
