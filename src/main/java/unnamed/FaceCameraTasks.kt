/*
 * The tasks and callbacks of FaceCameraPlugin: the frame analyzer callback, the camera start's
 * deadline, fallback and retry binds, the preview view factory, and the executor work of capture,
 * liveness and the wipe on engine detach. Each checks the session it was made for, so work for a
 * released camera ends quietly; every answer and event goes through the plugin's main handler.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Receives the analysis frames of one bind on the executor: the first answers the start, each is
 * kept upright as the latest frame and, once models are loaded, checked and sent as an event, its
 * eye score joining the window the blink check reads. Every frame is closed.
 */
class FrameAnalyzerCallback(
    val inFlight: AtomicBoolean,
    val plugin: FaceCameraPlugin,
    val session: Long,
    val delivered: Ref.BooleanRef,
    val startSession: Ref.LongRef,
    val owner: LifecycleOwner,
    val startupDeadline: Ref.ObjectRef<Runnable?>,
    val fallbackTimer: Ref.ObjectRef<Runnable?>,
    val result: io.flutter.plugin.common.a,
) : FrameAnalyzer {
    private var started = false

    override fun analyze(imageProxy: FrameProxy) {
        if (!inFlight.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        try {
            if (session != plugin.sessionId) return
            if (!started) {
                started = true
                plugin.mainHandler.post {
                    if (FaceCameraPlugin.isStartCurrent(delivered, startSession, plugin, owner)) {
                        FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, result, null, null)
                    }
                }
            }
            val frame = upright(ImageProxyConverter.toBitmap(imageProxy), imageProxy.frameInfo.rotationDegrees())
            plugin.imageProcessor.store(frame)
            val analyzer = plugin.frameAnalyzer ?: return
            val verdict = analyzer.analyze(frame, plugin.guards, plugin.buffers)
            val score = verdict.eyeScore
            if (score != null) {
                synchronized(plugin.scoreLock) {
                    if (session == plugin.sessionId) {
                        plugin.recentScores.addLast(score)
                        if (plugin.recentScores.size > 90) plugin.recentScores.removeFirst()
                    }
                }
            }
            plugin.mainHandler.post {
                if (session == plugin.sessionId) plugin.eventSink?.success(verdict.map)
            }
        } finally {
            inFlight.set(false)
            imageProxy.close()
        }
    }

    /** The frame turned clockwise by [degrees], so that it stands upright. */
    private fun upright(frame: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return frame
        val w = frame.width
        val h = frame.height
        val src = FaceImageProcessor.pixels(frame)
        frame.recycle()
        val ow = if (degrees == 180) w else h
        val out = IntArray(w * h) {
            val x = it % ow
            val y = it / ow
            when (degrees) {
                90 -> src[(h - 1 - x) * w + y]
                180 -> src[(h - 1 - y) * w + (w - 1 - x)]
                else -> src[x * w + (w - 1 - y)]
            }
        }
        return Bitmap.createBitmap(out, ow, w * h / ow, Bitmap.Config.ARGB_8888)
    }
}

/** Ends a start that got no frame in time: camera_timeout while it is current, else camera_cancelled. */
class StartupDeadlineTask(
    val plugin: FaceCameraPlugin,
    val delivered: Ref.BooleanRef,
    val startSession: Ref.LongRef,
    val owner: LifecycleOwner,
    val startupDeadline: Ref.ObjectRef<Runnable?>,
    val fallbackTimer: Ref.ObjectRef<Runnable?>,
    val result: io.flutter.plugin.common.a,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (delivered.element) return
        if (FaceCameraPlugin.isStartCurrent(delivered, startSession, plugin, owner)) {
            plugin.releaseCamera()
            FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, result, "camera_timeout", "Camera did not start in time")
        } else {
            FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, result, "camera_cancelled", "Camera start cancelled")
        }
    }
}

/** Binds again without the resolution selector when the first bind gave no frame within 5 s. */
class FallbackBindTask(
    val session: Long,
    val plugin: FaceCameraPlugin,
    val startSession: Ref.LongRef,
    val provider: CameraBinder,
    val delivered: Ref.BooleanRef,
    val owner: LifecycleOwner,
    val size: Size?,
    val fallbackTimer: Ref.ObjectRef<Runnable?>,
    val startupDeadline: Ref.ObjectRef<Runnable?>,
    val result: io.flutter.plugin.common.a,
) : Runnable {
    override fun run() {
        if (fallbackTimer.element === this) fallbackTimer.element = null
        if (delivered.element || session != plugin.sessionId) return
        plugin.imageAnalysis?.clearAnalyzer()
        provider.unbind(*listOfNotNull<BindableUseCase>(plugin.imageAnalysis, plugin.preview).toTypedArray())
        plugin.imageAnalysis = null
        plugin.preview = null
        FaceCameraPlugin.bindCamera(size, plugin, startSession, provider, owner, fallbackTimer, delivered, startupDeadline, result, false)
    }
}

/** The one retry of a failed first bind, without the resolution selector. */
class RetryBindTask(
    val plugin: FaceCameraPlugin,
    val size: Size?,
    val startSession: Ref.LongRef,
    val provider: CameraBinder,
    val owner: LifecycleOwner,
    val fallbackTimer: Ref.ObjectRef<Runnable?>,
    val delivered: Ref.BooleanRef,
    val startupDeadline: Ref.ObjectRef<Runnable?>,
    val result: io.flutter.plugin.common.a,
) : Runnable {
    override fun run() =
        FaceCameraPlugin.bindCamera(size, plugin, startSession, provider, owner, fallbackTimer, delivered, startupDeadline, result, false)
}

/** The platform view factory of ai.yoklama/face_preview: the view is attached at the next bind. */
class FacePreviewFactory(val plugin: FaceCameraPlugin) : PlatformViewRegistry.Factory {
    override fun create(context: Context, viewId: Int, args: Any?): PreviewView = PreviewView(context).also { plugin.previewView = it }
}

/** Runs capture or liveness [work] on the executor and answers with its value; null for a released camera. */
class EmbeddingCaptureTask(
    val plugin: FaceCameraPlugin,
    val session: Long,
    val work: () -> Any?,
    val result: io.flutter.plugin.common.a,
) : Runnable {
    override fun run() {
        try {
            val value = if (session == plugin.sessionId) work() else null
            plugin.mainHandler.post { result.c(value) }
        } catch (e: Throwable) {
            plugin.mainHandler.post(ResultErrorTask(e, result))
        }
    }
}

/** Kind 9: the liveness score of the face in the latest frame, null without a model, frame or face. */
class LivenessReadTask(val plugin: FaceCameraPlugin, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val runner = plugin.modelRunner ?: return null
        if (runner.livenessSession == null) return null
        val frame = plugin.imageProcessor.latestBitmap() ?: return null
        try {
            val face = runner.detect(frame, plugin.buffers) ?: return null
            return runner.liveness(frame, face.box)?.toDouble()
        } finally {
            frame.recycle()
        }
    }
}

/** Kind 22: on engine detach, closes the model sessions and wipes frames, buffers and scores. */
class EngineWipeTask(val plugin: FaceCameraPlugin, val kind: Int) : Runnable {
    override fun run() {
        plugin.operationRunner.clear()
        plugin.modelRunner = null
        plugin.frameAnalyzer = null
        plugin.imageProcessor.clear()
        plugin.buffers.wipe()
        synchronized(plugin.scoreLock) { plugin.recentScores.clear() }
    }
}
