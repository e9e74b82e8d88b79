/*
 * Runs the numbered branches of the shared dispatch types (DispatchRunnable, DispatchTask,
 * TaskInvoker and LambdaDispatcher) under Robolectric; each call passes a branch number next to
 * the objects that branch acts on. Each test builds only what its branches touch, runs them, and
 * checks the visible effect: fields set, callbacks fired, futures settled or Flutter replies sent.
 * Work is kept on the test thread by an inline executor, and anything posted to the main looper is
 * drained with idle() before asserting. Answer records Flutter replies, blank() makes framework
 * objects without running a constructor, and recorder() logs interface calls by method name.
 */
package ai.yoklama.student

import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.posthog.internal.PostHogMemoryPreferences
import com.posthog.internal.replay.PostHogSessionReplayHandler
import com.posthog.surveys.PostHogDisplayChoiceQuestion
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyQuestion
import com.posthog.surveys.PostHogDisplaySurveyRatingType
import com.posthog.surveys.PostHogDisplaySurveyTextContentType
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.a
import io.sentry.IScopes
import io.sentry.ProfileChunk
import io.sentry.SentryNanotimeDate
import io.sentry.SentryOptions
import io.sentry.protocol.SentryId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.*
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import kotlin.jvm.internal.Ref
import kotlin.reflect.KTypeProjection
import kotlin.reflect.typeOf

/** What a Flutter result was answered with. */
class Answer : a {
    /**
     * Holds only the latest reply, and each callback overwrites it. The first element names the
     * kind of reply, and the value stays null until some reply arrives.
     */
    var got: List<Any?>? = null
    /**
     * A reply with no value is kept as the one-element marker list.
     */
    override fun a() { got = listOf("notImplemented") }
    /**
     * The arguments are stored as code, message and details, whatever order they arrive in. So
     * ResultForwarder(answer).b("d", "E1", "boom") later reads as listOf("error", "E1", "boom",
     * "d").
     */
    override fun b(details: Any?, code: String?, message: String?) { got = listOf("error", code, message, details) }
    /**
     * A success is kept as a two-element list, so a null value still differs from no reply.
     */
    override fun c(value: Any?) { got = listOf("ok", value) }
}

/** The library branches of the shared dispatch classes, one test per library, on their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DispatchBranchesTest {
    /**
     * The Robolectric application is shared by all tests for system services, preferences and
     * package-manager shadows. State set through it, such as installed packages, can outlive a
     * single test.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Runs each task on the calling thread before execute() returns, so a callback a branch hands
     * to this executor has already fired when the next assertion runs.
     */
    private val inline = Executor { it.run() }

    /**
     * Robolectric's main looper is paused, so work posted to it (Flutter replies, LiveData posts,
     * draw callbacks) only runs when this drains it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Blocks until the work finishes on a separate thread, so a branch that must not run on the
     * main thread still completes before the test goes on. Any exception comes back wrapped by
     * get().
     */
    private fun offMain(work: () -> Unit) = Executors.newSingleThreadExecutor().submit(work).get()

    /** An instance of a framework class that tests cannot build, with no constructor run. */
    private fun <T> blank(type: Class<T>): T = ReflectionHelpers.getStaticField<Any>(Class.forName("sun.misc.Unsafe"), "theUnsafe")
        .let { type.cast(it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, type)) }

    /** An interface whose calls are recorded by name; [answer] gives each call's value. */
    private inline fun <reified T> recorder(calls: MutableList<Pair<String, List<Any?>>>, crossinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            calls += m.name to (args?.toList() ?: emptyList())
            // The call is logged before answer runs, so it is recorded even if answer throws.
            // Because the default answer is null, callers must give a value for any method whose
            // return type is primitive, since a proxy cannot return null there.
            answer(m.name)
        } as T

    /**
     * Covers the audio source and stream callbacks, encoder state moves, observer registration,
     * muxer track adding and the camera quality lookup.
     */
    @Test
    fun cameraVideoBranchesDriveTheAudioSourceEncoderAndMuxer() {
        val source = AudioSourceController()
        val sourceCallback = object : AudioSourceCallback {}
        DispatchRunnable(source, inline, sourceCallback, 3).run()
        assertSame(sourceCallback, source.callback)
        source.state = AudioSourceState.STARTED
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(source, inline, object : AudioSourceCallback {}, 3).run() }

        // The recorder is built with a 16 kHz mono 16-bit format and a 4096-byte buffer. Only its
        // identity matters to the stream branch.
        val stream = AudioStream(AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096))
        val streamCallback = object : AudioStreamCallback {}
        // Branch 4 sets the stream callback and also a recording callback that points back at the
        // same stream. Setting isStarted at 133 makes the branch refuse with
        // IllegalStateException.
        DispatchRunnable(AudioStreamWrapper(stream), streamCallback, inline, 4).run()
        assertSame(streamCallback, stream.streamCallback)
        assertSame(stream, stream.recordingCallback!!.stream)
        stream.isStarted.set(true)
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(AudioStreamWrapper(stream), streamCallback, inline, 4).run() }

        // This list collects both strings and exceptions. Its first entry is the EncodeException
        // from branch 0, which is why the check at 154 drops one element.
        val events = ArrayList<Any>()
        val encoderCallback = object : EncoderCallback {
            override fun onEncodeStart() { events += "start" }
            override fun onEncodeError(e: EncodeException) { events += e }
        }
        // Branch 0 wraps the IOException in an EncodeException whose message is "boom" and reports
        // it to onEncodeError. The single() shows that onEncodeStart was not called.
        DispatchRunnable(encoderCallback, 0, "boom", IOException("io")).run()
        assertEquals("boom", (events.single() as EncodeException).message)

        // Registering a 64x64 AVC encoder with the codec shadow is what lets createEncoderByType
        // succeed. The frame callback does nothing.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> })
        val format = MediaFormat.createVideoFormat("video/avc", 64, 64)
        val codec = MediaCodec.createEncoderByType("video/avc").apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() }
        val encoder = MediaEncoder("enc", codec, format, object : EncoderInput {})
        // Branch 17 turns PENDING_START_PAUSED into PAUSED and runs the given runnable, which adds
        // "stopped".
        encoder.setState(EncoderState.PENDING_START_PAUSED)
        DispatchRunnable(encoder, ArrayList<Any>(), Runnable { events += "stopped" }, 17).run()
        assertEquals(EncoderState.PAUSED, encoder.state)
        // In the PAUSED state, branch 19 calls onEncodeStart and adds "start". In ERROR at 153 it
        // adds nothing, so events after the first entry is exactly stopped, start.
        DispatchRunnable(EncoderBufferHandler(encoder), inline, encoderCallback, 19).run()
        encoder.setState(EncoderState.ERROR)
        DispatchRunnable(EncoderBufferHandler(encoder), inline, encoderCallback, 19).run()
        assertEquals(listOf("stopped", "start"), events.drop(1))
        // With a SurfaceInput encoder in PENDING_RELEASE, branch 17 ends in RELEASED with
        // resetSkipped true.
        val surfaceEncoder = MediaEncoder("enc", codec, format, SurfaceInput()).apply { setState(EncoderState.PENDING_RELEASE) }
        DispatchRunnable(surfaceEncoder, ArrayList<Any>(), Runnable {}, 17).run()
        assertEquals(EncoderState.RELEASED to true, surfaceEncoder.state to surfaceEncoder.resetSkipped)

        // currentState is set before registering, so the new observer gets "open" at once through
        // the inline executor.
        val registry = ObserverRegistry().apply { currentState = "open" }
        var seen: Any? = null
        val observer = StateObserver { seen = it }
        // Branch 18 stores the observer with the executor it was given, as the lookup in
        // registry.observers at 163 checks.
        DispatchRunnable(registry, observer, inline, 18).run()
        assertEquals("open" to inline, seen to registry.observers[observer])

        // Branch 7 adds a track through the holder's writer and returns its index. The first call
        // returns 1 and the second returns 2.
        val writer = Mp4Writer()
        val adder = MediaTrackAdder(MuxerHolder(writer))
        val rated = MediaFormat.createVideoFormat("video/avc", 64, 64).apply { setFloat("capture-rate", 30f) }
        assertEquals(listOf(1, 2), listOf(TaskInvoker(7, adder, rated).invoke(), TaskInvoker(7, adder, format).invoke()))
        // Only the format with a capture-rate entry adds metadata, so both calls together leave a
        // single entry.
        assertArrayEquals(byteArrayOf(0x41, -16, 0, 0), writer.metadata.single().value)
        writer.closed = true
        // With the writer marked closed, the same branch adds no track and returns null.
        assertNull(TaskInvoker(7, adder, rated).invoke())

        val hdr = DynamicRangeKey("HLG")
        // Only the HLG range has a support table, and that table lists a profile for camera "0".
        DynamicRangeSupport.supportByRange[hdr] = RangeTable(mapOf(34 to mapOf("0" to listOf("profile"))))
        val spec = object : OutputSpec {
            override fun supportedRanges() = linkedSetOf(DynamicRangeKey("SDR"), hdr)
            override fun outputSizes(format: Int) = listOf(Size(1440, 1080), Size(640, 480))
        }
        // Both output sizes have width at most 1440, so the profile accepts them both.
        val profile = object : VideoProfileSupport { override fun supportsSize(width: Int, height: Int) = width <= 1440 }
        val provider = object : VideoCapabilityProvider { override fun findProfile(cameraId: String) = profile.takeIf { cameraId == "0" } }
        // Branch 8 labels 1440x1080 as FHD and 640x480 as SD, in the order the spec lists them. Of
        // the two ranges the spec lists, only the one with a support table is kept.
        val qualities = TaskInvoker(8, provider, CameraInfoRequest("0", spec)).invoke() as QualityResolutionMap
        assertEquals(listOf("FHD" to Size(1440, 1080), "SD" to Size(640, 480)), qualities.sizes.map { it.key.name to it.value })
        assertEquals(setOf(hdr), qualities.ranges)
        // For camera "1" the provider finds no profile, so the map has no sizes.
        assertTrue((TaskInvoker(8, provider, CameraInfoRequest("1", spec)).invoke() as QualityResolutionMap).sizes.isEmpty())
    }

    /**
     * Covers forwarding capture callbacks, settling futures, posting Flutter errors, releasing
     * surfaces, registering callbacks, gating runnables and unregistering camera availability
     * callbacks.
     */
    @Test
    fun cameraCallbackBranchesForwardSettleAndRelease() {
        val seen = ArrayList<Any?>()
        val inner = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, t: TotalCaptureResult) { seen += t }
            override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, f: CaptureFailure) { seen += f }
        }
        // These camera2 types cannot be built in tests. They are only passed through, so objects
        // with no constructor run are enough.
        val session = blank(Class.forName("android.hardware.camera2.impl.CameraCaptureSessionImpl")) as CameraCaptureSession
        val request = blank(CaptureRequest::class.java)
        val result = blank(TotalCaptureResult::class.java)
        val failure = blank(CaptureFailure::class.java)
        // Each callback is handed to the inner callback through the inline executor, so seen holds
        // the result and the failure in call order.
        ForwardingCaptureCallback(inner, inline).run {
            onCaptureCompleted(session, request, result)
            onCaptureFailed(session, request, failure)
        }
        assertEquals(listOf<Any?>(result, failure), seen)

        // The primary bridge finishes normally and the completer's future resolves to null.
        val done = ResultCompleter()
        DispatchTask(PrimaryRequestBridge { seen += it }, BridgeRequest(), done).run()
        assertNull(done.future.get())
        val failed = ResultCompleter()
        // When the bridge throws, the completer settles its future exceptionally instead of
        // letting the exception escape run().
        DispatchTask(SecondaryRequestBridge { throw IllegalStateException("no") }, BridgeRequest(), failed).run()
        assertTrue(failed.future.isCompletedExceptionally)

        val answer = Answer()
        // The error is posted to the main looper, so Answer stays empty until idle() runs.
        ResultForwarder(answer).b("d", "E1", "boom")
        idle()
        assertEquals(listOf("error", "E1", "boom", "d"), answer.got)

        val record = ParsedRecord()
        val registered = RegisteredCallback { seen += it }
        // Branch 6 hands the parsed record to the registered callback through the inline executor.
        DispatchTask(6, CallbackRegistry(), registered, inline, record).run()
        assertSame(record, seen.last())

        // The host's current completer is kept as newer, and branch 9 gets a different completer
        // of its own.
        val host = TextureViewSurfaceHost()
        val pending = PendingSurfaceTask()
        val surface = Surface(SurfaceTexture(0))
        host.pendingTask = pending
        host.surfaceRequest = SurfaceRequestRef()
        host.surfaceCompleter = SurfaceCompleter()
        val newer = host.surfaceCompleter
        // Branch 9 finishes the pending task, releases the surface and clears the pending task and
        // the request. It leaves surfaceCompleter alone because that completer is not the one it
        // was given.
        DispatchTask(9, host, surface, host.surfaceRequest, SurfaceCompleter()).run()
        assertTrue(pending.finished && !surface.isValid)
        assertEquals(listOf(null, null, newer), listOf(host.pendingTask, host.surfaceRequest, host.surfaceCompleter))

        val lists = object : ListResultCallback {
            override fun onError(error: Throwable) { seen += error }
            override fun onResult(items: List<*>?) { seen += items }
        }
        // A non-null error sends the list branch to onError. With null at 238 it delivers the list
        // instead, so the last two entries are error and [1].
        val error = IOException()
        DispatchRunnable(error, ListResultHolder(lists), listOf(1), 0).run()
        DispatchRunnable(null, ListResultHolder(lists), listOf(1), 0).run()
        assertEquals(listOf(error, listOf(1)), seen.takeLast(2))

        // Branches 5 and 6 use the key the lambda returns, "mic", and store the callback in the
        // map that matches its type.
        val binder = SourceBinder()
        val sourceCallback = object : SourceCallback {}
        val errorCallback = object : SourceErrorCallback {}
        DispatchRunnable(binder, SourceAdapters, { "mic" }, sourceCallback, 5).run()
        DispatchRunnable(binder, SourceAdapters, { "mic" }, errorCallback, 6).run()
        assertEquals(mapOf("mic" to sourceCallback), binder.callbacks)
        assertEquals(mapOf("mic" to errorCallback), binder.errorCallbacks)

        val data = MessageLiveData()
        val liveObserver = Observer<Any?> { seen += it }
        data.observeForever(liveObserver)
        val liveSource = object : LiveDataSource {
            override fun sourceId() = "a"
            override fun liveData() = data
        }
        // Branch 7 acts on the source whose id is "a". After that, posting a value does not reach
        // liveObserver: seen gains nothing, so the element two from the end is still the error
        // added at 237.
        DispatchRunnable(arrayListOf(liveSource), liveObserver, "a", 7).run()
        data.postValue(PushMessage(Bundle()))
        idle()
        assertSame(error, seen[seen.size - 2])

        // The effect is listed in its own operation, so branch 12 can mark the operation completed
        // once it handles the effect.
        val operation = EffectOperation()
        val effect = AnimationEffect(AnimationInfo(operation))
        operation.effects += effect
        val container = FrameLayout(context)
        DispatchRunnable(container, View(context), effect, 12).run()
        assertTrue(operation.completed)

        val ran = ArrayList<String>()
        // StateGate(true) runs the first runnable and ConditionGate(false) runs the second.
        // TaskInvoker branch 0 then runs the pending action, giving active, off, action.
        DispatchRunnable(StateGate(true), Runnable { ran += "active" }, Runnable { ran += "idle" }, 13).run()
        DispatchRunnable(ConditionGate(false), Runnable { ran += "on" }, Runnable { ran += "off" }, 14).run()
        val payload = ActionPayload()
        TaskInvoker(0, PendingAction { ran += "action" }, payload).invoke()
        assertEquals(listOf("active", "off", "action"), ran)

        val cameras = context.getSystemService(CameraManager::class.java)!!
        // Each callback is registered with the shadow camera manager. Branches 2, 3 and 4 each
        // remove one of them, by calling the manager directly or going through CameraHandler.
        val availability = List(3) { CameraAvailabilityCallback(null).also { cameras.registerAvailabilityCallback(it, null) } }
        TaskInvoker(2, cameras, availability[0]).invoke()
        TaskInvoker(3, CameraHandler(cameras), availability[1]).invoke()
        TaskInvoker(4, cameras, availability[2]).invoke()
        // The shadow keeps registered callbacks in a static set, so an empty set means all three
        // were removed.
        assertTrue(ReflectionHelpers.getStaticField<Set<*>>(ShadowCameraManager::class.java, "registeredCallbacks").isEmpty())

        val traffic = object : TrafficStatsListener { override val recordHistory = listOf(1, 3, 5) }
        // Branch 99 combines the recorded history 1, 3, 5 with 2, 4 into one ascending list: 1, 2,
        // 3, 4, 5.
        assertEquals(listOf(1, 2, 3, 4, 5), TaskInvoker(99, traffic, listOf(2, 4)).invoke())

        // LambdaDispatcher branch 27 builds a session through the factory and stores it under a
        // name made from the shared counter's current value.
        val factory = GraphFactory()
        val graph = LambdaDispatcher(GraphProvider(factory), 27).invoke(GraphConfig())
        assertSame(graph, factory.sessions["CameraGraph-${GraphName.counter.value}"])
        factory.closed = true
        // Once the factory is closed, the same branch throws IllegalStateException instead of
        // building a session.
        assertThrows(IllegalStateException::class.java) { LambdaDispatcher(GraphProvider(factory), 27).invoke(GraphConfig()) }
    }

    /**
     * Loads the emoji font with and without a font provider, then sends transport events to a
     * registered and an unregistered backend.
     */
    @Test
    fun emojiFontAndTransportBranchesLoadAndStore() {
        val outcomes = ArrayList<Any>()
        val init = object : EmojiInitCallback {
            override fun onLoaded() { outcomes += "loaded" }
            override fun onFailed(t: Throwable) { outcomes += t.message!! }
        }
        // Each load uses a new one-thread pool. awaitTermination only returns true once that pool
        // has been shut down, so the asserts at 304 and 315 also show that branch 15 ends the
        // worker after either outcome.
        val loadFont = {
            val worker = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
            DispatchRunnable(EmojiFontLoader(context), init, worker, 15).run()
            worker.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
        }
        // No provider is resolvable yet, so the first load reports a failure, which becomes the
        // first outcome.
        assertTrue(loadFont())
        // the system's font provider serves the font
        Robolectric.setupContentProvider(NamedFileProvider::class.java, "emoji.fonts")
        // Every request to the provider gets this small temporary file.
        NamedFileProvider.file = File.createTempFile("emoji", ".ttf").apply { writeBytes(byteArrayOf(0, 1, 0, 0)) }
        // The resolve entry names the authority set up just above and marks its application as a
        // system app.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), android.content.pm.ResolveInfo().apply {
            providerInfo = android.content.pm.ProviderInfo().apply {
                authority = "emoji.fonts"
                packageName = "android"
                applicationInfo = android.content.pm.ApplicationInfo().apply { flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM }
            }
        })
        assertTrue(loadFont())
        // The outcomes are in order: the failure message from the first load, then "loaded" from
        // the second.
        assertEquals(listOf("EmojiCompat font provider not available on this device.", "loaded"), outcomes)

        // the transport's dispatcher hands each event to DispatchRunnable 11 on the scheduler's executor
        val scheduler = TaskScheduler(inline)
        // Only "cct" has a backend, so the second dispatcher's target has none.
        scheduler.backendRegistry["cct"] = DefaultTransportBackend()
        // The clocks are fixed, so the stored event's times are exactly 1000 and 20.
        val runtime = DeliveryRuntime({ 1000L }, { 20L }, scheduler)
        for (backend in listOf("cct", "missing")) {
            val target = DeliveryContext.builder().setBackendName(backend).build()
            EventDispatcher(target, "FIREPERF", PayloadEncoding("proto"), { (it as String).toByteArray() }, runtime)
                .log(EventData(null, "hi", DeliveryPriority.DEFAULT, ProductData(7)))
        }
        // Only one event reaches the scheduler, and it is the one for the registered backend.
        val (target, stored) = scheduler.events.single()
        assertEquals("cct" to DeliveryPriority.DEFAULT, target.backendName to target.priority)
        // The transport name, both clock values and the product id pass through unchanged, and the
        // metadata gains an sdk-version entry.
        assertEquals(listOf<Any?>("FIREPERF", 1000L, 20L, 7, "35"), listOf(stored.transportName, stored.eventMillis, stored.uptimeMillis, stored.productId, stored.metadata["sdk-version"]))
        // The payload is whatever the encoding lambda makes, here the bytes of "hi".
        assertArrayEquals("hi".toByteArray(), stored.encodedPayload.bytes)
        // the scheduling callback is told of each outcome
        val told = ScheduleCallback(16)
        // Branch 16 reports each outcome to the callback: null for the registered backend and an
        // error naming the missing one.
        for (backend in listOf("cct", "missing")) DispatchRunnable(scheduler, DeliveryContext(backend, null, DeliveryPriority.DEFAULT), told, stored).run()
        assertEquals(listOf(null, "Transport backend 'missing' is not registered"), told.outcomes.map { it?.message })
    }

    /**
     * Covers the new-token intent, deleting the token with and without the GMS package, and
     * delivering a push message in the foreground and in the background.
     */
    @Test
    fun messagingBranchesHandleIntentsDeleteTheTokenAndDeliverMessages() {
        val tokens = ArrayList<String?>()
        val service = object : FirebaseMessagingService() {
            override fun onNewToken(token: String) { tokens += token }
        }
        val handled = TaskCompletionSource<Void?>()
        // Branch 20 hands the intent's token extra to onNewToken and then completes the task
        // successfully.
        DispatchRunnable(service, Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"), handled, 20).run()
        assertEquals(listOf("t1") to true, tokens to handled.task.isSuccessful)

        FirebaseMessaging.initialize(true)
        val messaging = FirebaseMessaging.getInstance()
        // The channel registration key and the preference key below both use 4242, the same number
        // that appears in this app id.
        val app = AppInstance.initializeApp(FirebaseOptions("1:4242:android:ab", "key", null, null), "messaging-test")
        val channel = RpcChannel(app).apply { registrations["4242"] = "old" }
        messaging.a = app
        messaging.b = context
        messaging.d = GmsRpc(MessagingMetadata(context), Installations(), channel)
        val store = context.getSharedPreferences("com.google.android.gms.appid", 0)
        // The token and stored entry are reset before each attempt, so every delete starts from
        // the same state. The branch runs off the main thread through offMain.
        fun delete(): TaskCompletionSource<Void?> {
            messaging.setToken("old")
            store.edit().putString("[DEFAULT]|T|4242|*", "old").commit()
            return TaskCompletionSource<Void?>().also { offMain { DispatchRunnable(messaging, it, TokenValue("old"), 21).run() } }
        }
        // With no GMS package installed, the delete fails and the cause carries this message.
        assertEquals("MISSING_INSTANCEID_SERVICE", delete().task.exception!!.cause!!.message)
        // The delete succeeds with either installed version code.
        for (version in listOf(1L, 261_200_000L)) {
            shadowOf(context.packageManager).installPackage(android.content.pm.PackageInfo().apply {
                packageName = "com.google.android.gms"
                longVersionCode = version
            })
            channel.registrations["4242"] = "old"
            assertTrue(delete().task.isSuccessful)
            // A successful delete removes the channel registration and the stored preference
            // entry.
            assertTrue(channel.registrations.isEmpty() && !store.contains("[DEFAULT]|T|4242|*"))
            assertFalse(messaging.g().isSuccessful)
        }

        val message = PushMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("google.message_id", "m1") })
        // Sets whether this process looks foreground or cached, then makes a real PendingResult
        // through the shadow's factory so branch 22 can finish it.
        fun deliver(foreground: Boolean): BroadcastReceiver.PendingResult {
            shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
                pid = android.os.Process.myPid()
                importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
            // The factory is called by reflection with a result code, data, extras and an ordered
            // flag.
            val pending = ReflectionHelpers.callStaticMethod<BroadcastReceiver.PendingResult>(ShadowBroadcastPendingResult::class.java, "create",
                ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(String::class.java, null),
                ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
            DispatchRunnable(message, context, pending, 22).run()
            return pending
        }
        val received = ArrayList<PushMessage>()
        // Clearing the shared instance lets the first delivery create a new one; the !! at 387
        // relies on that.
        MessageLiveData.instance = null
        val first = deliver(true)
        // The observer is added after delivery, but nothing reaches it until idle() drains the
        // post.
        MessageLiveData.instance!!.observeForever { received += it }
        idle()
        assertEquals(listOf(message), received)
        assertSame(message, SharedStore.getInstance().messages["m1"])
        // Delivering the same message again in the background makes the branch start the Flutter
        // background service with a notification extra.
        message.data.putString("google.priority", "high")
        val second = deliver(false)
        val started = shadowOf(context).nextStartedService
        assertEquals("io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService", started.component!!.className)
        assertTrue(started.hasExtra("notification"))
        // Both deliveries finish their PendingResult, whichever path they took.
        assertTrue(listOf(first, second).all { Shadow.extract<ShadowBroadcastPendingResult>(it).future.isDone })
    }

    /**
     * Covers survey display, native crash scanning, push registration, session replay control,
     * logcat capture, view visiting and several analytics calls.
     */
    @Test
    fun analyticsBranchesShowSurveysScanCrashesRegisterPushAndCaptureReplay() {
        val messenger = BinaryMessenger()
        val sent = ArrayList<MethodCall>()
        // This handler stands for the Dart side: it records each call and answers with null.
        MethodChannel(messenger, "dart:posthog_flutter").b { call, result -> sent += call; result.success(null) }
        val channel = MethodChannel(messenger, "posthog_flutter")
        val text = PostHogDisplaySurveyTextContentType.TEXT
        val survey = PostHogDisplaySurvey("s1", "Ders", listOf(
            PostHogDisplayRatingQuestion("q1", "Nasıldı?", null, text, false, null, PostHogDisplaySurveyRatingType.NUMBER, 1, 5, "kötü", "iyi"),
            PostHogDisplayChoiceQuestion("q2", "Hangisi?", null, text, true, null, listOf("a", "b"), false, false, true),
            PostHogDisplaySurveyQuestion("q3", "Not", null, text, true, null),
        ), null, Date(5), null)
        // With s1 active, branch 23 ignores survey s2. Only the s1 run at 413 sends a call, so
        // sent has a single entry.
        val delegate = SurveysDelegate().apply { this.channel = channel; activeSurveyId = "s1" }
        DispatchRunnable(delegate, "s2", survey, 23).run()
        DispatchRunnable(delegate, "s1", survey, 23).run()
        val shown = sent.single().arguments as Map<*, *>
        // Each question's type becomes the name that matches its class: rating, multiple_choice or
        // open.
        assertEquals(listOf("rating", "multiple_choice", "open"), (shown["questions"] as List<*>).map { (it as Map<*, *>)["type"] })
        // The start date Date(5) is sent as 5 milliseconds, and the null end date is left out
        // instead of sent as null.
        assertEquals(listOf("s1", 5L, false), listOf(shown["presentationId"], shown["startDate"], shown.containsKey("endDate")))
        delegate.channel = null
        // With no channel, the branch clears the active survey id instead of sending anything.
        DispatchRunnable(delegate, "s1", survey, 23).run()
        assertNull(delegate.activeSurveyId)

        val config = PostHogConfigImpl("key")
        val preferences = PostHogMemoryPreferences()
        val now = System.currentTimeMillis()
        // The crash at pid 1 is 1 second old and the one at pid 2 is 700 seconds old.
        for ((pid, age) in listOf(1 to 1_000L, 2 to 700_000L)) {
            shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setPid(pid).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(now - age).setProcessName(context.packageName).build())
        }
        // The cutoff lambda gives 600,000 ms, so only the 1-second-old crash at pid 1 is in range.
        val scanner = NativeCrashScanner(context, config, { 600_000L }, preferences)
        val sessions = List(3) { ScanSession() }
        DispatchRunnable(scanner, null, sessions[0], 24).run()
        // The first session, given no future, finds nothing. The second finds pid 1, and the
        // third, run on the same exits and preferences, finds nothing again.
        DispatchRunnable(scanner, CompletableFuture.completedFuture(null), sessions[1], 24).run()
        DispatchRunnable(scanner, CompletableFuture.completedFuture(null), sessions[2], 24).run()
        assertEquals(listOf(emptyList(), listOf(1), emptyList()), sessions.map { it.crashes.map(ApplicationExitInfo::getPid) })

        // The temporary file is deleted and then used as a directory name, so writing sub.json
        // means creating that directory.
        val file = File(File.createTempFile("push", "").apply { delete() }, "sub.json")
        val registrar = PushRegistrar(config, file).apply {
            subscription = PushSubscription("app1", "blocked", "tok")
            failureCount = 3
            inFlight = true
        }
        var done = 0
        // For an app id other than the stored one, nothing is sent, but the completion lambda
        // still runs.
        DispatchRunnable(registrar, setOf("app2"), { done++ }, 25).run()
        assertTrue(registrar.sent.isEmpty())
        // For the matching app id, the subscription is sent once with no block reason, the failure
        // count goes from 3 to 0, and it is written to the file.
        DispatchRunnable(registrar, setOf("app1"), { done++ }, 25).run()
        assertEquals(2 to 0, done to registrar.failureCount)
        assertNull(registrar.sent.single().blockReason())
        assertTrue(file.readText().contains("\"appId\":\"app1\""))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TextView(activity).also(activity::setContentView)
        var draws = 0
        val listeners = DrawListeners({ draws++ }, {})
        view.viewTreeObserver.addOnDrawListener(listeners.onDrawListener)
        val replay = SessionReplayIntegration(config).apply { setActive(true); setPending(true) }
        // Branch 26 takes the draw listener off the view, so the later dispatchOnDraw does not
        // increase draws.
        DispatchRunnable(view, listeners, replay, 26).run()
        view.viewTreeObserver.dispatchOnDraw()
        assertEquals(0, draws)
        // With "suppressed" stored as true, branch 27 stops the replay and clears its pending
        // flag.
        preferences.setValue("suppressed", true)
        DispatchRunnable(replay, PostHogStorage(preferences, true), "suppressed", 27).run()
        assertFalse(replay.isRunning() || replay.pending)

        // The capture's host proxy answers true only to isSessionReplayActive, and null to
        // everything else.
        val capture = LogcatCapture(config, recorder<com.posthog.PostHogInterface>(mutableListOf()) { if (it == "isSessionReplayActive") true else null })
        val captured = ArrayList<Pair<String, List<Any?>>>()
        val host = recorder<com.posthog.PostHogInterface>(captured)
        // Of the two lines, the PostHog-tagged one is skipped. The Net line becomes one info-level
        // console event, "Net: ok", with its trailing space trimmed.
        val lines = "01-02 03:04:05.678  1  2 I Net     : ok \n01-02 03:04:05.679  1  2 W PostHog : skipped\n"
        DispatchTask(7, listOf("printf", lines), capture, LogcatParser(), host).run()
        // The recorded host call's third argument is a map whose snapshot list holds the one
        // event.
        val event = ((captured.single().second[2] as Map<*, *>)["\$snapshot_data"] as List<*>).single() as com.posthog.internal.replay.RREvent
        assertEquals("{plugin=rrweb/console@1, payload={level=info, payload=[Net: ok]}}", event.data.toString())

        val layout = LinearLayout(context).apply { addView(TextView(context)); addView(View(context)); addView(TextView(context)) }
        val found = ArrayList<Any?>()
        val any = Ref.BooleanRef()
        // The visitor accepts only TextViews, so two of the three children are collected and the
        // flag is set.
        DispatchTask(8, layout, object : ViewVisitor() { override fun accepts(view: View) = view is TextView }, found, any).run()
        assertEquals(2 to true, found.size to any.element)

        val handlerCalls = ArrayList<Pair<String, List<Any?>>>()
        // Branch 9 calls onSessionIdChanged on the replay handler exactly once.
        TaskInvoker(9, config, AnalyticsClient(recorder<PostHogSessionReplayHandler>(handlerCalls))).invoke()
        assertEquals("onSessionIdChanged", handlerCalls.single().first)
        // An API key of only a space is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { TaskInvoker(9, PostHogConfigImpl(" "), AnalyticsClient(null)).invoke() }
        assertEquals("Android", (TaskInvoker(10, context, config).invoke() as com.posthog.internal.PostHogContext).getStaticContext()["\$os_name"])
        assertEquals(false, TaskInvoker(11, replay, layout).invoke())
        // Branch 12 returns the opposite of the lambda's answer: true gives false and false gives
        // true.
        assertEquals(listOf(false, true), listOf(TaskInvoker(12, { true }, replay).invoke(), TaskInvoker(12, { false }, replay).invoke()))
        // Branch 13 sends the flag map to Dart as onFeatureFlagsCallback.
        TaskInvoker(13, FlutterBridgePlugin(channel, "4.0.0"), mapOf("flag" to true)).invoke()
        assertEquals("onFeatureFlagsCallback", sent.last().method)
    }

    /**
     * Covers sending an outbox envelope, capturing a profile chunk and running a callback once on
     * the first draw.
     */
    @Test
    fun sentryBranchesSendTheOutboxCaptureProfileChunksAndWaitForTheFirstDraw() {
        val calls = ArrayList<Pair<String, List<Any?>>>()
        // The capture methods return a fresh SentryId, and all other calls return null.
        val scopes = recorder<IScopes>(calls) { if (it.startsWith("capture")) SentryId() else null }
        val options = SentryOptions().apply { dsn = "https://key@sentry.invalid/1" }
        val outbox = File.createTempFile("outbox", "").apply { delete(); mkdirs() }
        val id = SentryId()
        val item = "{\"event_id\":\"$id\",\"message\":{\"formatted\":\"hata\"}}"
        // The envelope is a header line, an item header whose length equals the item's character
        // count, and the item itself.
        val envelope = "{\"event_id\":\"$id\"}\n{\"type\":\"event\",\"length\":${item.length}}\n$item\n"
        val observer = io.sentry.android.core.EnvelopeFileObserverIntegration()
        observer.c = true
        File(outbox, "e1").writeText(envelope)
        // With observer.c true, this run makes no call at all on scopes.
        DispatchTask(10, observer, scopes, options, outbox.path).run()
        assertTrue(calls.isEmpty())
        observer.c = false
        // After observer.c is set to false, the same outbox yields exactly one captureEvent.
        DispatchTask(10, observer, scopes, options, outbox.path).run()
        assertEquals(listOf("captureEvent"), calls.map { it.first }.filter { it.startsWith("capture") })

        val profiler = io.sentry.android.core.p1()
        val chunk = ProfileChunk.Builder(SentryId(), SentryId(), emptyMap(), File("trace"), SentryNanotimeDate(), "android")
        DispatchTask(11, profiler, scopes, chunk, options).run()
        profiler.s.set(true)
        // Only after profiler.s is set does the second run add captureProfileChunk.
        DispatchTask(11, profiler, scopes, chunk, options).run()
        assertEquals(listOf("captureEvent", "captureProfileChunk"), calls.map { it.first }.filter { it.startsWith("capture") })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val window = activity.window
        val original = window.callback
        // The window callback is cleared first, so restoring it at 518 must come from branch 99.
        window.callback = null
        var drawn = 0
        // Branch 99 puts the original window callback back and runs the runnable on the first
        // draw.
        DispatchTask(99, window, original, Runnable { drawn++ }, io.sentry.android.core.r0()).run()
        assertSame(original, window.callback)
        // Two draws happen, but the runnable runs only once after idle().
        repeat(2) { window.decorView.viewTreeObserver.dispatchOnDraw() }
        idle()
        assertEquals(1, drawn)
    }

    /**
     * Runs LambdaDispatcher branches 0 to 26 with small inputs, then the Firebase Auth profile and
     * credential branches.
     */
    @Test
    fun liftedLambdasDoWhatTheLibraryLambdasDid() {
        // Builds a new dispatcher for each call, so no state is kept between runs except what the
        // target objects hold.
        fun run(target: Any, kind: Int, p: Any?) = LambdaDispatcher(target, kind).invoke(p)
        val collection = object : AbstractCollection<Any?>() {
            override val size = 0
            override fun iterator() = emptyList<Any?>().iterator()
        }
        // Branch 0 prints the collection itself as "(this Collection)", as Kotlin's collection
        // toString does, and prints other elements normally.
        assertEquals(listOf("(this Collection)", "7"), listOf(run(collection, 0, collection), run(collection, 0, 7)))
        val map = object : AbstractMap<Any?, Any?>() { override val entries = emptySet<Map.Entry<Any?, Any?>>() }
        // A map entry whose key is the map itself prints as "(this Map)=1".
        assertEquals("(this Map)=1", run(map, 1, java.util.AbstractMap.SimpleEntry<Any?, Any?>(map, 1)))
        val channel = Channel<Int>()
        // Branch 2 closes the channel with the given exception as its cause.
        run(channel, 2, IllegalStateException("x"))
        assertTrue(channel.isClosedForReceive)
        val key = EntryKey()
        // Branch 3 is true only for an entry built with the very same key.
        assertEquals(listOf(true, false), listOf(run(key, 3, KeyedEntry(key)), run(key, 3, KeyedEntry(EntryKey()))))
        assertEquals("p/null", run(ValueMapper { a, b -> "$a/$b" }, 4, "p"))
        // Branch 5 settles each future according to what it gets: null completes it, a
        // CancellationException cancels it and any other exception completes it exceptionally.
        val completers = List(3) { ResultCompleter() }
        run(completers[0], 5, null)
        run(completers[1], 5, java.util.concurrent.CancellationException())
        run(completers[2], 5, IOException())
        assertEquals(listOf(true, true, true), listOf(completers[0].future.get() == null, completers[1].future.isCancelled, completers[2].future.isCompletedExceptionally))
        val cause = IOException()
        // Branch 6 builds the exception through the constructor and gives it the passed cause.
        assertSame(cause, (run(IllegalStateException::class.java.getConstructor(), 6, cause) as IllegalStateException).cause)
        val future = CompletableFuture<Any?>()
        run(future, 9, null)
        assertEquals(Unit, future.get())
        assertEquals(7, run(PendingRequest(7), 10, null))
        // Branch 11 gets group 1 of the match of "(a)(b)" on "ab", which is "a".
        assertEquals("a", (run(Regex("(a)(b)").find("ab")!!.groups, 11, 1) as MatchGroup).value)
        val session = IndexedSession(2)
        // Of indices 2 and 3 on a session made with 2, only one leads to a refresh.
        run(SessionOwner(session), 12, 2)
        run(SessionOwner(session), 12, 3)
        assertEquals(1, session.refreshes)
        assertEquals(6.toByte(), run(byteArrayOf(5, 6), 13, 1))
        // Branches 14 and 18 both add to the buffer's queue, keeping the order a, b.
        val buffer = EventBuffer()
        run(buffer, 14, "a")
        run(buffer, 18, "b")
        val source = object : WrapperSource {}
        // Branch 17 sends an EventWrapper into the buffer's channel.
        run(EventSource(buffer), 17, source)
        assertEquals(listOf("a", "b") to EventWrapper::class.java, buffer.queue.toList() to buffer.channel.tryReceive().getOrThrow()!!.javaClass)
        val deferred = CompletableDeferred<Unit>()
        val holder = CompletionHolder()
        run(deferred, 15, IOException())
        run(holder, 16, null)
        assertTrue(deferred.isCompleted && holder.done.isCompleted)
        // Branch 19 finds 1 in the array and branch 20 does not find 2 in the list.
        assertEquals(listOf(true, false), listOf(run(arrayOf(1), 19, 1), run(listOf(1), 20, 2)))
        val tokens = CancellationTokenSource()
        run(tokens, 21, null)
        assertTrue(tokens.isCancellationRequested)
        val lines = ArrayList<String?>()
        run(lines, 22, "l")
        val tracker = JobTracker().apply { activeJob = kotlinx.coroutines.Job() }
        run(tracker, 23, null)
        assertEquals(listOf("l") to null, lines to tracker.activeJob)
        // Branch 24 prints a star projection as "*", adds a variance prefix for contravariance and
        // prints an invariant type on its own.
        assertEquals(listOf("*", "in java.lang.Integer", "java.util.List<java.lang.String>"), listOf(
            run(typeOf<Int>(), 24, KTypeProjection.STAR), run(typeOf<Int>(), 24, KTypeProjection.contravariant(typeOf<Int>())),
            run(typeOf<Int>(), 24, KTypeProjection.invariant(typeOf<List<String>>())),
        ))
        // No activity resolves this action, so branch 25 returns null.
        assertNull(run(context, 25, Intent("nothing.handles.this")))
        val graph = GraphSession()
        assertSame(graph, run(graph, 26, GraphConfig()))

        // Firebase Auth: a profile change and an email credential change the signed-in account
        val app = AppInstance.initializeApp(FirebaseOptions("1:1:android:a", "key", null, null), "lambda-test")
        // The account is added to the auth service under the same uid and token as the user built
        // below.
        val auth = com.google.firebase.auth.FirebaseAuth.getInstance(app)
        val account = AuthAccount("u1", "tok")
        auth.e.service.accounts += account
        val user = AuthUser(app, "u1", UserToken("tok"), null)
        // Branch 7 applies the profile change and sets the account's display name.
        val profile = run(ProfileChange("Ayşe", null, true, false), 7, user) as com.google.android.gms.tasks.Task<*>
        // Branch 8 sets the account's email and password from the credential.
        val linked = run(CredentialSpec("a@b.c", "pw", null, null, true), 8, user) as com.google.android.gms.tasks.Task<*>
        assertTrue(profile.isSuccessful && linked.isSuccessful)
        assertEquals(listOf("Ayşe", "a@b.c", "pw"), listOf(account.displayName, account.email, account.password))
        // The linked result's user matches the current signed-in user.
        assertSame(auth.currentUser!!.b, (linked.result as AuthResult).user.b)
        // With no email, the credential branch gives a failed task.
        assertFalse((run(CredentialSpec(null, "pw", null, null, true), 8, user) as com.google.android.gms.tasks.Task<*>).isSuccessful)
    }

    /**
     * Uses shadows for the GATT client and server, so the relay's connections can be checked for
     * cancellation.
     */
    @Test
    @Config(shadows = [LinkedGatt::class, LinkedGattServer::class])
    fun relayHostLetsAServedClientGoAfterASecondUnlessItConnectedAgain() {
        val app = AppHarness()
        val proximity = "ai.yoklama/proximity"
        // Bluetooth is switched on so the relay host can open its GATT server.
        context.getSystemService(BluetoothManager::class.java)!!.adapter.let { shadowOf(it).setState(BluetoothAdapter.STATE_ON) }
        // The peer answers every submission with "tamam", and that answer comes back as the reply
        // value.
        val peer = BlePeer(app.activity, "00:11:22:33:44:99", 23, "{}") { "tamam" }
        val server = Shadow.extract<LinkedGattServer>(peer.relay.gattServer)
        app.call(proximity, "relayConnect", mapOf("deviceId" to peer.address))
        assertEquals(Reply("ok", "tamam"), app.call(proximity, "relaySubmit", mapOf("payload" to "a")))
        // the client connects again before the second is over: its new connection stays
        peer.server.onConnectionStateChange(peer.client, 0, BluetoothProfile.STATE_CONNECTED)
        // The reconnect restarts the release wait, so one second after it the client is still
        // connected.
        app.pass(1_000)
        assertFalse(server.isConnectionCancelled(peer.client))
        assertEquals(Reply("ok", "tamam"), app.call(proximity, "relaySubmit", mapOf("payload" to "b")))
        // The wait starts again from the submission at 613: nothing happens at 999 ms, and at 1000
        // ms the connection is cancelled and the attributes cleared.
        app.pass(999)
        assertFalse(server.isConnectionCancelled(peer.client))
        app.pass(1)
        assertTrue(server.isConnectionCancelled(peer.client) && peer.relay.attributes.isEmpty())
        // the client learns that it was let go
        assertEquals(Reply("error", null, "unexpected", "IllegalStateException: Ogretmene baglanilmadi"),
            app.call(proximity, "relaySubmit", mapOf("payload" to "c")))
    }

    /**
     * Checks the attest plugin's replies and the analytics plugin's replies, errors and snapshots
     * through Flutter results.
     */
    @Test
    fun attestAndAnalyticsRepliesGoBackThroughTheFlutterResult() {
        val app = AppHarness()
        // The attest plugin comes from the engine's plugin list, and there must be exactly one.
        val attest = app.activity.flutterEngine.plugins.filterIsInstance<AttestPlugin>().single()
        // Branch 2 routes each test-channel call to the attest plugin with its Flutter result.
        MethodChannel(app.messenger, "test/attest").b { call, result -> DispatchRunnable(attest, call, result, 2).run() }
        assertEquals("ok", app.call("test/attest", "userAuthCapability")!!.kind)
        // An unknown method gets a not_implemented error whose message names the method.
        assertEquals(Reply("error", null, "not_implemented", "bilinmeyen metot: foo"), app.call("test/attest", "foo"))
        assertEquals("internal_error", app.call("test/attest", "sign")!!.code)

        val plugin = FlutterBridgePlugin(MethodChannel(app.messenger, "posthog_flutter"), "4.0.0")
        // The plugin's reply is Reply("ok"), so the 42 that flush returns is not part of it. A
        // thrown exception's message comes back under PosthogFlutterException.
        val actions = mapOf<String, () -> Any?>("flush" to { 42 }, "fail" to { throw IllegalStateException("x") })
        MethodChannel(app.messenger, "test/posthog").b { call, result -> DispatchRunnable(actions[call.method], plugin, result, 28).run() }
        assertEquals(Reply("ok"), app.call("test/posthog", "flush"))
        assertEquals(Reply("error", null, "PosthogFlutterException", "x"), app.call("test/posthog", "fail"))
        // A single ARGB_8888 pixel with partial alpha.
        val bitmap = android.graphics.Bitmap.createBitmap(intArrayOf(0x80FF2010.toInt()), 1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        val answer = Answer()
        // Branch 29 answers through SnapshotReply on the main looper, so idle() must run before
        // reading the bytes.
        DispatchRunnable(plugin, bitmap, SnapshotReply(answer), 29).run()
        idle()
        // The reply holds the pixel's four bytes, and the bitmap is recycled once they have been
        // copied.
        assertArrayEquals(byteArrayOf(-1, 0x20, 0x10, -128), answer.got!![1] as ByteArray)
        assertTrue(bitmap.isRecycled)
    }
}
