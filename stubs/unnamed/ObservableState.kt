// Stand-ins for CameraX's observable state (LiveDataObservable): observers with their executors, the
// current state, and the task that hands one event to one observer.
package unnamed

import java.util.concurrent.Executor

fun interface StateObserver {
    fun onNewData(value: Any?)
}

class ObserverRegistry {
    @JvmField val observers = HashMap<StateObserver, Executor>()
    @Volatile var currentState: Any? = null
}

class RegistryEvent(val value: Any?)

/** Kind 24: delivers the event to the entry's observer. */
class TaskRunnable(val kind: Int, val entry: Map.Entry<*, *>, val event: RegistryEvent) : Runnable {
    override fun run() = (entry.key as StateObserver).onNewData(event)
}
