// Stands in for Android's PDF writer (the native Skia backend behind PdfDocument), which
// Robolectric lacks. Each page draws on a bitmap of the page's size; writeTo writes a minimal PDF
// with one /Type /Page object per finished page (its MediaBox the page's size) and keeps the
// finished pages' bitmaps in `written` for tests to look at. A test applies it with
// @Config(shadows = [PdfDocumentStub::class]).
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStub {
    private val bitmaps = HashMap<PdfDocument.Page, Bitmap>()
    private val finished = mutableListOf<PdfDocument.Page>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)).also { bitmaps[it] = bitmap }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished.add(page)
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        written = finished.map { bitmaps[it]!! }
        val pdf = StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n")
        pdf.append("2 0 obj << /Type /Pages /Kids [${finished.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${finished.size} >> endobj\n")
        finished.forEachIndexed { i, page ->
            pdf.append("${i + 3} 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} ${page.info.pageHeight}] >> endobj\n")
        }
        out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().toByteArray())
    }

    @Implementation
    fun close() {}

    companion object {
        @JvmStatic
        var written: List<Bitmap> = emptyList()
    }
}
