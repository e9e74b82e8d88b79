/*
 * Feeds synthetic camera frames that carry QR bitmaps to BarcodeImageAnalyzer, whose session
 * reports raw values into found and failures into errors. Each frame adds itself to closes when it
 * is closed, so the tests check both what was decoded and that each frame is released once. The
 * main looper is idled after each analyze so that results posted there arrive before the
 * assertions. Between frames the tests change the session's mode, useBitmapInput, inputFactory and
 * scanner to steer each path.
 */
package ai.yoklama.student

import android.graphics.Bitmap
import android.os.Looper
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.*
import java.time.Duration

/** Camera frames scanned for QR codes through the ML Kit stand-in, which hands on to zxing. */
@RunWith(RobolectricTestRunner::class)
class BarcodeImageAnalyzerTest {
    private val found = ArrayList<String?>()
    private val errors = ArrayList<String>()
    private val session = BarcodeAnalysisSession(BarcodeScanning.getClient(), { codes -> codes.mapTo(found) { it.rawValue } }, { errors.add(it) })
    private val analyzer = BarcodeImageAnalyzer(session, 1)
    private val closes = ArrayList<FrameProxy>()

    private fun qr(text: String, inverted: Boolean = false): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320)
        // Dark modules are black, or white (-1) when inverted; light modules take the inverse with
        // full alpha, so an inverted code is light on dark.
        val dark = if (inverted) -1 else 0xFF000000.toInt()
        // Pixel index it maps to column it % 320 and row it / 320.
        val pixels = IntArray(320 * 320) { if (matrix[it % 320, it / 320]) dark else dark.inv() or (255 shl 24) }
        return Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888)
    }

    /**
     * Rotation 90; withImage false gives a frame with no camera image behind it.
     */
    private fun frame(bitmap: Bitmap, withImage: Boolean = true) = object : FrameProxy(bitmap, 90, if (withImage) YuvCameraImage(bitmap) else null) {
        override fun close() { super.close(); closes.add(this) }
    }

    /**
     * Idling runs the callbacks posted to the main looper before the test reads found.
     */
    private fun analyze(frame: FrameProxy) = frame.also { analyzer.analyze(it); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun decodesQrCodeFromCameraFrame() {
        val frame = analyze(frame(qr("YOKLAMA-42")))
        assertEquals(listOf("YOKLAMA-42"), found)
        assertEquals(listOf(frame), closes)
    }

    @Test
    fun normalModeSkipsFramesUntilTheResetDelay() {
        // After a hit in the normal mode, B is skipped undecoded, though its frame is still
        // closed.
        analyze(frame(qr("A")))
        analyze(frame(qr("B")))
        assertEquals(listOf("A"), found)
        assertEquals(2, closes.size)
        // 500 ms of looper time passes the reset delay, so C decodes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        analyze(frame(qr("C")))
        assertEquals(listOf("A", "C"), found)

        // UNRESTRICTED decodes every frame, with no skipping.
        session.mode = ScanMode.UNRESTRICTED
        analyze(frame(qr("D")))
        analyze(frame(qr("E")))
        assertEquals(listOf("A", "C", "D", "E"), found)
    }

    @Test
    fun bitmapInputIsTransformedFirst() {
        session.useBitmapInput = true
        // This light-on-dark code decodes through the bitmap path.
        analyze(frame(qr("LIGHT-ON-DARK", inverted = true)))
        assertEquals(listOf("LIGHT-ON-DARK"), found)
        assertEquals(1, closes.size)
    }

    @Test
    fun everyPathEndsTheFrameOnce() {
        val forwarded = ArrayList<FrameProxy>()
        val plain = frame(qr("X"), withImage = false)
        // A plain FrameAnalyzer gets the frame unclosed; the tests later count this frame out of
        // closes.
        BarcodeImageAnalyzer(FrameAnalyzer { forwarded.add(it) }, 0).analyze(plain)
        assertEquals(listOf(plain), forwarded)
        session.mode = ScanMode.UNRESTRICTED

        // A frame without an image is closed with no scan and no error.
        analyze(frame(qr("X"), withImage = false))
        // A throwing input factory reports its message and the frame is still closed.
        session.inputFactory = { _, _ -> throw IllegalStateException("bad image") }
        analyze(frame(qr("X")))
        // The closed detector's error reaches errors through the bitmap path.
        session.scanner!!.close()
        session.useBitmapInput = true
        analyze(frame(qr("X")))
        // Without a scanner the frame is simply closed.
        session.scanner = null
        analyze(frame(qr("X")))
        // Four analyzed frames give four distinct closes, two errors and nothing found.
        assertEquals(4, closes.size)
        assertEquals(4, closes.toSet().size)
        assertEquals(listOf("bad image", "This detector is already closed!"), errors)
        assertTrue(found.isEmpty())
    }
}
