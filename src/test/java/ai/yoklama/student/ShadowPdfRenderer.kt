// Stand-in for the OS's PDF renderer (PdfRenderer and its Page), which Robolectric does not run: the page
// count and each page's size in points come from the PDF's own page objects and MediaBox entries;
// render leaves the bitmap as the caller prepared it. Registered in robolectric.properties.
package ai.yoklama.student

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    var sizes = emptyList<IntArray>()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // read without closing: the caller owns the descriptor
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        val objects = Regex("""\d+\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text).map { it.groupValues[1] }
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        // a page without its own MediaBox inherits the page tree's
        val inherited = objects.firstOrNull { Regex("""/Type\s*/Pages\b""").containsMatchIn(it) }?.let(box::find)
        sizes = objects.filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it) }.map { page ->
            val v = (box.find(page) ?: inherited ?: throw IOException("page without MediaBox")).groupValues.drop(1).map { it.toDouble() }
            intArrayOf((v[2] - v[0]).roundToInt(), (v[3] - v[1]).roundToInt())
        }.toList()
        if (!text.startsWith("%PDF-") || sizes.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation
    fun getPageCount() = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() {
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var size = IntArray(2)

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    fun getWidth() = size[0]

    @Implementation
    fun getHeight() = size[1]

    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) {
    }

    @Implementation
    fun close() {
    }
}
