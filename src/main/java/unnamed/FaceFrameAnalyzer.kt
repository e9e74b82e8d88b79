/*
 * The per-frame quality check of the face engine: runs the detector on a frame and measures the face
 * against the thresholds of FaceQualityConfig (interocular distance, Laplacian variance and mean luma
 * over the face box, yaw, pitch and roll from the landmarks), giving the observation event and the
 * eye score that the blink check reads. The eye score is the mean RMS contrast of two squares on the
 * eyes: an uncalibrated measure, so the blink check compares it with its own baseline.
 */
package unnamed

import android.graphics.Bitmap
import android.os.SystemClock
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** The quality thresholds (set on main, read on the executor) and the per-session quality state. */
class FaceQualityConfig {
    @Volatile var minInterocularPx = 0.0
    @Volatile var maxInterocularPx = 0.0
    @Volatile var minLaplacianVar = 0.0
    @Volatile var minMeanLuma = 0.0
    @Volatile var maxMeanLuma = 0.0
    @Volatile var maxYawDeg = 0.0
    @Volatile var maxPitchDeg = 0.0
    @Volatile var maxRollDeg = 0.0
    @Volatile var frameCacheTtlMs = 0L
    /** Frames in a row that passed every check. */
    @Volatile var passStreak = 0

    /** Clears the quality state; the thresholds stay. */
    fun reset() {
        passStreak = 0
    }
}

/** Per-frame arrays reused across frames on the executor, grown on demand. */
class FrameBuffers {
    private var argb = IntArray(0)
    private var luma = FloatArray(0)
    private var input = FloatArray(0)

    fun argb(n: Int): IntArray = argb.takeIf { it.size >= n } ?: IntArray(n).also { argb = it }

    fun luma(n: Int): FloatArray = luma.takeIf { it.size >= n } ?: FloatArray(n).also { luma = it }

    fun input(n: Int): FloatArray = input.takeIf { it.size >= n } ?: FloatArray(n).also { input = it }

    /** Zero-fills the arrays, then drops them. */
    fun wipe() {
        argb.fill(0)
        luma.fill(0f)
        input.fill(0f)
        argb = IntArray(0)
        luma = FloatArray(0)
        input = FloatArray(0)
    }
}

/** One frame's observation event and its eye score (null without a face). */
class FrameVerdict(val map: Map<String, Any?>, val eyeScore: Float?)

class FaceFrameAnalyzer(val runner: FaceModelRunner) {
    fun analyze(frame: Bitmap, guards: FaceQualityConfig, buffers: FrameBuffers): FrameVerdict {
        val w = frame.width
        val h = frame.height
        val map = linkedMapOf<String, Any?>("ts" to SystemClock.elapsedRealtime(), "width" to w, "height" to h)
        val face = runner.detect(frame, buffers)
        if (face == null) {
            guards.passStreak = 0
            map += mapOf("face" to false, "ok" to false, "issues" to listOf("no_face"), "stable_frames" to 0)
            return FrameVerdict(map, null)
        }
        val lm = face.landmarks
        val iod = hypot(lm[2] - lm[0], lm[3] - lm[1]).toDouble()
        // luma of the face box, clamped to the frame
        val x0 = face.box[0].toInt().coerceIn(0, w - 1)
        val y0 = face.box[1].toInt().coerceIn(0, h - 1)
        val bw = face.box[2].toInt().coerceIn(x0 + 1, w) - x0
        val bh = face.box[3].toInt().coerceIn(y0 + 1, h) - y0
        val argb = buffers.argb(bw * bh)
        frame.getPixels(argb, 0, bw, x0, y0, bw, bh)
        val luma = buffers.luma(bw * bh)
        var meanLuma = 0.0
        for (i in 0 until bw * bh) {
            luma[i] = FaceImageProcessor.luma(argb[i]).toFloat()
            meanLuma += luma[i] / (bw * bh).toDouble()
        }
        // variance of the 4-neighbour Laplacian over the inner pixels
        var sum = 0.0
        var squares = 0.0
        var n = 0
        for (y in 1 until bh - 1) {
            for (x in 1 until bw - 1) {
                val i = y * bw + x
                val l = (luma[i - 1] + luma[i + 1] + luma[i - bw] + luma[i + bw] - 4 * luma[i]).toDouble()
                sum += l
                squares += l * l
                n++
            }
        }
        val laplacianVar = if (n == 0) 0.0 else squares / n - (sum / n) * (sum / n)
        // pose: roll from the eye line; yaw and pitch from the nose and mouth once roll is undone
        val roll = atan2(lm[3] - lm[1], lm[2] - lm[0]).toDouble()
        val midX = (lm[0] + lm[2]) / 2.0
        val midY = (lm[1] + lm[3]) / 2.0
        fun unrolledX(x: Double, y: Double) = (x - midX) * cos(roll) + (y - midY) * sin(roll)
        fun unrolledY(x: Double, y: Double) = -(x - midX) * sin(roll) + (y - midY) * cos(roll)
        val noseX = unrolledX(lm[4].toDouble(), lm[5].toDouble())
        val noseY = unrolledY(lm[4].toDouble(), lm[5].toDouble())
        val mouthY = unrolledY((lm[6] + lm[8]) / 2.0, (lm[7] + lm[9]) / 2.0)
        val yaw = Math.toDegrees(atan(2 * noseX / iod))
        val pitch = Math.toDegrees(atan(2 * (noseY - 0.494 * mouthY) / iod))
        val rollDeg = Math.toDegrees(roll)
        val issues = ArrayList<String>()
        if (iod < guards.minInterocularPx) issues += "too_far"
        if (iod > guards.maxInterocularPx) issues += "too_close"
        if (laplacianVar < guards.minLaplacianVar) issues += "blurry"
        if (meanLuma < guards.minMeanLuma) issues += "too_dark"
        if (meanLuma > guards.maxMeanLuma) issues += "too_bright"
        if (Math.abs(yaw) > guards.maxYawDeg) issues += "yaw"
        if (Math.abs(pitch) > guards.maxPitchDeg) issues += "pitch"
        if (Math.abs(rollDeg) > guards.maxRollDeg) issues += "roll"
        guards.passStreak = if (issues.isEmpty()) guards.passStreak + 1 else 0
        val side = (0.4 * iod).toInt()
        val eyeScore = ((FaceImageProcessor.contrast(frame, (lm[0] - side / 2).toInt(), (lm[1] - side / 2).toInt(), side, side) +
            FaceImageProcessor.contrast(frame, (lm[2] - side / 2).toInt(), (lm[3] - side / 2).toInt(), side, side)) / 2).toFloat()
        map += mapOf(
            "face" to true, "score" to face.score.toDouble(),
            "box" to face.box.map { it.toDouble() }, "landmarks" to lm.map { it.toDouble() },
            "interocular_px" to iod, "laplacian_var" to laplacianVar, "mean_luma" to meanLuma,
            "yaw_deg" to yaw, "pitch_deg" to pitch, "roll_deg" to rollDeg, "eye_score" to eyeScore.toDouble(),
            "ok" to issues.isEmpty(), "issues" to issues, "stable_frames" to guards.passStreak,
        )
        return FrameVerdict(map, eyeScore)
    }
}
