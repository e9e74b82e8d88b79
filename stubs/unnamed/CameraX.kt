// Stand-in for CameraX's image analysis frame types (ImageAnalysis.Analyzer, ImageProxy and its image
// info) and the frame-to-bitmap converter. The face engine's issue writes the rest of CameraX here.
package unnamed

import android.graphics.Bitmap
import android.media.Image

fun interface FrameAnalyzer {
    fun analyze(imageProxy: FrameProxy)
}

/** One analysis frame: an ARGB bitmap, its rotation and, where the source has one, the media image. */
open class FrameProxy(val bitmap: Bitmap, rotationDegrees: Int, image: Image? = null) {
    val frameInfo = FrameInfo(rotationDegrees)
    val wrapped = WrappedImage(image)

    @Volatile
    var closed = false
        private set

    open fun close() {
        closed = true
    }

    class FrameInfo(private val rotation: Int) {
        fun rotationDegrees(): Int = rotation
    }

    class WrappedImage(private val image: Image?) {
        fun image(): Image? = image
    }
}

object ImageProxyConverter {
    /** A new ARGB_8888 bitmap of the frame, owned by the caller. */
    @JvmStatic
    fun toBitmap(proxy: FrameProxy): Bitmap {
        val b = proxy.bitmap
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        return Bitmap.createBitmap(pixels, b.width, b.height, Bitmap.Config.ARGB_8888)
    }
}
