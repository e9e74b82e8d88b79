/*
 * Drives the face engine plugin through its method channel and observation stream inside a
 * Robolectric activity, with the camera fed from PNG frames on disk. Before each test a fresh
 * harness is built with camera permission granted, a listener collecting every observation map,
 * and the camera set to the open-eyes frame. Tests call methods with face, swap frames with
 * camera, and advance the clock with pass or runUntil. Later tests build FaceCameraPlugin or
 * FrameAnalyzerCallback directly to check rotation and blink scoring without the channel,
 * recording answers in Answer.
 */
package ai.yoklama.student

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CameraBinder
import unnamed.FaceCameraPlugin
import unnamed.FaceImageProcessor
import unnamed.FrameAnalyzerCallback
import unnamed.FrameProxy
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

/** The face engine's jobs through its channels, on the test models and the stand-in camera's frames. */
@RunWith(RobolectricTestRunner::class)
class FaceCameraPluginTest {
    private lateinit var app: AppHarness
    /**
     * Filled in arrival order by the observations listener; tests read its size to wait for new
     * frames and its last entry for the latest one.
     */
    private val events = ArrayList<Map<*, *>>()
    /**
     * Looked up on every access, so it always reflects the plugin registered on the current
     * engine; single fails if none or more than one is registered.
     */
    private val plugin get() = app.activity.flutterEngine.plugins.filterIsInstance<FaceCameraPlugin>().single()

    private fun face(method: String, args: Any? = null) = app.call("ai.yoklama.face_engine/method", method, args)

    private fun path(name: String) = File("examples/face/$name").absolutePath

    /**
     * Each name maps to examples/face/<name>.png; an empty list gives a camera that yields no
     * frame, and null gives no front camera at all, as the start tests show.
     */
    private fun camera(vararg frames: String) = CameraBinder.shared.useFrontCamera(frames.map { path("$it.png") })

    /**
     * Later pairs in extra replace default entries with the same key, so a test can point one
     * model elsewhere, null it out or add an option such as embedding_input_size.
     */
    private fun models(vararg extra: Pair<String, Any?>) =
        mapOf("detector" to path("detector.onnx"), "liveness" to path("liveness.onnx"), "embedding" to path("embedding.onnx")) + extra

    @Before
    fun start() {
        app = AppHarness()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.messenger.listen("ai.yoklama.face_engine/observations", null) { events += it as Map<*, *> }
        // Starting from the open-eyes frame gives each test a detectable face until it swaps the
        // frames.
        camera("open")
    }

    /** Initializes the models and starts the camera, then waits for [count] events. */
    private fun running(count: Int = 1) {
        assertEquals(Reply("ok"), face("initialize", models()))
        assertEquals(Reply("ok"), face("startCamera"))
        assertTrue(app.runUntil(5_000) { events.size >= count })
    }

    @Test
    fun initializeLoadsTheModelsOrNamesTheMissingOne() {
        // The error message carries only the file name, not the relative path that was passed.
        assertEquals(Reply("error", code = "model_file_missing", message = "none.onnx"), face("initialize", models("detector" to "models/none.onnx")))
        assertEquals(Reply("ok"), face("initialize", models()))
        assertNotNull(plugin.modelRunner!!.livenessSession)
        // Initializing again with a null liveness path leaves the runner without a liveness
        // session.
        assertEquals(Reply("ok"), face("initialize", models("liveness" to null)))
        assertNull(plugin.modelRunner!!.livenessSession)
    }

    @Test
    fun cameraStartsAndStops() {
        // Permission is checked before the camera lookup, so the denial is reported even though a
        // camera is set.
        shadowOf(app.activity.application).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("camera_permission_denied", face("startCamera")!!.code)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // A null frame list means no front camera, which yields camera_unavailable with a fixed
        // message.
        CameraBinder.shared.useFrontCamera(null)
        assertEquals(Reply("error", code = "camera_unavailable", message = "Front camera unavailable"), face("startCamera"))
        camera("open")
        assertEquals(Reply("ok"), face("startCamera"))
        assertTrue(plugin.bindingActive)
        assertEquals(Reply("ok"), face("stopCamera"))
        // Stopping clears both the analysis and preview use cases, not only the binding flag.
        assertEquals(null to null, plugin.imageAnalysis to plugin.preview)
    }

    @Test
    fun eachFrameIsObserved() {
        running(3)
        val event = events.last()
        // Frames are 1280x720 on a normal device, and issues is empty because the open frame
        // passes every quality check.
        assertEquals(listOf(true, true, emptyList<String>(), 1280, 720), listOf("face", "ok", "issues", "width", "height").map { event[it] })
        assertEquals(120.0, event["interocular_px"] as Double, 1e-3)
        // stable_frames counts consecutive passing frames, so after three events it is at least
        // three.
        assertTrue(event["stable_frames"] as Int >= 3)
        // After the stream is cancelled, no new events may arrive during the next 500 ms.
        app.messenger.cancel("ai.yoklama.face_engine/observations")
        val seen = events.size
        app.pass(500)
        assertEquals(seen, events.size)
    }

    @Test
    fun embeddingIsCapturedFromTheLatestFrame() {
        running()
        // The landmarks from the latest observation are passed back as the transform for
        // alignment.
        val reply = face("captureEmbedding", mapOf("transform" to events.last()["landmarks"]))!!
        val embedding = (reply.value as List<*>).map { it as Float }
        assertEquals(128, embedding.size)
        // The embedding is L2-normalised: the square root of the sum of squares is 1 within 1e-5.
        assertEquals(1.0, sqrt(embedding.sumOf { it * it.toDouble() }), 1e-5)
    }

    @Test
    fun livenessIsMeasuredOnTheCachedFace() {
        running()
        // the test model scores the crop's mean brightness
        assertEquals(0.44, face("measureLiveness")!!.value as Double, 0.05)
        assertEquals(Reply("ok"), face("initialize", models("liveness" to null)))
        // Without a liveness model the call still succeeds but answers null.
        assertEquals(Reply("ok", null), face("measureLiveness"))
    }

    @Test
    fun blinkIsSeenOverOpenClosedOpenFrames() {
        // Before the camera runs there are no scores, so the check answers false at once.
        assertEquals(Reply("ok", false), face("evaluateBlink"))
        running()
        var blink: Reply? = null
        app.send("ai.yoklama.face_engine/method", "evaluateBlink", mapOf("timeout_ms" to 6000)) { blink = it }
        val start = events.size
        // Waits for three more observations of open eyes so the check has a baseline before the
        // frames switch to closed, closed, open.
        assertTrue(app.runUntil(5_000) { events.size >= start + 3 })
        camera("closed", "closed", "open")
        assertTrue(app.runUntil(6_000) { blink != null })
        assertEquals(Reply("ok", true), blink)

        // wiping the buffers ends a running check with false
        blink = null
        app.send("ai.yoklama.face_engine/method", "evaluateBlink", null) { blink = it }
        assertEquals(Reply("ok"), face("wipeBuffers"))
        // The result of runUntil is ignored; the assertion below proves the answer arrived within
        // 100 ms.
        app.runUntil(100) { blink != null }
        assertEquals(Reply("ok", false), blink)
    }

    @Test
    fun previewIsCreatedInTheWindowShowsTheCameraAndIsDisposed() {
        val views = "flutter/platform_views"
        // Any view type other than the face preview is refused with an error code.
        assertEquals("error", app.call(views, "create", mapOf("id" to 1, "viewType" to "other"))!!.code)
        assertEquals(Reply("ok"), app.call(views, "create", mapOf("id" to 1, "viewType" to "ai.yoklama/face_preview")))
        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The preview is added as the last child of the activity's content view.
        val view = content.getChildAt(content.childCount - 1) as PreviewView
        assertEquals(Reply("ok"), face("startCamera"))
        app.pass(200)
        // After 200 ms the preview shows a frame at the camera's 1280 px width.
        assertEquals(1280, view.frame!!.width)
        assertEquals(Reply("ok"), app.call(views, "dispose", mapOf("id" to 1)))
        // Disposing removes the view from the window.
        assertNull(view.parent)
    }

    @Test
    fun engineDetachClosesTheModelsAndWipesTheFrames() {
        running()
        val face = plugin
        val runner = face.modelRunner!!
        // Pausing, stopping and destroying the activity detaches the engine, which must shut down
        // the plugin's executor.
        app.controller.pause().stop().destroy()
        assertTrue(face.executor.awaitTermination(5, TimeUnit.SECONDS))
        // Detaching drops the runner, closes its detector session and clears the latest frame.
        assertEquals(listOf(null, null, null), listOf(face.modelRunner, runner.detectorSession, face.imageProcessor.latestBitmap()))
        assertEquals(null to false, face.imageAnalysis to face.bindingActive)
    }

    // the rules the jobs rest on

    @Test
    fun startIsAnsweredOnceByTheTimersRetryAndFallback() {
        // a camera that gives no frame: rebound without the resolution selector at 5 s, timed out at 15 s
        camera()
        // uptimeMillis measures the start-to-answer time against the 15 s timeout.
        val started = SystemClock.uptimeMillis()
        var first: Reply? = null
        app.send("ai.yoklama.face_engine/method", "startCamera", null) { first = it }
        // Kept to show that the retry at 5 s binds a new analysis use case rather than keeping
        // this one.
        val bound = plugin.imageAnalysis
        app.pass(5_100)
        assertNotSame(bound, plugin.imageAnalysis)
        assertTrue(app.runUntil(11_000) { first != null })
        assertEquals("camera_timeout", first!!.code)
        // The answer comes about 15 s after the start, within 200 ms.
        assertEquals(15_000.0, (SystemClock.uptimeMillis() - started).toDouble(), 200.0)

        // a start replaced by another still gets its one answer
        app.send("ai.yoklama.face_engine/method", "startCamera", null) { first = it }
        // This second start supersedes the first, which is then answered camera_cancelled; the
        // second's own answer is ignored.
        app.send("ai.yoklama.face_engine/method", "startCamera", null) {}
        assertTrue(app.runUntil(16_000) { first!!.code == "camera_cancelled" })

        // a camera that fails to open is tried again after 400 ms, then reported
        CameraBinder.shared.useFrontCamera(listOf(path("detector.onnx")))
        val failed = face("startCamera")!!
        assertEquals("camera_unavailable", failed.code)
        // The message carries the decoding error's text.
        assertTrue(failed.message!!.startsWith("Cannot decode"))

        // no activity: the start fails at once
        val detached = FaceCameraPlugin()
        val answer = Answer()
        detached.onMethodCall(MethodCall("startCamera", null), answer)
        assertEquals(Reply("error", code = "face_engine_error", message = "Activity yok"), answer.reply)
        // An unknown method name is answered notImplemented.
        assertEquals(Reply("notImplemented"), face("nope"))
    }

    @Test
    fun framesAreTurnedUprightByTheirRotation() {
        val plugin = FaceCameraPlugin()
        // Built with fresh flags and refs so analyze runs on its own, outside any camera session.
        val callback = FrameAnalyzerCallback(AtomicBoolean(), plugin, plugin.sessionId, Ref.BooleanRef(), Ref.LongRef(),
            app.activity, Ref.ObjectRef(), Ref.ObjectRef(), Answer())
        // The pixels hold 0 to 5 in their low byte with full alpha, in two rows of three (0 1 2
        // over 3 4 5), and the frame's rotation is 90.
        callback.analyze(FrameProxy(Bitmap.createBitmap(IntArray(6) { it or (0xFF shl 24) }, 3, 2, Bitmap.Config.ARGB_8888), 90))
        val upright = plugin.imageProcessor.latestBitmap()!!
        // turned clockwise: the bottom left pixel comes to the top left
        assertEquals(2 to 3, upright.width to upright.height)
        // A clockwise turn gives a 2x3 bitmap whose rows read 3 0, 4 1, 5 2: each original column
        // read from bottom to top.
        assertEquals(listOf(3, 0, 4, 1, 5, 2), FaceImageProcessor.pixels(upright).map { it and 0xff })
    }

    @Test
    fun lowRamDevicesStreamAt960x540() {
        // Marking the device as low-RAM before the start selects the smaller stream size.
        shadowOf(app.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setIsLowRamDevice(true)
        running()
        assertEquals(960 to 540, events.last()["width"] to events.last()["height"])
    }

    @Test
    fun embeddingNeedsAFreshUsableFrameAndThe112Edge() {
        running()
        val transform = mapOf("transform" to events.last()["landmarks"])
        // A black frame has no face and a grey one is blurry, so neither can give an embedding.
        for (frame in listOf("black", "grey")) {
            camera(frame)
            val seen = events.size
            // Waiting for two more events makes sure the latest cached frame comes from the new
            // camera frames.
            assertTrue(app.runUntil(5_000) { events.size > seen + 1 })
            assertEquals(Reply("ok", null), face("captureEmbedding", transform))
        }
        camera("open")
        app.pass(300)
        // Once the camera is stopped and 1.3 s pass, the cached frame no longer counts as fresh,
        // so capture answers null.
        assertEquals(Reply("ok"), face("stopCamera"))
        app.pass(1_300)
        assertEquals(Reply("ok", null), face("captureEmbedding", transform))
        // An embedding input size of 160 instead of 112 also makes capture answer null.
        assertEquals(Reply("ok"), face("initialize", models("embedding_input_size" to 160)))
        assertEquals(Reply("ok", null), face("captureEmbedding", transform))
    }

    @Test
    fun blinkNeedsADipBelow45PercentOfTheBaselineThenARecoveryAbove80() {
        // Marked as bound without a camera, so confirmLiveness works only on the scores filled in
        // below.
        val plugin = FaceCameraPlugin().apply { bindingActive = true }
        // Replaces the recent scores with the given ones and returns the value confirmLiveness
        // answers.
        fun blink(vararg scores: Float): Any? {
            val answer = Answer()
            plugin.recentScores.clear()
            scores.forEach { plugin.recentScores.addLast(it) }
            FaceCameraPlugin.confirmLiveness(plugin, plugin.sessionId, answer, SystemClock.elapsedRealtime(), plugin.scoreGeneration)
            return answer.reply!!.value
        }
        // With a baseline of 40 the dip must go below 18 (45 %) and the recovery above 32 (80 %);
        // 15 and then 38 meet both.
        assertEquals(true, blink(40f, 40f, 40f, 15f, 15f, 38f))
        // The recovery of 32 is not above 32, so there is no blink.
        assertEquals(false, blink(40f, 40f, 40f, 18f, 15f, 32f))
        // The eyes never reopen after the dip to 15.
        assertEquals(false, blink(40f, 40f, 40f, 38f, 15f))
        // A zero baseline leaves no dip to find.
        assertEquals(false, blink(0f, 0f, 0f, 0f, 0f, 0f))
        // the wait is capped at 15 s
        running()
        var answer: Reply? = null
        val started = SystemClock.elapsedRealtime()
        // A 20 s timeout is asked for, but while the eyes stay open the answer comes at about 15
        // s, within 500 ms.
        app.send("ai.yoklama.face_engine/method", "evaluateBlink", mapOf("timeout_ms" to 20_000)) { answer = it }
        assertTrue(app.runUntil(20_000) { answer != null })
        assertEquals(Reply("ok", false), answer)
        assertEquals(15_000.0, (SystemClock.elapsedRealtime() - started).toDouble(), 500.0)
    }

    /** A result answered outside the channel. */
    private class Answer : io.flutter.plugin.common.a {
        /**
         * Null until an answer arrives; a later answer overwrites an earlier one.
         */
        var reply: Reply? = null

        /**
         * Each override stores what it received as a Reply, so a test can read the answer after
         * calling onMethodCall directly.
         */
        override fun a() { reply = Reply("notImplemented") }

        override fun b(details: Any?, code: String, message: String?) { reply = Reply("error", details, code, message) }

        override fun c(value: Any?) { reply = Reply("ok", value) }
    }
}
