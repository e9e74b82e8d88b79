// Stand-ins for the shortened library callback types that PigeonChannelDispatcher implements or calls:
// lambda targets, the failure counter, the fetch hand-off and the zoom holders.
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

fun interface VoidFunction { fun applyVoid(obj: Any?): Any? }
fun interface FetchHandler { fun onFetch(fetchRequest: FetchRequest): Any? }
fun interface FailureHandler { fun onFailure(event: FailureEvent) }

fun interface FunctionValue { fun invoke(arg: Any?): Any? }
fun interface VoidAction { fun invoke(arg: Any?): Any? }
fun interface ResultSink { fun invoke(result: Any?) }
fun interface ReadResultHandler { fun invoke(result: Any?) }
fun interface ValueHandler { fun invoke(result: Any?) }
class ApplyResult

class FailureEvent

open class CounterHolder {
    @JvmField val lock = Any()
    @JvmField var failureCount = 0

    open fun recordFailure(event: FailureEvent) {}
}

class FetchRequest
fun interface FetchTarget { fun fetch(request: FetchRequest) }

class FetchTask(val kind: Int, val target: FetchTarget, val request: FetchRequest) : Runnable {
    override fun run() = target.fetch(request)
}

object BackgroundExecutors {
    private val daemon = ThreadFactory { Thread(it, "background").apply { isDaemon = true } }
    private val shared: Executor = Executors.newCachedThreadPool(daemon)

    /** The shared background pool. */
    @JvmStatic fun background(): Executor = shared

    /** A new single-thread executor of its own. */
    @JvmStatic fun newExecutor(): ExecutorService = Executors.newSingleThreadExecutor(daemon)
}

class CameraControlHolder(@JvmField var cameraControl: ZoomableCamera)
class ZoomableCamera(@JvmField var zoomState: CameraBridge?)
fun interface ZoomRatioControl { fun setZoomRatio(ratio: Float) }
class ZoomUnavailableException : Exception()
