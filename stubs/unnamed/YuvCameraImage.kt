// Stand-in for a camera's YUV_420_888 output image (android.media.Image), made from a bitmap, for the
// media image of a CameraX analysis frame (CameraX.kt).
package unnamed

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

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
    /**
     * Closing frees nothing and leaves the planes readable, unlike a camera's android.media.Image,
     * whose methods throw IllegalStateException once it is closed.
     */
    override fun close() {}
}
