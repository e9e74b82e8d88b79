/*
 * Tests the app's files channel in AppHarness: picking a document, saving bytes to a created
 * document, and rendering a PDF page as a PNG. Picking and saving each start an activity for a
 * result. callWithResult answers that activity as the document screen would, with a URI or a
 * cancel. NamedFileProvider serves content URIs from static fields. Those fields keep their values
 * between picks, so each pick uses whatever name, size and file were set last.
 */
package ai.yoklama.student

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Serves one file under a display name and reported size, as a document provider does. */
class NamedFileProvider : ContentProvider() {
    /**
     * Returns one row holding the current static name and size for any URI. A null name or size
     * reaches the reader as a null column.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf<Any?>(name, size)) }

    /**
     * Opens the static file read-only, whatever URI or mode is requested.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        lateinit var file: File
        var name: String? = null
        var size: Long? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class ClassroomFilesPluginTest {
    private val app = AppHarness()
    private val files = "ai.yoklama/files"
    /**
     * These 104 bytes are expected back unchanged from a pick, under a .jpg name.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32) + ByteArray(100)

    private fun file(bytes: ByteArray) = File.createTempFile("pick", null).apply { writeBytes(bytes) }

    private lateinit var started: Intent

    /** Sends [method], then answers the document screen it opened with [uri] (null: the user cancels). */
    private fun callWithResult(method: String, arguments: Any?, uri: Uri?): Reply? {
        var reply: Reply? = null
        app.send(files, method, arguments) { reply = it }
        // The call must already have started an activity for a result; its intent is kept for the
        // checks and then answered.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        this.started = started.intent
        // A null uri answers with RESULT_CANCELED and no data intent.
        val code = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(app.activity).receiveResult(started.intent, code, uri?.let { Intent().setData(it) })
        // Runs the main loop for up to ten seconds until the reply arrives.
        app.runUntil(10_000) { reply != null }
        return reply
    }

    /**
     * The extensions, in any letter case, become MIME types, checked below as image/jpeg,
     * image/png and application/pdf.
     */
    private fun pick(uri: Uri?) = callWithResult("pickFile", mapOf("extensions" to listOf("JPG", "png", "pdf")), uri)

    private fun readFailure(message: String) = Reply("error", null, "file_read_failed", message)

    @Test
    fun pickedDocumentsComeBackNamedAndCheckedAgainstTheirLimits() {
        // The temp file's own name is not used; the reply names the file mazeret.jpg.
        val reply = pick(Uri.fromFile(file(jpeg)))!!
        assertEquals("mazeret.jpg", (reply.value as Map<*, *>)["name"])
        assertArrayEquals(jpeg, (reply.value as Map<*, *>)["bytes"] as ByteArray)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        assertEquals(listOf("image/jpeg", "image/png", "application/pdf"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())

        // 6 shl 20 is 6,291,456 bytes, over the 5 MB limit. Empty files and content of no accepted
        // type fail too, and a cancel replies ok with null.
        assertEquals(readFailure("Dosya en fazla 5 MB olabilir."), pick(Uri.fromFile(file(ByteArray(6 shl 20)))))
        assertEquals(readFailure("Dosya boş."), pick(Uri.fromFile(file(ByteArray(0)))))
        val unsupported = "Dosya türü desteklenmiyor. JPG, PNG, PDF veya izin verilen bir belge seçin."
        assertEquals(readFailure(unsupported), pick(Uri.fromFile(file("notlar".toByteArray()))))
        assertEquals(Reply("ok", null), pick(null))

        // through a provider: its name loses the path parts, its reported size is checked before reading
        Robolectric.setupContentProvider(NamedFileProvider::class.java, "docs")
        val uri = Uri.parse("content://docs/1")
        NamedFileProvider.file = file("%PDF-1.4".toByteArray())
        NamedFileProvider.name = "dir/sub\\Rapor.PDF"
        // Both slash and backslash path parts are dropped from the provider's name.
        assertEquals("Rapor.PDF", (pick(uri)!!.value as Map<*, *>)["name"])
        NamedFileProvider.name = "x".repeat(200) + ".pdf"
        // A 204-character name is rejected with the unsupported-type message.
        assertEquals(readFailure(unsupported), pick(uri))
        NamedFileProvider.name = "  "
        // A blank name falls back to mazeret, with the extension following these bytes.
        NamedFileProvider.file = file(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        assertEquals("mazeret.png", (pick(uri)!!.value as Map<*, *>)["name"])
        // 5,242,881 is one byte over 5 × 1,048,576. The reported size alone fails the pick, even
        // though the file holds only 8 bytes.
        NamedFileProvider.size = 5_242_881
        assertEquals(readFailure("Dosya en fazla 5 MB olabilir."), pick(uri))
    }

    @Test
    fun savedBytesReachTheCreatedDocumentAndAreClearedFromMemory() {
        val out = File.createTempFile("saved", ".pdf")
        val bytes = "%PDF-1.4 izin".toByteArray()
        val args = mapOf("name" to "izin.pdf", "bytes" to bytes)
        assertEquals(Reply("ok", true), callWithResult("saveFile", args, Uri.fromFile(out)))
        assertEquals("%PDF-1.4 izin", out.readText())
        // After writing the document, the plugin zeroes the caller's byte array.
        assert(bytes.all { it == 0.toByte() })

        var first: Reply? = null
        app.send(files, "saveFile", mapOf("name" to "a.pdf", "bytes" to ByteArray(1))) { first = it }
        // While the first save waits for its document screen, another call is refused as busy.
        assertEquals(Reply("error", null, "busy", "Bir dosya işlemi sürüyor."), app.call(files, "pickFile"))
        val started = shadowOf(app.activity).nextStartedActivityForResult
        // Answering the waiting save with the temp folder's URI ends in file_save_failed.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out.parentFile)))
        app.runUntil(10_000) { first != null }
        assertEquals("file_save_failed", first!!.code)
        // A cancelled save replies ok with null.
        assertEquals(Reply("ok", null), callWithResult("saveFile", args, null))
    }

    @Test
    fun aPdfPageIsPreviewedAsAPngWithinTheBox() {
        val pdf = File("examples/files/izin.pdf").readBytes()
        // Page 0 renders at 1200x1600 and page 1 at 1200x900. Each reply also carries the page
        // count, 2.
        for ((page, size) in listOf(0 to (1200 to 1600), 1 to (1200 to 900))) {
            val reply = app.call(files, "previewPdf", mapOf("bytes" to pdf, "page" to page))!!.value as Map<*, *>
            val png = reply["bytes"] as ByteArray
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(size, bitmap.width to bitmap.height)
            assertEquals(2, reply["count"])
        }
        val failed = Reply("error", null, "pdf_preview_failed", "PDF önizlemesi oluşturulamadı.")
        // Page 2 is past the last page; it and non-PDF bytes both get the same pdf_preview_failed
        // reply.
        assertEquals(failed, app.call(files, "previewPdf", mapOf("bytes" to pdf, "page" to 2)))
        assertEquals(failed, app.call(files, "previewPdf", mapOf("bytes" to "not a pdf".toByteArray())))
    }
}
