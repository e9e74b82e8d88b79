// Stand-in for the barcode scanner Flutter plugin's session: scan mode, the throttle flag, input
// choice, the ML Kit scanner, and the release of each analysed frame.
package unnamed

import android.graphics.Bitmap
import android.media.Image
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

enum class ScanMode { NORMAL, UNRESTRICTED }

class BarcodeAnalysisSession(
    var scanner: BarcodeScanner?,
    val onBarcodes: (List<Barcode>) -> Unit,
    var onError: (String) -> Unit,
) {
    var mode = ScanMode.NORMAL
    @Volatile var modeResetPosted = false
    var resetDelayMs = 500L
    var useBitmapInput = false
    var inputFactory: (Image, Int) -> InputImage = { image, rotation -> InputImage.fromMediaImage(image, rotation) }

    /** Hands the barcodes on, then releases the frame. */
    fun handleBarcodes(
        barcodes: List<Barcode>, proxy: FrameProxy, image: InputImage, guard: AtomicBoolean, bitmapRef: Ref.ObjectRef<Bitmap?>,
    ) {
        try {
            onBarcodes(barcodes)
        } finally {
            release(guard, bitmapRef, proxy)
        }
    }

    companion object {
        /** Ends a frame once: the first call recycles the bitmap and closes the frame. */
        fun release(guard: AtomicBoolean, bitmapRef: Ref.ObjectRef<Bitmap?>, proxy: FrameProxy) {
            if (!guard.compareAndSet(false, true)) return
            bitmapRef.element?.recycle()
            bitmapRef.element = null
            proxy.close()
        }
    }
}

object BitmapTransform {
    /** An inverted copy, for light codes on dark ground. */
    fun transform(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        for (i in argb.indices) argb[i] = argb[i] xor 0x00FFFFFF
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }
}
