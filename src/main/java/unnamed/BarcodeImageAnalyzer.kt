/*
 * Feeds camera frames to a barcode scanner, or with kind 0 forwards them unchanged to another
 * analyzer. In scanning mode each frame becomes an InputImage, built either from the media image
 * through the session's factory or from a transformed bitmap, and is passed to session.scanner.
 * Every path must end the frame exactly once: it is closed directly, released through
 * BarcodeAnalysisSession.release with the shared guard and bitmap holder, or handed to
 * handleBarcodes on success.
 */
package unnamed

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Analisador de frames que roda o ML Kit sobre a imagem da câmera; com [kind] 0 apenas repassa o frame a outro [FrameAnalyzer].
 *
 * Quando [BarcodeAnalysisSession.useBitmapInput] é `true`, converte o frame em bitmap, aplica [BitmapTransform]
 * e usa [InputImage.fromBitmap].
 *
 * No modo `NORMAL`, descarta frames enquanto um reset de modo está agendado.
 */
class BarcodeImageAnalyzer(
  val target: Any,
  val kind: Int,
) : FrameAnalyzer {
  override fun analyze(imageProxy: FrameProxy) {
    when (kind) {
      0 -> (target as FrameAnalyzer).analyze(imageProxy)
      else -> {
        val session = target as BarcodeAnalysisSession
        val inputMeta = imageProxy.frameInfo
        val mediaImage = imageProxy.wrapped.image()
        if (mediaImage == null) {
          imageProxy.close()
          return
        }
        val currentMode = session.mode
        val onError = session.onError
        // Throttles NORMAL mode to one frame per reset window: with resetDelayMs of 500, a frame
        // at 0 ms is scanned and later frames are closed until the main-thread callback clears the
        // flag at about 500 ms.
        if (currentMode == ScanMode.NORMAL && session.modeResetPosted) {
          imageProxy.close()
          return
        }
        if (currentMode == ScanMode.NORMAL) {
          session.modeResetPosted = true
          Handler(Looper.getMainLooper()).postDelayed({ session.modeResetPosted = false }, session.resetDelayMs)
        }
        // Shared with the listeners so the bitmap can be released once the task ends.
        val bitmapRef = Ref.ObjectRef<Bitmap?>()
        // One guard is passed to every release and handleBarcodes call for this frame, so all
        // completion paths share it.
        val normalReleaseGuard = AtomicBoolean(false)
        var inputImage: InputImage
        try {
          if (session.useBitmapInput) {
            val raw = ImageProxyConverter.toBitmap(imageProxy)
            try {
              bitmapRef.element = BitmapTransform.transform(raw)
            } finally {
              // The raw bitmap is recycled whether or not the transform throws; only the
              // transformed copy is kept.
              raw.recycle()
            }
            inputImage = InputImage.fromBitmap(bitmapRef.element!!, inputMeta.rotationDegrees())
          } else {
            inputImage = session.inputFactory(mediaImage, inputMeta.rotationDegrees())
          }
        } catch (ex: Exception) {
          BarcodeAnalysisSession.release(normalReleaseGuard, bitmapRef, imageProxy)
          onError(ex.localizedMessage ?: ex.toString())
          return
        }
        val scannerToRun = session.scanner
        // With no scanner the frame is released without an error report.
        if (scannerToRun == null) {
          BarcodeAnalysisSession.release(normalReleaseGuard, bitmapRef, imageProxy)
        } else {
          try {
            scannerToRun
              .process(inputImage)
              .addOnSuccessListener { barcodes ->
                session.handleBarcodes(barcodes, imageProxy, inputImage, normalReleaseGuard, bitmapRef)
              }
              .addOnFailureListener { ex ->
                BarcodeAnalysisSession.release(normalReleaseGuard, bitmapRef, imageProxy)
                // Reads session.onError when the task fails rather than the handler captured
                // earlier.
                session.onError(ex.localizedMessage ?: ex.toString())
              }
              .addOnCanceledListener {
                BarcodeAnalysisSession.release(normalReleaseGuard, bitmapRef, imageProxy)
              }
          } catch (ex: Exception) {
            BarcodeAnalysisSession.release(normalReleaseGuard, bitmapRef, imageProxy)
            onError(ex.localizedMessage ?: ex.toString())
          }
        }
      }
    }
  }
}
