// Stand-in for ML Kit's InputImage: keeps a bitmap, or a copy of a camera image's luminance (Y) plane,
// with its size, for the zxing-backed scanner (QR decoding needs no rotation).
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(
    val bitmap: Bitmap?,
    val luminance: ByteArray?,
    val width: Int,
    val height: Int,
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) =
            InputImage(bitmap, null, bitmap.width, bitmap.height)

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val w = image.width
            val y = ByteArray(w * image.height)
            for (row in 0 until image.height) for (col in 0 until w) {
                y[row * w + col] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
            }
            return InputImage(null, y, w, image.height)
        }
    }
}
