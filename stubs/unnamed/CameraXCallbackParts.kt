// Stand-in for the small CameraX and camera-pipe pieces the shared dispatch classes run: forwarded
// capture callbacks, request bridges and their completer, a result forwarder, record callbacks, the
// texture view's surface release, source binding, live data sources, animation effects, gates,
// availability handlers, traffic merging and the camera graph factory. Called members only.
package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import io.flutter.plugin.common.a
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/** Hands each capture callback on to [callback] on [executor] (DispatchTask 0 and 1). */
class ForwardingCaptureCallback(@JvmField val callback: CameraCaptureSession.CaptureCallback, private val executor: Executor) :
    CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
        executor.execute(DispatchTask(0, this, session, request, result))

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
        executor.execute(DispatchTask(1, this, session, request, failure))
}

class BridgeRequest

fun interface BridgeRequestHandler {
    fun handle(request: BridgeRequest)
}

class PrimaryRequestBridge(val handler: BridgeRequestHandler)

class SecondaryRequestBridge(val handler: BridgeRequestHandler)

/** The completer of a future that a callback-style call settles (set, setException, setCancelled). */
class ResultCompleter {
    val future = CompletableFuture<Any?>()

    fun set(value: Any?) = future.complete(value)
    fun setException(t: Throwable) = future.completeExceptionally(t)
    fun setCancelled() = future.cancel(false)
}

/** A result answered on the main thread; errors go through DispatchTask 5. */
class ResultForwarder(@JvmField val delegate: a) : a {
    private val handler = Handler(Looper.getMainLooper())

    override fun a() {
        handler.post { delegate.a() }
    }

    override fun b(details: Any?, code: String?, message: String?) {
        handler.post(DispatchTask(5, this, code, message, details))
    }

    override fun c(value: Any?) {
        handler.post { delegate.c(value) }
    }
}

class ParsedRecord

fun interface RegisteredCallback {
    fun onRecord(record: ParsedRecord)
}

class PendingSurfaceTask {
    var finished = false

    fun finish() {
        finished = true
    }
}

class SurfaceRequestRef

class SurfaceCompleter

class TextureViewSurfaceHost {
    var pendingTask: PendingSurfaceTask? = null
    var surfaceRequest: SurfaceRequestRef? = null
    var surfaceCompleter: SurfaceCompleter? = null
}

interface ListResultCallback {
    fun onError(error: Throwable)
    fun onResult(items: List<*>?)
}

class ListResultHolder(val callback: ListResultCallback)

fun interface SourceFactory {
    fun create(): Any
}

interface SourceCallback

interface SourceErrorCallback

object SourceAdapters {
    fun toSource(factory: SourceFactory) = factory.create()
}

class SourceBinder {
    val callbacks = HashMap<Any, SourceCallback>()
    val errorCallbacks = HashMap<Any, SourceErrorCallback>()

    fun bindCallback(source: Any, callback: SourceCallback) {
        callbacks[source] = callback
    }

    fun bindErrorCallback(source: Any, callback: SourceErrorCallback) {
        errorCallbacks[source] = callback
    }
}

interface LiveDataSource {
    fun sourceId(): String
    fun liveData(): LiveData<*>?
}

class AnimationInfo(val operation: Any)

class AnimationEffect(val info: AnimationInfo)

/** An operation that completes once its last effect does. */
class EffectOperation {
    val effects = ArrayList<AnimationEffect>()
    var completed = false

    fun completeEffect(effect: AnimationEffect) {
        effects.remove(effect)
        if (effects.isEmpty()) completed = true
    }
}

class StateGate(var isActive: Boolean = false)

class ConditionGate(var isEnabled: Boolean = false)

class ActionPayload

fun interface PendingAction {
    fun invoke(payload: ActionPayload)
}

class CameraHandler(val manager: CameraManager)

interface TrafficStatsListener {
    val recordHistory: List<*>
}

object TrafficMerger {
    /** Merges two lists sorted in natural order into one. */
    @Suppress("UNCHECKED_CAST")
    fun mergeSortedTraffic(a: List<*>, b: List<*>): List<*> {
        val merged = ArrayList<Any?>(a.size + b.size)
        var i = 0
        var j = 0
        while (i < a.size || j < b.size) {
            merged += if (j == b.size || i < a.size && (a[i] as Comparable<Any?>) <= b[j]) a[i++] else b[j++]
        }
        return merged
    }
}

// LambdaDispatcher else: the camera graph factory
class GraphConfig

class GraphName(val name: String) {
    class Counter {
        @Volatile @JvmField var value = 0
    }

    companion object {
        @JvmField val counter = Counter()
    }
}

object NameCounter {
    val updater: AtomicIntegerFieldUpdater<GraphName.Counter> = AtomicIntegerFieldUpdater.newUpdater(GraphName.Counter::class.java, "value")
}

class GraphFactory {
    val lock = Any()
    var closed = false
    /** The graphs made, by name. */
    val sessions = LinkedHashMap<String, GraphSession>()

    fun create(config: GraphConfig, name: GraphName) = GraphSession().also { sessions[name.name] = it }
}

class GraphProvider(val factory: GraphFactory)
