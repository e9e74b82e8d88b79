// Stand-in for ML Kit's Barcode: one decoded code.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
