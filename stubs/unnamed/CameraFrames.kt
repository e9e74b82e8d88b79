// Stand-in for CameraX's image analysis frame types (ImageAnalysis.Analyzer, ImageProxy and its image
// info) and its YUV_420_888 to bitmap converter, with a camera image made from a bitmap as the
// camera's YUV_420_888 output.
package unnamed

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

fun interface FrameAnalyzer {
    fun analyze(imageProxy: FrameProxy)
}

class FrameInfo(private val rotation: Int) {
    fun rotationDegrees(): Int = rotation
}

class FrameImage(private val image: Image?) {
    fun image(): Image? = image
}

open class FrameProxy(val frameInfo: FrameInfo, val wrapped: FrameImage) {
    open fun close() {
        wrapped.image()?.close()
    }
}

/** A YUV_420_888 camera image (I420 planes, BT.601) of a bitmap's pixels. */
class YuvCameraImage(bitmap: Bitmap) : Image() {
    private val w = bitmap.width
    private val h = bitmap.height
    private val planes: Array<Plane>

    init {
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val cw = (w + 1) / 2
        val y = ByteArray(w * h)
        val u = ByteArray(cw * ((h + 1) / 2))
        val v = ByteArray(u.size)
        for (row in 0 until h) for (col in 0 until w) {
            val c = argb[row * w + col]
            val r = c shr 16 and 255
            val g = c shr 8 and 255
            val b = c and 255
            y[row * w + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                u[row / 2 * cw + col / 2] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                v[row / 2 * cw + col / 2] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
            }
        }
        planes = arrayOf(plane(y, w), plane(u, cw), plane(v, cw))
    }

    private fun plane(bytes: ByteArray, stride: Int) = object : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() {}
}

object ImageProxyConverter {
    /** Converts the frame's YUV_420_888 image to an ARGB_8888 bitmap (BT.601). */
    @JvmStatic
    fun toBitmap(proxy: FrameProxy): Bitmap {
        val image = checkNotNull(proxy.wrapped.image()) { "The frame has no image" }
        val (yp, up, vp) = image.planes
        val w = image.width
        val h = image.height
        val argb = IntArray(w * h)
        for (row in 0 until h) for (col in 0 until w) {
            val y = (yp.buffer.get(row * yp.rowStride + col * yp.pixelStride).toInt() and 255) - 16
            val ci = row / 2 * up.rowStride + col / 2 * up.pixelStride
            val u = (up.buffer.get(ci).toInt() and 255) - 128
            val v = (vp.buffer.get(row / 2 * vp.rowStride + col / 2 * vp.pixelStride).toInt() and 255) - 128
            val r = (298 * y + 409 * v + 128 shr 8).coerceIn(0, 255)
            val g = (298 * y - 100 * u - 208 * v + 128 shr 8).coerceIn(0, 255)
            val b = (298 * y + 516 * u + 128 shr 8).coerceIn(0, 255)
            argb[row * w + col] = (255 shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }
}
