/*
 * Keeps the latest camera frame for capture and liveness, and holds the pixel work on faces: the
 * similarity alignment of five landmarks to the 112x112 reference, mean brightness and RMS contrast
 * (BT.601 luma). Pixels are read with getPixels and written with createBitmap(int[], ...).
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import kotlin.math.floor
import kotlin.math.sqrt

class FaceImageProcessor(val guards: FaceQualityConfig) {
    private var frame: Bitmap? = null
    private var storedAt = 0L

    /** Takes [bitmap] as the latest frame, recycling the one before. */
    @Synchronized
    fun store(bitmap: Bitmap) {
        frame?.recycle()
        frame = bitmap
        storedAt = SystemClock.elapsedRealtime()
    }

    /** A copy of the latest frame, or null when there is none no older than the frame cache TTL. */
    @Synchronized
    fun latestBitmap(): Bitmap? {
        val f = frame ?: return null
        if (SystemClock.elapsedRealtime() - storedAt > guards.frameCacheTtlMs) return null
        return Bitmap.createBitmap(pixels(f), f.width, f.height, Bitmap.Config.ARGB_8888)
    }

    @Synchronized
    fun clear() {
        frame?.recycle()
        frame = null
    }

    companion object {
        /** The five (x, y) reference points of a 112x112 aligned face. */
        private val REFERENCE = doubleArrayOf(
            38.2946, 51.6963, 73.5318, 51.5014, 56.0252, 71.7366, 41.5493, 92.3655, 70.7299, 92.2041,
        )

        /**
         * The face warped to 112x112 by the least-squares similarity (rotation, scale, shift, no
         * reflection) that takes the five [landmarks] to the reference; outside the frame is black.
         */
        @JvmStatic
        fun alignFace(frame: Bitmap, landmarks: FloatArray): Bitmap {
            require(landmarks.size == 10) { "10 landmark numbers expected, got ${landmarks.size}" }
            var sx = 0.0
            var sy = 0.0
            var rx = 0.0
            var ry = 0.0
            for (i in 0 until 5) {
                sx += landmarks[2 * i] / 5.0
                sy += landmarks[2 * i + 1] / 5.0
                rx += REFERENCE[2 * i] / 5
                ry += REFERENCE[2 * i + 1] / 5
            }
            var a = 0.0
            var b = 0.0
            var norm = 0.0
            for (i in 0 until 5) {
                val px = landmarks[2 * i] - sx
                val py = landmarks[2 * i + 1] - sy
                val qx = REFERENCE[2 * i] - rx
                val qy = REFERENCE[2 * i + 1] - ry
                a += px * qx + py * qy
                b += px * qy - py * qx
                norm += px * px + py * py
            }
            // reference = [a -b; b a]·(point - mean) + reference mean; each output pixel is sampled
            // through the inverse
            a /= norm
            b /= norm
            val s2 = a * a + b * b
            val src = pixels(frame)
            val out = IntArray(112 * 112) {
                val qx = it % 112 - rx
                val qy = it / 112 - ry
                sample(src, frame.width, frame.height, (a * qx + b * qy) / s2 + sx, (a * qy - b * qx) / s2 + sy)
            }
            return Bitmap.createBitmap(out, 112, 112, Bitmap.Config.ARGB_8888)
        }

        @JvmStatic
        fun meanBrightness(b: Bitmap): Double = pixels(b).fold(0.0) { sum, p -> sum + luma(p) } / (b.width * b.height)

        /** The standard deviation of luma over the region, clamped to the bitmap. */
        @JvmStatic
        fun contrast(b: Bitmap, x: Int, y: Int, w: Int, h: Int): Double {
            val x0 = x.coerceIn(0, b.width)
            val y0 = y.coerceIn(0, b.height)
            val cw = (x + w).coerceIn(x0, b.width) - x0
            val ch = (y + h).coerceIn(y0, b.height) - y0
            if (cw == 0 || ch == 0) return 0.0
            val region = IntArray(cw * ch)
            b.getPixels(region, 0, cw, x0, y0, cw, ch)
            val mean = region.fold(0.0) { sum, p -> sum + luma(p) } / region.size
            return sqrt(region.fold(0.0) { sum, p -> sum + (luma(p) - mean) * (luma(p) - mean) } / region.size)
        }

        fun luma(p: Int): Double = 0.299 * (p shr 16 and 0xff) + 0.587 * (p shr 8 and 0xff) + 0.114 * (p and 0xff)

        fun pixels(b: Bitmap): IntArray = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

        /** The bilinear ARGB colour at (x, y) of a w x h image; opaque black outside it. */
        fun sample(px: IntArray, w: Int, h: Int, x: Double, y: Double): Int {
            if (x < 0 || y < 0 || x > w - 1 || y > h - 1) return Color.BLACK
            val x0 = floor(x).toInt()
            val y0 = floor(y).toInt()
            val x1 = minOf(x0 + 1, w - 1)
            val y1 = minOf(y0 + 1, h - 1)
            val fx = x - x0
            val fy = y - y0
            var out = 0xFF000000.toInt()
            for (shift in intArrayOf(16, 8, 0)) {
                fun c(i: Int) = (px[i] shr shift and 0xff).toDouble()
                val top = c(y0 * w + x0) * (1 - fx) + c(y0 * w + x1) * fx
                val bottom = c(y1 * w + x0) * (1 - fx) + c(y1 * w + x1) * fx
                out = out or ((top * (1 - fy) + bottom * fy + 0.5).toInt() shl shift)
            }
            return out
        }
    }
}
