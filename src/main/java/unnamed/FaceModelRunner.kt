/*
 * The face engine's ONNX Runtime sessions: the detector, the optional liveness model and the
 * embedding model, and the work run through them. Used only on the plugin's executor.
 * Detector: input [1,3,S,S] (S = detectorInputSize), RGB/255, the frame letterboxed into the top
 * left corner; output 0 holds rows of 15 floats, one a face, in input pixels: x1, y1, x2, y2, score,
 * then the five landmarks (left eye, right eye, nose, left and right mouth corner) as x, y pairs.
 * Liveness: input [1,3,H,W] from the model, the face box widened 1.5 times, RGB/255; one output
 * value is the score (a logit outside [0,1] goes through a sigmoid), two or more are class logits
 * whose softmax at index 1 ("real") is the score.
 */
package unnamed

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** A detected face in frame pixels: box x1, y1, x2, y2, the detector's score and five (x, y) landmarks. */
class FaceDetection(val box: FloatArray, val score: Float, val landmarks: FloatArray)

class FaceModelRunner(val context: Context) {
    var embeddingSize = 128
    var detectorInputSize = 640
    var embeddingInputSize = 112
    var detectorSession: OrtSession? = null
    var livenessSession: OrtSession? = null
    var embeddingSession: OrtSession? = null
    private val env = OrtEnvironment.getEnvironment()

    /** Opens a model; a relative path is taken in the app's files folder. */
    fun createSession(path: String, options: OrtSession.SessionOptions): OrtSession {
        val given = File(path)
        val file = if (given.isAbsolute) given else File(context.filesDir, path)
        if (!file.isFile) throw ModelFileMissingException(file.name)
        return env.createSession(file.path, options)
    }

    /** [planes]: 3·size² values 0-255, planar R, G, B; returns the L2-normalised embedding. */
    fun embed(planes: FloatArray, size: Int): FloatArray {
        val session = embeddingSession ?: throw IllegalStateException("embedding model not loaded")
        val input = FloatArray(planes.size) { (planes[it] - 127.5f) / 128f }
        val out = run(session, input, longArrayOf(1, 3, size.toLong(), size.toLong()))
        check(out.size == embeddingSize) { "embedding has ${out.size} values, not $embeddingSize" }
        val norm = sqrt(out.fold(0.0) { sum, v -> sum + v * v }).toFloat()
        return if (norm > 0f) FloatArray(out.size) { out[it] / norm } else out
    }

    /** The best face with score ≥ 0.5, or null. */
    fun detect(frame: Bitmap, buffers: FrameBuffers): FaceDetection? {
        val session = detectorSession ?: return null
        val s = detectorInputSize
        val w = frame.width
        val h = frame.height
        val scale = s.toFloat() / max(w, h)
        val argb = buffers.argb(w * h)
        frame.getPixels(argb, 0, w, 0, 0, w, h)
        val plane = s * s
        val input = buffers.input(3 * plane)
        input.fill(0f, 0, 3 * plane)
        for (y in 0 until min(s, (h * scale).toInt())) {
            val row = min(h - 1, (y / scale).toInt()) * w
            for (x in 0 until min(s, (w * scale).toInt())) {
                val p = argb[row + min(w - 1, (x / scale).toInt())]
                val i = y * s + x
                input[i] = (p shr 16 and 0xff) / 255f
                input[plane + i] = (p shr 8 and 0xff) / 255f
                input[2 * plane + i] = (p and 0xff) / 255f
            }
        }
        val rows = run(session, input, longArrayOf(1, 3, s.toLong(), s.toLong()))
        var best = -1
        for (r in 0 until rows.size / 15) {
            if (rows[r * 15 + 4] >= 0.5f && (best < 0 || rows[r * 15 + 4] > rows[best * 15 + 4])) best = r
        }
        if (best < 0) return null
        val o = best * 15
        return FaceDetection(FloatArray(4) { rows[o + it] / scale }, rows[o + 4], FloatArray(10) { rows[o + 5 + it] / scale })
    }

    /** The liveness score in [0,1] of the face in [box], or null without a liveness model. */
    fun liveness(frame: Bitmap, box: FloatArray): Float? {
        val session = livenessSession ?: return null
        val shape = (session.inputInfo.values.first().info as TensorInfo).shape
        val oh = shape[2].toInt()
        val ow = shape[3].toInt()
        val side = max(box[2] - box[0], box[3] - box[1]) * 1.5
        val left = (box[0] + box[2]) / 2 - side / 2
        val top = (box[1] + box[3]) / 2 - side / 2
        val argb = IntArray(frame.width * frame.height)
        frame.getPixels(argb, 0, frame.width, 0, 0, frame.width, frame.height)
        val plane = oh * ow
        val input = FloatArray(3 * plane)
        for (i in 0 until plane) {
            val p = FaceImageProcessor.sample(argb, frame.width, frame.height,
                left + (i % ow + 0.5) * side / ow, top + (i / ow + 0.5) * side / oh)
            input[i] = (p shr 16 and 0xff) / 255f
            input[plane + i] = (p shr 8 and 0xff) / 255f
            input[2 * plane + i] = (p and 0xff) / 255f
        }
        val out = run(session, input, longArrayOf(1, 3, oh.toLong(), ow.toLong()))
        if (out.size == 1) return if (out[0] in 0f..1f) out[0] else 1f / (1f + exp(-out[0]))
        val top1 = out.max()
        return exp(out[1] - top1) / out.fold(0f) { sum, v -> sum + exp(v - top1) }
    }

    private fun run(session: OrtSession, input: FloatArray, shape: LongArray): FloatArray {
        val count = shape.fold(1L) { a, b -> a * b }.toInt()
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(input, 0, count), shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                val buffer = (result.get(0) as OnnxTensor).floatBuffer
                FloatArray(buffer.remaining()).also { buffer.get(it) }
            }
        }
    }

    /** Closes every session; closing twice does nothing. */
    fun close() {
        detectorSession?.close()
        livenessSession?.close()
        embeddingSession?.close()
        detectorSession = null
        livenessSession = null
        embeddingSession = null
    }
}

/** Keeps the model runner of the last initialize, so the same arguments reuse it. */
class ModelRunnerCache {
    private var key: List<*>? = null
    private var runner: FaceModelRunner? = null

    /** The held runner for [key], or a new one from [factory] that replaces (and closes) the old. */
    fun start(key: List<*>, factory: () -> Any?): Any? {
        val held = runner
        if (held != null && key == this.key) return held
        val fresh = factory() as FaceModelRunner
        held?.close()
        this.key = key
        runner = fresh
        return fresh
    }

    fun clear() {
        runner?.close()
        runner = null
        key = null
    }
}
