/*
 * Bundles many unrelated background jobs into one Runnable. A constructor stores an integer
 * selector and up to three captured values, and run() casts those values back to the types that
 * selector expects before calling the matching job. The jobs cover audio and video encoder
 * control, transport event scheduling, Firebase token deletion and push delivery, native crash
 * scanning, push re-registration, PostHog survey and view handling, Flutter method replies, bitmap
 * pixel export, and file save and pick handling. Many jobs finish by posting a follow-up task to a
 * main-thread handler, and the file-pick job posts a new instance of this class with selector 10
 * to deliver its result.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.lifecycle.Observer

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.posthog.surveys.PostHogDisplayChoiceQuestion
import com.posthog.surveys.PostHogDisplayLinkQuestion
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey

import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs one of several deferred tasks, selected by [kind], on the three captured values.
 */
@Suppress("UNCHECKED_CAST")
class DispatchRunnable : Runnable {
    /**
     * Selects the job in run(). Values 0 to 28 pick a named branch, and any other value falls
     * through to pixel encoding.
     */
    @JvmField val kind: Int
    /**
     * The three captured values have no fixed meaning. Each branch of run() casts them to its own
     * types, so a wrong slot order throws ClassCastException when the task runs, not when it is
     * built.
     */
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?

    /** The callback that scheduleEvent tells of its outcome; only selector 11 sets it. */
    private var scheduleCallback: ScheduleCallback? = null

    constructor(scheduler: TaskScheduler, context: DeliveryContext, callback: ScheduleCallback, event: EventRecord) {
        // Selector 11 routes to scheduleEvent, which reads the scheduler, context and event from
        // first, second and third in that order, and reports to the callback.
        kind = 11
        first = scheduler
        second = context
        third = event
        scheduleCallback = callback
    }

    /**
     * The selector comes from the caller, so the same binder, factory and callback slots serve
     * both branch 5 and branch 6, which differ only in the callback type they cast third to.
     */
    constructor(binder: SourceBinder, adapters: SourceAdapters, factory: SourceFactory, callback: Any?, kind: Int) {
        this.kind = kind
        first = binder
        second = factory
        third = callback
    }

    constructor(callback: EncoderCallback, variant: Int, message: String, cause: Throwable?) {
        kind = 16
        // The cause goes into first and the callback into second because branch 16 reads them from
        // those slots.
        second = callback
        third = message
        first = cause
    }

    /**
     * General constructor used by every other selector. The caller must put each value where the
     * selected branch expects it.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    override fun run() {
        when (kind) {
            0 -> {
                // A non-null error wins: the items are delivered only when no error was captured,
                // and a null item list is passed through unchanged.
                val error = first as Throwable?
                val holder = second as ListResultHolder
                val items = third as List<*>?
                if (error != null) {
                    holder.callback.onError(error)
                } else {
                    holder.callback.onResult(items)
                }
            }
            // The device is disconnected only if its stored attribute is still the captured
            // instance; see disconnectDeviceSafely.
            1 -> (first as YoklamaRelay).disconnectDeviceSafely(second as BluetoothDevice, third as DeviceAttribute)
            2 -> (first as AttestPlugin).invokeAndPost(second as MethodCall, third as io.flutter.plugin.common.a)
            3 -> {
                val source = first as AudioSourceController
                val executor = second as Executor
                val callback = third as AudioSourceCallback
                // The callback may only be set while the source state ordinal is 0. Ordinals 1 and
                // 2 raise a failure, and any other ordinal leaves the existing executor and
                // callback unchanged.
                val ordinal = source.state.ordinal
                if (ordinal != 0) {
                    if (ordinal == 1 || ordinal == 2) {
                        Failures.raise("The audio recording callback must be registered before the audio source is started.")
                    }
                } else {
                    source.callbackExecutor = executor
                    source.callback = callback
                }
            }
            4 -> {
                val wrapper = first as AudioStreamWrapper
                val callback = second as AudioStreamCallback
                val executor = third as Executor
                val audioStream = wrapper.audioStream
                // checkState refuses a callback change on a stream that has already started,
                // before anything is modified.
                Checks.checkState("AudioStream can not be started when setCallback.", !audioStream.isStarted.get())
                audioStream.checkNotReleased()
                audioStream.streamCallback = callback
                audioStream.callbackExecutor = executor
                // On API 29 and later, any existing recording callback is unregistered first so it
                // is never registered twice. It is then created once, reused, and registered again
                // with the new executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val recordingCallback = audioStream.recordingCallback
                    if (recordingCallback != null) {
                        AudioRecordApi29.unregisterRecordingCallback(audioStream.audioRecord, recordingCallback)
                    }
                    if (audioStream.recordingCallback == null) {
                        audioStream.recordingCallback = RecordingCallback(audioStream)
                    }
                    AudioRecordApi29.registerRecordingCallback(audioStream.audioRecord, executor, audioStream.recordingCallback)
                }
            }
            5 -> {
                val binder = first as SourceBinder
                val factory = second as SourceFactory
                val callback = third as SourceCallback
                binder.bindCallback(SourceAdapters.toSource(factory), callback)
            }
            6 -> {
                val binder = first as SourceBinder
                val factory = second as SourceFactory
                val callback = third as SourceErrorCallback
                binder.bindErrorCallback(SourceAdapters.toSource(factory), callback)
            }
            7 -> {
                val sources = first as ArrayList<*>
                val observer = second as Observer<Any?>
                val sourceId = third as String
                try {
                    // Only the first source with a matching id loses the observer. If none
                    // matches, nothing happens.
                    val source = sources.firstOrNull { (it as LiveDataSource).sourceId() == sourceId } as LiveDataSource?
                    source?.liveData()?.removeObserver(observer)
                } catch (e: IllegalArgumentException) {
                    // Failures while detaching the observer are ignored.
                }
            }
            8 -> (first as ClassroomFilesPlugin).saveToUri(second as Uri, third as ByteArray)
            9 -> (first as ClassroomFilesPlugin).readPickedFile(second as Uri, third as Set<*>)
            10 -> {
                val plugin = first as ClassroomFilesPlugin
                val name = second as String
                val bytes = third as ByteArray
                plugin.deliverResult(mapOf("name" to name, "bytes" to bytes))
            }
            11 -> scheduleEvent()
            12 -> {
                val container = first as ViewGroup
                val view = second as View
                val effect = third as AnimationEffect
                // endViewTransition lets the container finish removing a view it kept for
                // animation. This step runs before the effect is reported complete.
                container.endViewTransition(view)
                (effect.info.operation as EffectOperation).completeEffect(effect)
            }
            13 -> {
                val gate = first as StateGate
                val onActive = second as Runnable
                val otherwise = third as Runnable
                // Exactly one of the two runnables runs. The choice uses the gate's state at the
                // moment this task executes, not when the task was created.
                if (gate.isActive) {
                    onActive.run()
                } else {
                    otherwise.run()
                }
            }
            14 -> {
                val gate = first as ConditionGate
                val onEnabled = second as Runnable
                val otherwise = third as Runnable
                if (gate.isEnabled) {
                    onEnabled.run()
                } else {
                    otherwise.run()
                }
            }
            15 -> (first as EmojiFontLoader).initEmojiCompat(second as EmojiInitCallback, third as ThreadPoolExecutor)
            16 -> {
                // The message and optional cause are wrapped in one EncodeException, so the
                // callback receives a single error object.
                val callback = second as EncoderCallback
                val message = third as String
                val cause = first as Throwable?
                callback.onEncodeError(EncodeException(message, cause))
            }
            17 -> finishEncoderStop()
            18 -> {
                val registry = first as ObserverRegistry
                val observer = second as StateObserver
                val executor = third as Executor
                // The observer is registered before its first notification. It is then sent the
                // current state on its own executor right away, so it does not have to wait for
                // the next change.
                registry.observers.put(observer, executor)
                executor.execute(ObserverNotifyTask(7, observer, registry.currentState))
            }
            19 -> {
                val bufferHandler = first as EncoderBufferHandler
                val executor = second as Executor
                val callback = third as EncoderCallback?
                val encoder = bufferHandler.encoder
                // Nothing is posted once the encoder is in ERROR. A null callback makes
                // requireNonNull throw, and that exception is not caught here; only a rejected
                // executor is logged.
                if (encoder.state != EncoderState.ERROR) {
                    try {
                        val checkedCallback = Objects.requireNonNull(callback)
                        executor.execute(EncoderCallbackTask(checkedCallback, 1))
                    } catch (e: RejectedExecutionException) {
                        CameraLog.error(encoder.tag, "Unable to post to the supplied executor.", e)
                    }
                }
            }
            20 -> {
                val service = first as FirebaseMessagingService
                val intent = second as Intent
                val completion = third as TaskCompletionSource<Void?>
                try {
                    service.b(intent)
                } finally {
                    // Completing in finally releases anyone waiting on the task even when handling
                    // the intent throws. The result is null either way, and any exception still
                    // propagates out of run().
                    completion.setResult(null)
                }
            }
            21 -> deleteMessagingToken()
            22 -> dispatchPushMessage()
            23 -> (first as SurveysDelegate).publishSurvey(second as String, third as PostHogDisplaySurvey)
            24 -> scanNativeCrashes()
            25 -> reRegisterPushSubscription()
            26 -> (third as SessionReplayIntegration).removeViewTreeObserverListeners(first as View, second as DrawListeners)
            27 -> (first as SessionReplayIntegration).reconcileState(second as PostHogStorage?, third as String)
            28 -> runAndReply()
            else -> encodePixels()
        }
    }

    private fun scheduleEvent() {
        val scheduler = first as TaskScheduler
        val context = second as DeliveryContext
        val backendName = context.backendName
        val event = third as EventRecord
        val logger = TaskScheduler.logger
        val callback = scheduleCallback!!
        try {
            // An unknown backend name is logged and passed to the callback as an
            // IllegalArgumentException. The event is dropped and no exception leaves this method.
            val backend = scheduler.backendRegistry.get(backendName)
            if (backend == null) {
                val message = "Transport backend '$backendName' is not registered"
                logger.warning(message)
                callback.onSchedule(IllegalArgumentException(message))
            } else {
                val decorated = (backend as DefaultTransportBackend).decorate(event)
                // The decorated event is persisted by a PersistEventTask inside the guard's
                // critical section. Any exception from lookup, decoration or persistence is caught
                // below, logged with its message and passed to the callback.
                scheduler.guard.runCriticalSection(PersistEventTask(scheduler, context, decorated, 0))
                callback.onSchedule(null)
            }
        } catch (e: Exception) {
            logger.warning("Error scheduling event " + e.message)
            callback.onSchedule(e)
        }
    }

    private fun finishEncoderStop() {
        val encoder = first as MediaEncoder
        val encodedData = second as ArrayList<*>
        val onStopped = third as Runnable
        // In ERROR state the codec is left untouched, but the stop callback and the state
        // transitions below still run.
        if (encoder.state != EncoderState.ERROR) {
            if (!encodedData.isEmpty()) {
                CameraLog.debug(encoder.tag, "encoded data and input buffers are returned")
            }
            // Surface input that is not force-stopped, on devices without the listed quirk, is
            // flushed or stopped according to stopInsteadOfFlush and marks resetSkipped. Every
            // other case calls stop() on the codec.
            if (encoder.input is SurfaceInput && !encoder.forceStop &&
                DeviceQuirks.quirks.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
            ) {
                val stopInsteadOfFlush = encoder.stopInsteadOfFlush
                val tag = encoder.tag
                if (stopInsteadOfFlush) {
                    CameraLog.debug(tag, "mMediaCodec.stop()")
                    encoder.mediaCodec.stop()
                } else {
                    CameraLog.debug(tag, "mMediaCodec.flush()")
                    encoder.mediaCodec.flush()
                }
                // Setting resetSkipped makes the later reset() call be skipped for this stop.
                encoder.resetSkipped = true
            } else {
                CameraLog.debug(encoder.tag, "mMediaCodec.stop()")
                encoder.mediaCodec.stop()
            }
        }
        // The stop callback runs before state handling, and the state is read after it. A state
        // change made by the callback therefore decides what follows.
        onStopped.run()
        val state = encoder.state
        // A pending release releases instead of reconfiguring. Otherwise the encoder returns to
        // CONFIGURED and starts again if a start was requested while stopping; for example,
        // PENDING_START_PAUSED leads to start() followed by pause().
        if (state == EncoderState.PENDING_RELEASE) {
            encoder.releaseInternal()
        } else {
            if (!encoder.resetSkipped) {
                encoder.reset()
            }
            encoder.setState(EncoderState.CONFIGURED)
            if (state == EncoderState.PENDING_START || state == EncoderState.PENDING_START_PAUSED) {
                encoder.start()
                if (state == EncoderState.PENDING_START_PAUSED) {
                    encoder.pause()
                }
            }
        }
    }

    private fun deleteMessagingToken() {
        val messaging = first as FirebaseMessaging
        val completion = second as TaskCompletionSource<Void?>
        val tokenHolder = third as TokenValue
        try {
            val rpc = messaging.d
            val gmsAvailable = rpc.isGmsAvailable()
            val task: Task<*>
            // The deletion path depends on GMS being available with a version code at or above the
            // threshold. The newer path fetches the installation id and chains two continuations
            // on a new background executor. The older path sends an RPC whose bundle carries
            // delete=1 for the default sender id.
            if (gmsAvailable && rpc.metadata.gmsVersionCode() >= 261200000) {
                val service = BackgroundExecutors.newExecutor()
                task = rpc.installations.fetchId()
                    .continueWithTask(service, TokenDeleteContinuation(rpc, service, 0))
                    .continueWithTask(service, ResponseExtractor(rpc, 0))
            } else {
                val channel = rpc.rpcChannel
                val bundle = Bundle()
                bundle.putString("delete", "1")
                task = channel.startRpc(MessagingMetadata.defaultSenderId(channel.app), bundle, gmsAvailable)
                    .continueWith(InlineExecutor(2), ResponseContinuation(channel))
            }
            // Tasks.await blocks until the deletion finishes and throws if it fails, so this job
            // must not run on the main thread. A failure skips everything below and goes to
            // setException.
            Tasks.await(task)
            FirebaseMessaging.e(messaging.b).b(messaging.f(), MessagingMetadata.defaultSenderId(messaging.a))
            // The completion succeeds only after both the await and the store update above have
            // succeeded.
            completion.setResult(null)
            messaging.j(tokenHolder.value, true)
        } catch (e: Exception) {
            completion.setException(e)
        }
    }

    private fun dispatchPushMessage() {
        val message = first as PushMessage
        val context = second as Context
        val pendingResult = third as BroadcastReceiver.PendingResult
        try {
            // Only messages with a notification are kept in the shared store; data-only messages
            // are not stored.
            if (message.notification() != null) {
                SharedStore.getInstance().storeMessage(message)
            }
            // In the foreground, the message goes to a lazily created singleton LiveData.
            // postValue hands it to the main thread, where only the latest of several quick posts
            // is delivered.
            if (AppState.isForeground(context)) {
                if (MessageLiveData.instance == null) {
                    MessageLiveData.instance = MessageLiveData()
                }
                MessageLiveData.instance!!.postValue(message)
            } else {
                val intent = Intent(context, FlutterFirebaseMessagingBackgroundService::class.java)
                // The message is flattened to a byte array through a Parcel so it can travel as an
                // intent extra to the background service.
                val parcel = Parcel.obtain()
                message.writeToParcel(parcel, 0)
                intent.putExtra("notification", parcel.marshall())
                parcel.recycle()
                val data = message.data
                // The original priority is preferred, and the current priority is the fallback.
                // Only "high" maps to 1, which the service receives as true; "normal" (2) and
                // anything else or missing (0) give false.
                var priority = data.getString("google.original_priority")
                if (priority == null) {
                    priority = data.getString("google.priority")
                }
                val originalPriority = when (priority) {
                    "high" -> 1
                    "normal" -> 2
                    else -> 0
                }
                FlutterFirebaseMessagingBackgroundService.d(context, intent, originalPriority == 1)
            }
        } finally {
            // The pending broadcast result is always finished, even if storing or dispatching
            // throws.
            pendingResult.finish()
        }
    }

    private fun scanNativeCrashes() {
        val scanner = first as NativeCrashScanner
        val optInWrite = second as Future<*>?
        val session = third as ScanSession
        val config = scanner.config
        // A null opt-in future skips the scan with a log line.
        if (optInWrite != null) {
            try {
                // Waits at most five seconds for the opt-in write. A timeout or failure lands in
                // the Throwable branch and skips the scan.
                optInWrite.get(5L, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt()
                config.logger.log("Native crash scan skipped until the opt-in is recorded.")
                return
            } catch (e: Throwable) {
                config.logger.log("Waiting for the opt-in to be recorded failed: $e.")
                config.logger.log("Native crash scan skipped until the opt-in is recorded.")
                return
            }
            try {
                // The cutoff is the current time minus the configured maximum age. For example, a
                // time of 1,000,000 ms with a max age of 600,000 ms gives a cutoff of 400,000 ms.
                val cutoff = config.dateProvider.currentTimeMillis() - (scanner.maxAge.invoke() as Number).toLong()
                try {
                    scanner.scan(session, SharedStore(scanner.storage, 0), cutoff)
                } finally {
                    // finishScan runs whether or not scan throws, and either failure is then only
                    // logged.
                    scanner.finishScan()
                }
            } catch (e: Throwable) {
                config.logger.log("Native crash scan failed: $e.")
            }
            return
        }
        config.logger.log("Native crash scan skipped until the opt-in is recorded.")
    }

    private fun reRegisterPushSubscription() {
        val registrar = first as PushRegistrar
        val registerableAppIds = second as Set<*>
        val onDone = third as () -> Unit
        try {
            // No subscription, or one whose app id is not in the registerable set, ends the job
            // early. The finally block still invokes onDone.
            val subscription = registrar.currentSubscription() ?: return
            if (!registerableAppIds.contains(subscription.appId())) {
                return
            }
            // A block reason is cleared in memory first and then written to the subscription file
            // as UTF-8 JSON. A write failure is only logged and does not stop the re-registration
            // below.
            if (subscription.blockReason() != null) {
                val cleared = PushSubscription.withBlockReason(subscription, null)
                registrar.subscription = cleared
                val file = registrar.subscriptionFile.value
                if (file != null) {
                    try {
                        // Parent directories are created so the first write to a new location does
                        // not fail.
                        file.parentFile?.mkdirs()
                        FileOutputStream(file).use { stream ->
                            val serializer = registrar.config.serializer
                            val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                            serializer.gson.toJson(cleared, SubscriptionTypeToken().type, writer)
                            // The writer is flushed explicitly because use() closes only the file
                            // stream, and data still buffered in the writer would otherwise never
                            // reach the file.
                            writer.flush()
                        }
                    } catch (e: Throwable) {
                        registrar.config.logger.log("Failed to persist push subscription: $e.")
                    }
                }
            }
            // Failure count, backoff, in-flight and rejected flags are reset so that
            // register(true) starts from a fresh retry state instead of waiting out an earlier
            // backoff.
            registrar.failureCount = 0
            registrar.backoffUntil = 0L
            registrar.inFlight = false
            registrar.rejected = false
            registrar.config.logger.log("Push app_id " + subscription.appId() + " became registerable; re-registering.")
            registrar.register(true)
        } finally {
            onDone.invoke()
        }
    }

    private fun runAndReply() {
        val action = first as () -> Any?
        val mainHandler = (second as FlutterBridgePlugin).mainHandler
        val result = third as io.flutter.plugin.common.a
        // Whatever the action returns is discarded. The reply posted to the main handler reports
        // only success or the thrown error.
        try {
            action.invoke()
            val reply = ReplySuccessTask(result, 23)
            mainHandler.post(WrappedRunnable(reply, 1))
        } catch (e: Throwable) {
            val reply = TaskInvoker(14, result, e)
            mainHandler.post(WrappedRunnable(reply, 1))
        }
    }

    private fun encodePixels() {
        val mainHandler = (first as FlutterBridgePlugin).mainHandler
        val bitmap = second as Bitmap
        val reply = third as SnapshotReply
        try {
            val width = bitmap.width
            // The pixel count is width times height. For example, a 4 by 3 bitmap gives 12 pixels
            // and a 48-byte output array.
            val pixelCount = bitmap.height * width
            val pixels = IntArray(pixelCount)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The bitmap is recycled as soon as its pixels are copied, so the caller must not use
            // it afterwards.
            bitmap.recycle()
            // ARGB pixels are written out as RGBA bytes.
            val rgba = ByteArray(pixelCount * 4)
            for (i in 0 until pixelCount) {
                val pixel = pixels[i]
                val offset = i * 4
                // Each ARGB int is reordered to R, G, B, A bytes. For example, 0x80FF2010 becomes
                // 0xFF, 0x20, 0x10, 0x80.
                rgba[offset] = (pixel shr 16 and 0xff).toByte()
                rgba[offset + 1] = (pixel shr 8 and 0xff).toByte()
                rgba[offset + 2] = (pixel and 0xff).toByte()
                rgba[offset + 3] = (pixel shr 24 and 0xff).toByte()
            }
            // The result is handed back through the main handler, not on the thread doing the
            // conversion.
            mainHandler.post(PixelResultTask(6, reply, rgba))
        } catch (e: Throwable) {
            // On failure, the bitmap is recycled only if the copy step has not already done so,
            // and the failure reply is posted instead of pixel data.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            mainHandler.post(PixelFailureTask(reply, 1))
        }
    }
}

/**
 * Does nothing for a detached view. Otherwise it removes the draw listener and, when one is set,
 * the global layout listener, and only logs any failure.
 */
private fun SessionReplayIntegration.removeViewTreeObserverListeners(
    activeView: View,
    drawListeners: DrawListeners,
) {
    if (!ViewAttachment.isAttached(activeView)) {
        return
    }

    try {
        activeView.viewTreeObserver?.removeOnDrawListener(drawListeners.onDrawListener)
        val globalLayoutListener = drawListeners.globalLayoutListener
        if (globalLayoutListener != null) {
            activeView.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    } catch (e: Throwable) {
        config.logger.log("Removing the viewTreeObserver failed: $e.")
    }
}

/**
 * Clears the pending flag on every path. The plugin is also set inactive only when it is running,
 * storage is present and enabled, and the person-profiles key is suppressed; in all other cases
 * the active state is left as is.
 */
private fun SessionReplayIntegration.reconcileState(storage: PostHogStorage?, personProfilesKey: String) {
    if (!isRunning()) {
        if (pending) {
            setPending(false)
        }
        return
    }

    if (storage == null || !storage.enabled) {
        if (pending) {
            setPending(false)
        }
        return
    }

    val paused = storage.isSuppressed(personProfilesKey)
    if (paused) {
        if (pending) {
            setPending(false)
        }
        setActive(false)
        return
    }

    if (pending) {
        setPending(false)
    }
}

/**
 * Sends the survey to the Flutter side only if it is still the active one. A different id is
 * ignored, and a missing channel clears the pending state without sending anything.
 */
private fun SurveysDelegate.publishSurvey(surveyId: String, postHogDisplaySurvey: PostHogDisplaySurvey) {
    if (activeSurveyId == surveyId) {
        val currentChannel = channel
        if (currentChannel == null) {
            clearPending()
            return
        }
        val surveyMap =
            mutableMapOf<String, Any?>(
                "id" to postHogDisplaySurvey.id,
                "name" to postHogDisplaySurvey.name,
                "initialQuestionIndex" to postHogDisplaySurvey.initialQuestionIndex,
                "questions" to
                    postHogDisplaySurvey.questions.map { question ->
                        mutableMapOf<String, Any?>(
                            "question" to question.question,
                            "isOptional" to question.isOptional,
                            "id" to question.id,
                        ).apply {
                            put("questionDescription", question.questionDescription)
                            put("questionDescriptionContentType", question.questionDescriptionContentType.value)
                            put("buttonText", question.buttonText)

                            // The type is decided by subclass checks in this order. A question
                            // that is not a link, rating or choice question is sent as "open" with
                            // only the common fields.
                            if (question is PostHogDisplayLinkQuestion) {
                                put("type", "link")
                                put("link", question.link)
                            } else if (question is PostHogDisplayRatingQuestion) {
                                put("type", "rating")
                                put("skipSubmitButton", question.skipSubmitButton)
                                put("ratingType", question.ratingType.value)
                                put("scaleLowerBound", question.scaleLowerBound)
                                put("scaleUpperBound", question.scaleUpperBound)
                                put("lowerBoundLabel", question.lowerBoundLabel)
                                put("upperBoundLabel", question.upperBoundLabel)
                            } else if (question is PostHogDisplayChoiceQuestion) {
                                // Choice questions report multiple_choice or single_choice
                                // depending on isMultipleChoice.
                                put(
                                    "type",
                                    if (question.isMultipleChoice) "multiple_choice" else "single_choice",
                                )
                                put("skipSubmitButton", question.skipSubmitButton)
                                put("choices", question.choices)
                                put("hasOpenChoice", question.hasOpenChoice)
                                put("shuffleOptions", question.shuffleOptions)
                            } else {
                                put("type", "open")
                            }
                        }
                    },
            )
        val appearance = postHogDisplaySurvey.appearance
        if (appearance != null) {
            // Appearance is added only when present. Its content-type fields may be null and are
            // then sent as null.
            surveyMap["appearance"] =
                mapOf(
                    "fontFamily" to appearance.fontFamily,
                    "backgroundColor" to appearance.backgroundColor,
                    "borderColor" to appearance.borderColor,
                    "submitButtonColor" to appearance.submitButtonColor,
                    "submitButtonText" to appearance.submitButtonText,
                    "submitButtonTextColor" to appearance.submitButtonTextColor,
                    "textColor" to appearance.textColor,
                    "descriptionTextColor" to appearance.descriptionTextColor,
                    "ratingButtonColor" to appearance.ratingButtonColor,
                    "ratingButtonActiveColor" to appearance.ratingButtonActiveColor,
                    "inputBackground" to appearance.inputBackground,
                    "inputTextColor" to appearance.inputTextColor,
                    "placeholder" to appearance.placeholder,
                    "surveyPopupDelaySeconds" to appearance.surveyPopupDelaySeconds,
                    "displayThankYouMessage" to appearance.displayThankYouMessage,
                    "thankYouMessageHeader" to appearance.thankYouMessageHeader,
                    "thankYouMessageDescription" to appearance.thankYouMessageDescription,
                    "thankYouMessageDescriptionContentType" to appearance.thankYouMessageDescriptionContentType?.value,
                    "thankYouMessageCloseButtonText" to appearance.thankYouMessageCloseButtonText,
                    "displayIntroScreen" to appearance.displayIntroScreen,
                    "introScreenHeader" to appearance.introScreenHeader,
                    "introScreenDescription" to appearance.introScreenDescription,
                    "introScreenDescriptionContentType" to appearance.introScreenDescriptionContentType?.value,
                    "introScreenButtonText" to appearance.introScreenButtonText,
                )
        }
        val startDate = postHogDisplaySurvey.startDate
        if (startDate != null) {
            // Dates are sent as their time value. A missing date leaves the key out rather than
            // sending null.
            surveyMap["startDate"] = startDate.time
        }
        val endDate = postHogDisplaySurvey.endDate
        if (endDate != null) {
            surveyMap["endDate"] = endDate.time
        }
        // plus returns a new map, so presentationId carries the surveyId argument alongside the
        // survey's own id. No result callback is passed.
        currentChannel.invokeMethod(
            "showSurvey",
            surveyMap.plus("presentationId" to surveyId),
            null,
        )
    }
}

/**
 * Runs the call on the current thread and always answers through the main handler. A return value
 * is sent as a success, an AttestException as an error with its own code after its code and message
 * are logged, and any other exception as internal_error.
 */
private fun AttestPlugin.invokeAndPost(
    call: MethodCall,
    result: io.flutter.plugin.common.a,
) {
    val handler = uiHandler
    try {
        val value = handle(call)
        handler.post { result.success(value) }
    } catch (e: AttestException) {
        Log.w("YoklamaAttest", "${call.a}: ${e.code}: ${e.message}")
        handler.post { result.error(e.code, e.message, null) }
    } catch (e: Exception) {
        handler.post { result.error("internal_error", e.message, null) }
    }
}

/**
 * Looks up a font provider, gives its loader the supplied executor under the loader's lock, then
 * starts loading. A missing provider or any thrown error reports failure to the callback and shuts
 * the executor down.
 */
private fun EmojiFontLoader.initEmojiCompat(
    callback: EmojiInitCallback,
    threadPoolWorker: ThreadPoolExecutor,
) {
    try {
        val providerInfo = FontProviderLookup.find(context) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
        val loader = providerInfo.metadataLoader as EmojiFontProvider
        synchronized(loader.lock) {
            loader.executor = threadPoolWorker
        }
        providerInfo.metadataLoader.load(EmojiLoadListener(callback, threadPoolWorker))
    } catch (t: Throwable) {
        callback.onFailed(t)
        threadPoolWorker.shutdown()
    }
}

/**
 * Removes the entry and cancels the connection only when the stored attribute is the same instance
 * as the captured one. A newer attribute stored for the same address in the meantime is therefore
 * kept.
 */
private fun YoklamaRelay.disconnectDeviceSafely(device: BluetoothDevice, attribute: DeviceAttribute) {
    val value = attributes.get(device.address)
    if (value === attribute) {
        attributes.remove(device.address)
        gattServer?.cancelConnection(
            device,
        )
    }
}

/**
 * Opens the URI in write mode, writes all bytes and posts the success task. A null stream or any
 * exception posts an error task instead, and the caller's array is zeroed in both cases.
 */
private fun ClassroomFilesPlugin.saveToUri(uri: Uri, bytes: ByteArray) {
    val handler = mainHandler
    try {
        val stream = context.contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalArgumentException("Dosya konumu a\u00e7\u0131lamad\u0131.")
        stream.use { it.write(bytes) }
        handler.post(FileTask(this, 10))
    } catch (e: Exception) {
        handler.post(FileErrorTask(this, e, 1))
    } finally {
        // The file contents are cleared from memory once written.
        bytes.fill(0)
    }
}

/**
 * Reads a picked document into memory under a size limit, derives a usable file name, checks its
 * extension against the allowed set and posts the name and bytes back as a selector 10 task. Every
 * failure is posted as an error task.
 */
private fun ClassroomFilesPlugin.readPickedFile(uri: Uri, allowedExtensions: Set<*>) {
    val handler = mainHandler
    try {
        val contentResolver = context.contentResolver
        var name = ""
        val cursor = contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex("_display_name")
                if (nameIndex >= 0) {
                    name = it.getString(nameIndex) ?: ""
                }
                val sizeIndex = it.getColumnIndex("_size")
                // The reported size is checked before the stream is opened. A missing or null size
                // column skips this check, but the running count below still enforces the limit of
                // 5242880 bytes, which is 5 × 1024 × 1024.
                if (sizeIndex >= 0 && !it.isNull(sizeIndex) && it.getLong(sizeIndex) > 5242880L) {
                    throw IllegalArgumentException("Dosya en fazla 5 MB olabilir.")
                }
            }
        }
        val stream = contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Dosya okunamad\u0131. Telefona indirilmi\u015f bir dosya se\u00e7in.")
        val bytes = stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(32768)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                // The limit is tested before each write. For example, 5,230,000 bytes already read
                // plus a full 32,768-byte chunk gives 5,262,768, which is above 5,242,880, so
                // reading stops with an error.
                if (output.size() + read > 5242880) {
                    throw IllegalArgumentException("Dosya en fazla 5 MB olabilir.")
                }
                output.write(buffer, 0, read)
            }
            // A stream that yields no bytes is rejected as empty.
            if (output.size() <= 0) {
                throw IllegalArgumentException("Dosya bo\u015f.")
            }
            output.toByteArray()
        }
        // Any path part is removed for both separator styles and the name is cut to 180
        // characters; for example, "dir/sub\scan.pdf" becomes "scan.pdf". A blank result falls
        // back to "mazeret".
        name = name.substringAfterLast('/').substringAfterLast('\\').take(180)
        if (name.isBlank()) {
            name = "mazeret"
        }
        if (!name.contains('.')) {
            // Guess the extension from the file header, then from the reported MIME type.
            val guessedExtension: String? =
                if (bytes.size >= 3 && bytes[0] == (-1).toByte() && bytes[1] == (-40).toByte() && bytes[2] == (-1).toByte()) {
                    "jpg"
                } else if (bytes.size >= 8 && bytes.take(8).toByteArray().contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) {
                    "png"
                } else {
                    // The MIME lookup returns the first key in mimeTypes whose value equals the
                    // resolver's type. With no match, the name keeps no dot and yields an empty
                    // extension for the check below.
                    mimeTypes.entries.firstOrNull { it.value == contentResolver.getType(uri) }?.key
                }
            if (guessedExtension != null) {
                name = "$name.$guessedExtension"
            }
        }
        // The extension is compared in lower case, so "Scan.PDF" yields "pdf".
        val parsedExtension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (!allowedExtensions.contains(parsedExtension)) {
            throw IllegalArgumentException("Dosya t\u00fcr\u00fc desteklenmiyor. JPG, PNG, PDF veya izin verilen bir belge se\u00e7in.")
        }
        // The result returns through this same class with selector 10, which wraps the name and
        // bytes in a map for deliverResult.
        handler.post(DispatchRunnable(this, name, bytes, 10))
    } catch (e: Exception) {
        handler.post(FileErrorTask(this, e, 0))
    }
}
