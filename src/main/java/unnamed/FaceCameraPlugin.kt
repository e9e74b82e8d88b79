/*
 * Flutter plugin that drives a front camera with an analysis use case and answers method-channel
 * calls for model setup, embedding capture, liveness and blink checks. Heavy work goes to a
 * single-thread executor, while camera binding, timers and blink polling run on the main handler.
 * sessionId, changed under stateLock, is bumped on every release, so tasks and callbacks that
 * captured an older id can tell they are stale. scoreGeneration does the same for the recentScores
 * window under scoreLock. startCamera needs an attached activity that is a LifecycleOwner, and
 * completeStart answers each start request at most once.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

class FaceCameraPlugin : FlutterPlugin, io.flutter.plugin.common.d, StreamListener,
    ActivityAware {
    lateinit var context: Context
    lateinit var methodChannel: MethodChannel
    lateinit var eventChannel: ObservationChannel
    /**
     * Set in onListen and cleared in onCancel; null while no one listens on the event channel.
     */
    var eventSink: ObservationSink? = null
    /**
     * Holds the activity only when it implements LifecycleOwner; startCamera returns early while
     * it is null.
     */
    var lifecycleOwner: LifecycleOwner? = null
    var cameraInstance: CameraInstance? = null
    var frameAnalyzer: FaceFrameAnalyzer? = null
    var cameraProvider: CameraBinder? = null
    /**
     * Read in bindCamera, so a view set after binding is not attached by that bind.
     */
    var previewView: PreviewView? = null
    var preview: CameraPreview? = null
    var imageAnalysis: FrameAnalysis? = null
    /**
     * Default quality thresholds; initialize overwrites every field and falls back to these same
     * numbers for missing arguments.
     */
    val guards = FaceQualityConfig().apply {
        minInterocularPx = 90.0
        maxInterocularPx = 400.0
        minLaplacianVar = 100.0
        minMeanLuma = 60.0
        maxMeanLuma = 220.0
        maxYawDeg = 20.0
        maxPitchDeg = 20.0
        maxRollDeg = 25.0
        frameCacheTtlMs = 1_200L
    }
    val buffers = FrameBuffers()
    val imageProcessor = FaceImageProcessor(guards)
    @Volatile
    var modelRunner: FaceModelRunner? = null
    val operationRunner = ModelRunnerCache()
    /**
     * One thread, so init, capture, liveness and frame-analysis work never overlap and run in
     * submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler for start timers, bind retries and blink polling.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards sessionId, bindingActive and resets of guards together.
     */
    val stateLock = Any()
    /**
     * Window of recent eye scores read by confirmLiveness; touched only under scoreLock.
     */
    val recentScores = ArrayDeque<Float>()
    val scoreLock = Any()
    /**
     * Tasks capture this value when they are queued and compare it later; any release in between
     * makes them stale.
     */
    @Volatile
    var sessionId: Long = 0L
    /**
     * True from the bind attempt until releaseCamera or a failed bind; confirmLiveness answers
     * false while it is false.
     */
    @Volatile
    var bindingActive = false
    /**
     * Increased whenever recentScores is cleared, so a blink check begun on an older window stops.
     */
    var scoreGeneration: Long = 0L

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val appContext: Context = binding.a
        context = appContext
        val messenger = binding.c
        methodChannel = MethodChannel(messenger, METHOD_CHANNEL_NAME).also {
            it.b(this)
        }
        eventChannel = ObservationChannel(messenger, EVENT_CHANNEL_NAME).also {
            it.setStreamListener(this)
        }
        val registry = binding.e
        val codec = DefaultCodec.instance
        // The factory keeps this plugin instance. If the view type is already registered, this
        // factory is dropped and the earlier one stays.
        val factory = FacePreviewFactory(this)
        val factories = registry.factories
        // the preview view type is registered only once
        if (factories.containsKey("ai.yoklama/face_preview")) {
            return
        }
        factories["ai.yoklama/face_preview"] = factory
    }

    /**
     * Unhooks both channels and releases the camera, then queues EngineWipeTask before shutdown.
     * shutdown still runs queued work, so that task runs after pending tasks and nothing new is
     * accepted.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.b(null)
        eventChannel.setStreamListener(null)
        releaseCamera()
        val wipeTask = EngineWipeTask(this, 22)
        executor.execute(wipeTask)
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val activity: Activity? = binding.f()
        // An activity that is not a LifecycleOwner leaves this null, which blocks startCamera.
        lifecycleOwner = activity as? LifecycleOwner
    }

    /**
     * A configuration change is handled as a full detach, so the camera is released and must be
     * started again after reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        releaseCamera()
        lifecycleOwner = null
    }

    /**
     * Dispatches on the method name. Only exceptions thrown on this thread are caught here:
     * ModelFileMissingException is reported as model_file_missing with the file name, and anything
     * else as face_engine_error. Failures inside executor tasks do not reach this catch.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.a) {
                "initialize" -> {
                    guards.minInterocularPx = call.a<Double>("min_interocular_px") ?: 90.0
                    guards.maxInterocularPx = call.a<Double>("max_interocular_px") ?: 400.0
                    guards.minLaplacianVar = call.a<Double>("min_laplacian_var") ?: 100.0
                    guards.minMeanLuma = call.a<Double>("min_mean_luma") ?: 60.0
                    guards.maxMeanLuma = call.a<Double>("max_mean_luma") ?: 220.0
                    guards.maxYawDeg = call.a<Double>("max_yaw_deg") ?: 20.0
                    guards.maxPitchDeg = call.a<Double>("max_pitch_deg") ?: 20.0
                    guards.maxRollDeg = call.a<Double>("max_roll_deg") ?: 25.0
                    // The TTL arrives as an Int and is widened to Long; a missing value gives
                    // 1200L.
                    guards.frameCacheTtlMs = (call.a<Int>("frame_cache_ttl_ms") ?: 1_200).toLong()
                    // Releasing first bumps sessionId, so work still queued for the old camera
                    // sees itself as stale.
                    releaseCamera()
                    val initTask = DispatchTask(
                        4,
                        this,
                        listOf<Any?>(
                            call.a<Any?>("detector"),
                            call.a<Any?>("liveness"),
                            call.a<Any?>("embedding"),
                            call.a<Int>("embedding_size") ?: 128,
                            call.a<Int>("detector_input_size") ?: 640,
                            call.a<Int>("embedding_input_size") ?: 112,
                        ),
                        call,
                        result as io.flutter.plugin.common.a,
                    )
                    // Model loading runs on the executor, which takes it off the calling thread;
                    // DispatchTask gets the raw call and result to answer later.
                    executor.execute(initTask)
                }

                "startCamera" -> startCamera(result as io.flutter.plugin.common.a)
                "captureEmbedding" -> {
                    // A missing transform becomes an empty array; each number is narrowed through
                    // Double to Float, so 1 becomes 1.0f.
                    val rawTransform: Iterable<Number> = call.a<List<Number>>("transform") ?: emptyList()
                    val transform = rawTransform.map { it.toDouble().toFloat() }.toFloatArray()
                    val captureTask = TaskInvoker(5, this, transform)
                    val callResult = result as io.flutter.plugin.common.a
                    // The session is read now and passed with the task, so a release before the
                    // task runs leaves a mismatch that can be detected.
                    val activeSession = sessionId
                    executor.execute(EmbeddingCaptureTask(this, activeSession, captureTask, callResult))
                }

                "stopCamera" -> {
                    releaseCamera()
                    (result as io.flutter.plugin.common.a).c(null)
                }

                "measureLiveness" -> {
                    val readTask = LivenessReadTask(this, 9)
                    val callResult = result as io.flutter.plugin.common.a
                    // As with capture, the session at call time travels with the queued read task.
                    val activeSession = sessionId
                    executor.execute(EmbeddingCaptureTask(this, activeSession, readTask, callResult))
                }

                "evaluateBlink" -> evaluateBlink(
                    timeoutMs = (call.a<Int>("timeout_ms") ?: 6_000).toLong(),
                    result = result as io.flutter.plugin.common.a,
                )

                "wipeBuffers" -> {
                    // Resets quality state and the score window without touching the camera
                    // binding; the generation bump makes any running blink check pass false to its
                    // result.
                    synchronized(stateLock) { guards.reset() }
                    synchronized(scoreLock) {
                        recentScores.clear()
                        scoreGeneration += 1L
                    }
                    (result as io.flutter.plugin.common.a).c(null)
                }

                else -> (result as io.flutter.plugin.common.a).a()
            }
        } catch (error: ModelFileMissingException) {
            (result as io.flutter.plugin.common.a).b(null, "model_file_missing", error.fileName)
        } catch (throwable: Throwable) {
            (result as io.flutter.plugin.common.a).b(null, "face_engine_error", throwable.message)
        }
    }

    /**
     * Starts a fresh blink window by clearing old scores, taking a new generation and capping the
     * wait at 15 s. A timeoutMs of 20000 becomes 15000; a negative one becomes 0, which still
     * allows one scan before false is passed back.
     */
    fun evaluateBlink(timeoutMs: Long, result: io.flutter.plugin.common.a) {
        val activeSession = sessionId
        val generation = synchronized(scoreLock) {
            recentScores.clear()
            scoreGeneration = 1L + scoreGeneration
            scoreGeneration
        }
        val deadline = SystemClock.elapsedRealtime() + timeoutMs.coerceIn(0L, 15_000L)
        // The first poll runs on the calling thread; later polls are posted to the main handler.
        confirmLiveness(this, activeSession, result, deadline, generation)
    }

    /**
     * Begins an asynchronous start whose single answer comes from whichever callback reaches
     * completeStart first: the 15 s deadline task or the provider-load and bind chain. The Ref
     * cells let all these callbacks share one delivered flag, the start session and both timers.
     */
    fun startCamera(result: io.flutter.plugin.common.a) {
        val owner = lifecycleOwner
        if (owner == null) {
            DebugLog.fail("Activity yok")
            return
        }
        // Releasing first also bumps sessionId before the value is captured into startSession
        // below.
        releaseCamera()
        if (context.checkSelfPermission(Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            result.b(null, "camera_permission_denied", "Camera permission was not granted")
            return
        }
        // startSession is a cell rather than a plain value because bindCamera moves it forward
        // after a failed bind, so a retry stays current.
        val startSession = Ref.LongRef()
        startSession.element = sessionId
        val delivered = Ref.BooleanRef()
        val fallbackTimer = Ref.ObjectRef<Runnable?>()
        val startupDeadline = Ref.ObjectRef<Runnable?>()
        val deadline = StartupDeadlineTask(
            this,
            delivered,
            startSession,
            owner,
            startupDeadline,
            fallbackTimer,
            result,
            0,
        )
        // The deadline task is stored in its own cell so completeStart can remove it from the
        // handler.
        startupDeadline.element = deadline
        mainHandler.postDelayed(deadline, START_TIMEOUT_MS)
        val sharedBinder = CameraBinder.shared
        val providerFuture = CameraBinderLoader.load(context)
        val startupTask = CameraStartTask(
            providerFuture,
            this,
            delivered,
            startSession,
            owner,
            startupDeadline,
            fallbackTimer,
            result,
        )
        // The listener runs on the main handler, so binding happens on the main thread.
        providerFuture.addListener(startupTask, MainThreadExecutor(mainHandler, 0))
    }

    /**
     * Invalidates the current session and score window, detaches the analyzer and unbinds whatever
     * use cases exist. Called again with nothing bound, it only bumps the counters.
     */
    fun releaseCamera() {
        synchronized(stateLock) {
            // Every task, poll and analyzer callback holding the previous id now treats itself as
            // stale.
            sessionId += 1L
            bindingActive = false
            guards.reset()
        }
        synchronized(scoreLock) {
            recentScores.clear()
            scoreGeneration += 1L
        }
        imageAnalysis?.clearAnalyzer()
        val useCases: Collection<BindableUseCase> = listOfNotNull<BindableUseCase>(imageAnalysis, preview)
        // With neither use case present, unbind is skipped, which also covers a provider that was
        // never set.
        if (!useCases.isEmpty()) {
            cameraProvider?.unbind(*useCases.toTypedArray())
        }
        cameraProvider = null
        imageAnalysis = null
        preview = null
    }

    override fun onListen(sink: ObservationSink?) {
        eventSink = sink
    }

    override fun onCancel() {
        eventSink = null
    }

    companion object {
        private const val METHOD_CHANNEL_NAME = "ai.yoklama.face_engine/method"
        private const val EVENT_CHANNEL_NAME = "ai.yoklama.face_engine/observations"
        /**
         * Time after which the startup deadline task fires for an unanswered start.
         */
        private const val START_TIMEOUT_MS = 15_000L

        /**
         * Polls the recorded eye scores until a blink is seen (a dip below 45% of the
         * baseline followed by a recovery above 80%) or the deadline passes.
         */
        @JvmStatic
        fun confirmLiveness(
            plugin: FaceCameraPlugin,
            startSession: Long,
            result: io.flutter.plugin.common.a,
            deadline: Long,
            generation: Long,
        ) {
            // A generation mismatch means the window was cleared after this check began, so the
            // snapshot is discarded. Copying with toList lets the scan run outside the lock.
            val scores = synchronized(plugin.scoreLock) {
                if (generation != plugin.scoreGeneration) null else plugin.recentScores.toList()
            }
            // A released or restarted camera, an inactive binding or a replaced window ends the
            // check with false.
            if (!plugin.bindingActive || startSession != plugin.sessionId || scores == null) {
                result.c(false)
                return
            }
            // The first three scores form the baseline and the rest are scanned. Example: scores
            // 0.9, 0.9, 0.9, 0.5, 0.3, 0.8 give a baseline of 0.9; 0.5 is not below 0.405, 0.3 is
            // and marks closed, then 0.8 exceeds 0.72 and true is passed back.
            if (scores.size >= 6) {
                val baseline = scores.take(3).average()
                // A non-positive baseline skips the scan, and polling continues until the
                // deadline.
                if (baseline > 0.0) {
                    var closed = false
                    // Once closed, further low scores change nothing; only a later score above 80%
                    // counts.
                    for (score in scores.drop(3)) {
                        if (!closed && score < 0.45 * baseline) {
                            closed = true
                        } else if (closed && score > 0.8 * baseline) {
                            result.c(true)
                            return
                        }
                    }
                }
            }
            // The deadline is checked after the scan, so scores already recorded get one look even
            // when the time is up.
            if (SystemClock.elapsedRealtime() >= deadline) {
                result.c(false)
                return
            }
            // Polls again every 80 ms with the same session and generation, so a release or wipe
            // ends the loop at the next pass.
            plugin.mainHandler.postDelayed(
                Runnable {
                    confirmLiveness(plugin, startSession, result, deadline, generation)
                },
                80L,
            )
        }

        /** True while the start request is still unanswered and belongs to the current session and activity. */
        @JvmStatic
        fun isStartCurrent(
            delivered: Ref.BooleanRef,
            startSession: Ref.LongRef,
            plugin: FaceCameraPlugin,
            owner: LifecycleOwner,
        ): Boolean = !delivered.element && startSession.element == plugin.sessionId &&
            plugin.lifecycleOwner === owner

        /** Answers the start request once and cancels its pending timers. */
        @JvmStatic
        fun completeStart(
            delivered: Ref.BooleanRef,
            plugin: FaceCameraPlugin,
            startupDeadline: Ref.ObjectRef<Runnable?>,
            fallbackTimer: Ref.ObjectRef<Runnable?>,
            result: io.flutter.plugin.common.a,
            code: String?,
            message: String?,
        ) {
            // Later calls return here, so racing timers, cancellations and failures never answer
            // twice.
            if (delivered.element) {
                return
            }
            delivered.element = true
            val deadline = startupDeadline.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property startupDeadline has not been initialized"
                )
            // Both timers are removed, so neither the deadline task nor FallbackBindTask fires
            // after the answer.
            plugin.mainHandler.removeCallbacks(deadline)
            val fallback = fallbackTimer.element
            if (fallback != null) {
                plugin.mainHandler.removeCallbacks(fallback)
            }
            // A null code answers through c with null; any other code goes through b with the
            // message.
            if (code == null) {
                result.c(null)
                return
            }
            result.b(null, code, message)
        }

        /**
         * Builds an analysis and a preview use case and binds both with the front lens selector to
         * owner. When frontFirst is set, it adds a resolution selector built from size and
         * schedules FallbackBindTask after 5 s. If binding throws, it invalidates the session; the
         * frontFirst attempt retries after 400 ms if the start is still current, and otherwise
         * everything is released and camera_unavailable is reported.
         */
        @JvmStatic
        fun bindCamera(
            size: Size?,
            plugin: FaceCameraPlugin,
            startSession: Ref.LongRef,
            provider: CameraBinder,
            owner: LifecycleOwner,
            fallbackTimer: Ref.ObjectRef<Runnable?>,
            delivered: Ref.BooleanRef,
            startupDeadline: Ref.ObjectRef<Runnable?>,
            result: io.flutter.plugin.common.a,
            frontFirst: Boolean,
        ) {
            // A start that was already answered, replaced by a newer session or moved to another
            // activity is closed as camera_cancelled; completeStart ignores this if an answer
            // already went out.
            if (!isStartCurrent(delivered, startSession, plugin, owner)) {
                completeStart(
                    delivered,
                    plugin,
                    startupDeadline,
                    fallbackTimer,
                    result,
                    "camera_cancelled",
                    "Camera start cancelled",
                )
                return
            }
            val builder = UseCaseConfigBuilder(0)
            builder.options.insertOption(AnalysisConfig.strategyOption, 0)
            // Only the frontFirst attempt sets a resolution selector; otherwise the analysis
            // config has none.
            if (frontFirst) {
                val aspect = AspectRatioRule.preferred
                val resolution = ResolutionRule(3, size)
                val selection = ResolutionChoice(aspect, resolution, null)
                builder.options.insertOption(OutputConfig.resolutionSelectorOption, selection)
            }
            // The options are copied into the config, so later changes to builder do not affect
            // it.
            val config = AnalysisConfig(ConfigOptions.copyOf(builder.options))
            OutputConfig.validate(config)
            val analysis = FrameAnalysis(config)
            val cameraPreview = UseCaseConfigBuilder(2).build()
            plugin.imageAnalysis = analysis
            plugin.preview = cameraPreview
            // The preview surface is attached only if a view already exists at bind time.
            val view = plugin.previewView
            if (view != null) {
                cameraPreview.setSurfaceProvider(view.surfaceProvider)
            }
            // The analyzer gets both the session fixed at bind time and the shared startSession
            // cell.
            val session = startSession.element
            // A new flag is made for each bind attempt, so a retry never inherits the previous
            // attempt's state.
            val inFlight = AtomicBoolean(false)
            analysis.setAnalyzer(
                plugin.executor,
                FrameAnalyzerCallback(
                    inFlight,
                    plugin,
                    session,
                    delivered,
                    startSession,
                    owner,
                    startupDeadline,
                    fallbackTimer,
                    result,
                ),
            )
            try {
                // Set before the bind attempt; the catch block clears it again if binding throws.
                plugin.bindingActive = true
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis, cameraPreview)
                // Without frontFirst no fallback timer is scheduled, so this attempt relies on the
                // deadline task alone.
                if (!frontFirst) {
                    return
                }
                val fallback = FallbackBindTask(
                    session,
                    plugin,
                    startSession,
                    provider,
                    delivered,
                    owner,
                    size,
                    fallbackTimer,
                    startupDeadline,
                    result,
                )
                // FallbackBindTask is posted for 5 s later and kept in fallbackTimer, so
                // completeStart can cancel it once the start is answered.
                plugin.mainHandler.postDelayed(fallback, 5000L)
                fallbackTimer.element = fallback
            } catch (e: Exception) {
                // Invalidates the session as releaseCamera would, then moves startSession to the
                // new id, so this start request still passes isStartCurrent for a retry.
                synchronized(plugin.stateLock) {
                    plugin.bindingActive = false
                    plugin.sessionId += 1L
                    startSession.element = plugin.sessionId
                    plugin.guards.reset()
                }
                synchronized(plugin.scoreLock) {
                    plugin.recentScores.clear()
                    plugin.scoreGeneration += 1L
                }
                // Removes only this attempt's use cases and clears the plugin's references to
                // them, so releaseCamera finds nothing left to unbind.
                analysis.clearAnalyzer()
                provider.unbind(analysis, cameraPreview)
                plugin.imageAnalysis = null
                plugin.preview = null
                // Only the frontFirst attempt retries, through RetryBindTask after 400 ms. A
                // failure without frontFirst, or a start no longer current, releases the camera
                // and reports camera_unavailable with the exception message.
                if (frontFirst && isStartCurrent(delivered, startSession, plugin, owner)) {
                    plugin.mainHandler.postDelayed(
                        RetryBindTask(
                            plugin,
                            size,
                            startSession,
                            provider,
                            owner,
                            fallbackTimer,
                            delivered,
                            startupDeadline,
                            result,
                        ),
                        400L,
                    )
                } else {
                    plugin.releaseCamera()
                    completeStart(
                        delivered,
                        plugin,
                        startupDeadline,
                        fallbackTimer,
                        result,
                        "camera_unavailable",
                        e.message,
                    )
                }
            }
        }
    }
}
