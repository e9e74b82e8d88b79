/*
 * Exercises the face engine below the channel: FaceFrameAnalyzer against adjustable quality
 * thresholds, FaceImageProcessor's alignment and pixel statistics, and FaceModelRunner with the
 * cache that keeps one runner per argument list. Frames are read from PNG files with ImageIO and
 * copied into ARGB bitmaps, and runners are built from the example ONNX models. FrameBuffers
 * carries state from frame to frame, so the stable count grows while the same buffers are reused.
 */
package ai.yoklama.student

import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.FaceFrameAnalyzer
import unnamed.FaceImageProcessor
import unnamed.FaceModelRunner
import unnamed.FaceQualityConfig
import unnamed.FrameBuffers
import unnamed.ModelFileMissingException
import unnamed.ModelRunnerCache
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.atan
import kotlin.math.sqrt

/** The face engine's rules below the channel: detection, quality checks, alignment, models. */
@RunWith(RobolectricTestRunner::class)
class FaceEngineRulesTest {
    /**
     * ImageIO reads the PNG on the JVM, and its packed ARGB ints are copied into an Android bitmap
     * of the same size.
     */
    private fun frame(name: String): Bitmap = ImageIO.read(File("examples/face/$name.png")).let {
        Bitmap.createBitmap(it.getRGB(0, 0, it.width, it.height, null, 0, it.width), it.width, it.height, Bitmap.Config.ARGB_8888)
    }

    private fun runner(liveness: Boolean = true) = FaceModelRunner(RuntimeEnvironment.getApplication()).apply {
        OrtSession.SessionOptions().use { o ->
            detectorSession = createSession(File("examples/face/detector.onnx").absolutePath, o)
            embeddingSession = createSession(File("examples/face/embedding.onnx").absolutePath, o)
            // Skipping the liveness session lets tests check the null result without that model.
            if (liveness) livenessSession = createSession(File("examples/face/liveness.onnx").absolutePath, o)
        }
    }

    /**
     * The open frame passes these thresholds; tests tighten them later to trigger each issue.
     */
    private val guards = FaceQualityConfig().apply {
        minInterocularPx = 90.0; maxInterocularPx = 400.0; minLaplacianVar = 100.0; minMeanLuma = 60.0
        maxMeanLuma = 220.0; maxYawDeg = 20.0; maxPitchDeg = 20.0; maxRollDeg = 25.0
    }

    @Test
    fun framesAreMeasuredAgainstTheThresholds() {
        val analyzer = FaceFrameAnalyzer(runner())
        val buffers = FrameBuffers()
        val open = analyzer.analyze(frame("open"), guards, buffers).map
        // the detector's row is in 640-input pixels: the 1280-wide frame is twice that
        assertEquals(listOf(520.0, 220.0, 760.0, 480.0), open["box"])
        assertEquals(120.0, open["interocular_px"] as Double, 1e-3)
        assertEquals(Math.toDegrees(atan(2 * (60 - 0.494 * 120) / 120.0)), open["pitch_deg"] as Double, 1e-3)
        assertEquals(listOf(0.0, 0.0), listOf(open["yaw_deg"], open["roll_deg"]))
        assertEquals(listOf(true, emptyList<String>(), 1), listOf(open["ok"], open["issues"], open["stable_frames"]))
        // Reusing the same buffers raises stable_frames from 1 to 2 on a second passing frame.
        assertEquals(2, analyzer.analyze(frame("open"), guards, buffers).map["stable_frames"])

        // a flat frame is a face (the detector scores brightness) but blurry, with no eye contrast
        val grey = analyzer.analyze(frame("grey"), guards, buffers)
        assertEquals(listOf("blurry"), grey.map["issues"])
        assertEquals(0f, grey.eyeScore!!, 1e-3f)
        // A failing frame resets the pass streak to 0.
        assertEquals(0, guards.passStreak)
        val black = analyzer.analyze(frame("black"), guards, buffers)
        assertEquals(mapOf("face" to false, "ok" to false, "issues" to listOf("no_face")), black.map.filterKeys { it in setOf("face", "ok", "issues") })
        // Without a face there is no eye score.
        assertNull(black.eyeScore)

        guards.apply { minInterocularPx = 130.0; minMeanLuma = 170.0; maxPitchDeg = 0.5 }
        // The 120 px eye distance is below 130, the mean luma is below 170, and any pitch above
        // 0.5 degrees is flagged.
        assertEquals(listOf("too_far", "too_dark", "pitch"), analyzer.analyze(frame("open"), guards, buffers).map["issues"])
        guards.apply { maxInterocularPx = 100.0; minMeanLuma = 0.0; maxMeanLuma = 100.0; minLaplacianVar = 1e9 }
        // At 120 px the distance is both below 130 and above 100, so too_far and too_close appear
        // together; issues keep the order distance, sharpness, brightness, pose.
        assertEquals(listOf("too_far", "too_close", "blurry", "too_bright", "pitch"), analyzer.analyze(frame("open"), guards, buffers).map["issues"])

        // closing the eyes drops the eye score below the blink check's 45 %
        val closed = analyzer.analyze(frame("closed"), guards, buffers).eyeScore!!
        assertTrue(closed < 0.45 * analyzer.analyze(frame("open"), guards, buffers).eyeScore!!)
    }

    @Test
    fun facesAreAlignedToTheReferencePoints() {
        // a frame with one white dot at the left eye, landmarks = the reference turned 90° and doubled
        val reference = floatArrayOf(38.2946f, 51.6963f, 73.5318f, 51.5014f, 56.0252f, 71.7366f, 41.5493f, 92.3655f, 70.7299f, 92.2041f)
        // Each landmark is the reference point turned 90 degrees and doubled, x = 300 - 2y and y =
        // 20 + 2x, so the left eye lands near (196.6, 96.6).
        val marks = FloatArray(10) { if (it % 2 == 0) 300 - 2 * reference[it + 1] else 20 + 2 * reference[it - 1] }
        val pixels = IntArray(320 * 240) { 0xFF808080.toInt() }
        // Paints a 5x5 white square centred on the truncated left-eye landmark.
        for (dy in -2..2) for (dx in -2..2) pixels[(marks[1].toInt() + dy) * 320 + marks[0].toInt() + dx] = -1
        val aligned = FaceImageProcessor.alignFace(Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888), marks)
        assertEquals(listOf(112, 112), listOf(aligned.width, aligned.height))
        // Alignment undoes the turn and the scaling, so the white dot appears at the reference
        // left eye (38, 52) while the right eye stays grey.
        assertEquals(-1, aligned.getPixel(38, 52))
        assertEquals(0xFF808080.toInt(), aligned.getPixel(73, 52))
        // Eight values describe only four points, and alignment refuses anything but five.
        assertThrows(IllegalArgumentException::class.java) { FaceImageProcessor.alignFace(aligned, FloatArray(8)) }

        assertEquals(128.0, FaceImageProcessor.meanBrightness(frame("grey")), 1e-9)
        assertEquals(0.0, FaceImageProcessor.contrast(frame("grey"), 0, 0, 50, 50), 1e-9)
        // 120/200 checks: a contrast of 40, also when the region runs past the edge
        assertEquals(40.0, FaceImageProcessor.contrast(frame("open"), 520, 220, 32, 32), 1e-9)
        assertEquals(0.0, FaceImageProcessor.contrast(frame("open"), -20, -20, 30, 30), 1e-9)
    }

    @Test
    fun modelsLoadRunAndAreReusedForTheSameArguments() {
        val context = RuntimeEnvironment.getApplication()
        val missing = assertThrows(ModelFileMissingException::class.java) {
            FaceModelRunner(context).createSession("models/none.onnx", OrtSession.SessionOptions())
        }
        // The exception names only the file, not the path that was passed.
        assertEquals("none.onnx", missing.fileName)
        // a relative path is the app's files folder
        File(context.filesDir, "m").mkdirs()
        File("examples/face/liveness.onnx").copyTo(File(context.filesDir, "m/l.onnx"), true)
        // Loading succeeds and the session is closed at once.
        FaceModelRunner(context).createSession("m/l.onnx", OrtSession.SessionOptions()).close()

        val runner = runner()
        // A 3x112x112 input with values cycling from 0 to 250 gives a 128-value vector of unit
        // length.
        val embedding = runner.embed(FloatArray(3 * 112 * 112) { (it % 251).toFloat() }, 112)
        assertEquals(128, embedding.size)
        assertEquals(1.0, sqrt(embedding.sumOf { (it * it).toDouble() }), 1e-5)
        runner.embeddingSize = 64
        // When the expected embedding size does not match the model's 128 outputs, embed throws.
        assertThrows(IllegalStateException::class.java) { runner.embed(FloatArray(3 * 112 * 112), 112) }
        // liveness: the crop's mean (the test model), null without the model
        val open = frame("open")
        val box = runner.detect(open, FrameBuffers())!!.box
        // The grey frame's mean of 128 out of 255 gives about 0.5.
        assertEquals(0.5f, runner.liveness(frame("grey"), box)!!, 0.01f)
        assertNull(runner(liveness = false).liveness(open, box))
        runner.close()
        // Closing twice is allowed and leaves the sessions null.
        runner.close()
        assertNull(runner.detectorSession)

        val cache = ModelRunnerCache()
        val first = cache.start(listOf("a")) { runner() } as FaceModelRunner
        // For the same key the cached runner comes back and the builder is never called.
        assertSame(first, cache.start(listOf("a")) { error("not built again") })
        // A failing builder for a new key throws and leaves the cached runner in place.
        assertThrows(IllegalStateException::class.java) { cache.start(listOf("b")) { error("failed") } }
        assertSame(first, cache.start(listOf("a")) { error("not built again") })
        assertNotSame(first, cache.start(listOf("b")) { runner() })
        // Building for a new key closed the previous runner's sessions.
        assertNull(first.embeddingSession)
    }
}
