// Stand-in for ML Kit's barcode scanning client, handing the decoding on to the zxing core library
// (QR codes). Nothing found is a successful empty list, as ML Kit answers.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable

/**
 * The scanner decodes on the calling thread, so the task that process returns is already complete,
 * where ML Kit detects in the background. Its listeners still run later, through their executors.
 */
interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>

    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = ZxingScanner()
}

private class ZxingScanner : BarcodeScanner {
    @Volatile private var closed = false

    override fun process(image: InputImage): Task<List<Barcode>> {
        val source = TaskCompletionSource<List<Barcode>>()
        try {
            check(!closed) { "This detector is already closed!" }
            source.setResult(decode(image))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    private fun decode(image: InputImage): List<Barcode> {
        val luminance = image.bitmap?.let { bmp ->
            val argb = IntArray(bmp.width * bmp.height)
            bmp.getPixels(argb, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            RGBLuminanceSource(bmp.width, bmp.height, argb)
        } ?: PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val results = try {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(luminance)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { Barcode(it.text) }
    }

    override fun close() {
        closed = true
    }
}

class ZoomSuggestionOptions {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
