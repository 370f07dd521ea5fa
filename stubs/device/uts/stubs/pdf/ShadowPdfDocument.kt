/*
 * Robolectric shadow standing in for Android's PdfDocument, whose PDF writer (Skia's, native) is
 * not in Robolectric: each page is drawn on a bitmap of the page's size, and writeTo hands the
 * pages on to Apache PDFBox, one image a page.
 */
package uts.stubs.pdf

import android.graphics.pdf.PdfDocument

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    protected fun __constructor__() {}

    /**
     * Android's PdfDocument throws IllegalStateException when a page is still open or the document
     * is closed. This stub checks neither, so an unfinished page is dropped, and close does
     * nothing.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val b = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        current = b
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(b)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        current?.let { pages.add(it) }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for (b in pages) {
                val img = BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB)
                val px = IntArray(b.width * b.height)
                b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
                img.setRGB(0, 0, b.width, b.height, px, 0, b.width)
                val page = PDPage(PDRectangle(b.width.toFloat(), b.height.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { it.drawImage(LosslessFactory.createFromImage(doc, img), 0f, 0f) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {}
}
