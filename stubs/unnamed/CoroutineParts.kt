// Stand-in for the shortened coroutine helpers of the app's libraries: suspend targets and request
// scopes, the atomic state cell, the session flows and their collectors, the timed wait's
// coroutines, and the callback registry that AllHolder joins.
package unnamed

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

interface SuspendTarget {
    suspend fun execute()
}

class RequestController

/** The receiver a request lambda runs on. */
interface RequestScope {
    fun applyRequest(controller: RequestController, timeoutMs: Long?)
}

enum class CreationState { PENDING, CREATING, CREATED }

class AtomicCell(@Volatile @JvmField var value: Any?) {
    fun compareAndSet(expect: Any?, update: Any?): Boolean = updater.compareAndSet(this, expect, update)

    companion object {
        @JvmField val updater: AtomicReferenceFieldUpdater<AtomicCell, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicCell::class.java, Any::class.java, "value")
    }
}

object AtomicFlags {
    fun make(initial: Any?) = AtomicCell(initial)

    /** A flag for the camera pipe's once-only completion (StartedOutput). */
    fun create(initial: Boolean) = OnceFlag(initial)
}

/** Events of a session; collectors hand each value to the controller, which keeps them in order. */
class SessionController(val events: Any, var stateSource: StateSource?, var session: SessionHandle?) {
    val lock = Any()
    val received = CopyOnWriteArrayList<Pair<Int, Any?>>()
}

class SessionEvents(val primaryFlow: Flow<Any?>, val secondaryFlow: Flow<Any?>)

class StateSource(val states: Flow<Any?>)

class SessionHandle

class SessionEventCollector(private val owner: SessionController, private val variant: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        owner.received.add(variant to value)
    }
}

/** Hands each state on together with the session it belongs to, as variant 2. */
class StateCollector(private val handle: Ref.ObjectRef<SessionHandle?>, private val owner: SessionController) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        owner.received.add(2 to (handle.element to value))
    }
}

/** What a timed wait runs on: the dispatcher holder, the parent job and the values it waits for. */
class ScopeParams(val holder: Any, val parentJob: Any?, val values: Flow<Any?>)

class DispatcherHolder(val dispatcher: CoroutineDispatcher)

/** Collects the values and completes every wait pending when each one comes. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal class WaitCoroutine<T>(
    private val params: ScopeParams,
    label: String,
    private val waiter: TimeoutWaiter<T>,
    x: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        params.values.collect { value -> waiter.pending.forEach { it.complete(value as T) } }
    }
}

@Suppress("UNUSED_PARAMETER")
class TimeoutBlock<T>(private val deferred: CompletableDeferred<T>, x: Any?, kind: Int) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T = deferred.await()
}

class Registrar {
    val registry = CallbackRegistry()

    companion object {
        val shared = Registrar()
    }
}

/** Adapters by key; each delivered value goes to all of them. */
class CallbackRegistry {
    val adapters = ConcurrentHashMap<Any, CallbackAdapter>()

    fun register(key: Any, adapter: CallbackAdapter) {
        adapters[key] = adapter
    }

    fun deliver(value: Any?) = adapters.values.forEach { it.deliver(value) }

    /** Hands the callback the record on its executor (DispatchTask 6). */
    fun register(callback: RegisteredCallback, executor: java.util.concurrent.Executor, record: ParsedRecord) {
        executor.execute { callback.onRecord(record) }
    }
}

object KeyFactory {
    fun create(): Any = Any()
}

class LightLogger(val level: Int)

/** Keeps the delivered values in AllHolder.all. */
class CallbackAdapter(val logger: LightLogger, val kind: Int) {
    fun deliver(value: Any?) {
        AllHolder.all = value as AllValues
    }
}

class AllValues(val values: Map<String, Any?>)
