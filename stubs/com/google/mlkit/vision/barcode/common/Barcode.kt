// Stand-in for ML Kit's Barcode: one decoded code.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val rawBytes: ByteArray?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
