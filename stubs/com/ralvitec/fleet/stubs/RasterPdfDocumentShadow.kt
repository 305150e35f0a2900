// Stand-in for the native part of android.graphics.pdf.PdfDocument, which the Robolectric host lacks.
package com.ralvitec.fleet.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Robolectric has no native PdfDocument. With @GraphicsMode(NATIVE) this shadow gives each page a
 * Bitmap-backed Canvas (2x, in points) and writeTo() emits a real PDF with one JPEG image per page.
 * Use with @Config(shadows = [RasterPdfDocumentShadow::class]).
 */
@Implements(PdfDocument::class)
class RasterPdfDocumentShadow {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bmp = Bitmap.createBitmap(info.pageWidth * 2, info.pageHeight * 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Calling startPage() again before finishPage() silently replaces the open page in this
        // shadow, whereas Android's PdfDocument throws IllegalStateException.
        current = info to bmp
        val canvas = Canvas(bmp).apply { scale(2f, 2f) }
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation protected fun finishPage(page: PdfDocument.Page) { pages += current!!; current = null }
    @Implementation protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }
    /**
     * close() does nothing here, so pages stay and later calls keep working, unlike Android, where
     * any use of a closed PdfDocument throws IllegalStateException.
     */
    @Implementation protected fun close() {}

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += buf.size()
            buf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) { buf.write("stream\n".toByteArray()); buf.write(stream); buf.write("\nendstream\n".toByteArray()) }
            buf.write("endobj\n".toByteArray())
        }
        buf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
        pages.forEachIndexed { i, (info, bmp) ->
            val w = info.pageWidth; val h = info.pageHeight
            // Each page is written as a JPEG of its bitmap, so text and shapes are not kept as
            // vectors the way Android's PdfDocument keeps them.
            val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
            obj("<< /Length ${content.size} >>", content)
            obj("<< /Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = buf.size()
        buf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { buf.write("%010d 00000 n \n".format(it).toByteArray()) }
        buf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(buf.toByteArray())
    }
}
