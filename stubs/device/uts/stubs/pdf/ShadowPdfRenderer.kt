/*
 * Robolectric shadows standing in for Android's PdfRenderer, whose PDF engine (pdfium) is native
 * and not in Robolectric: page count, page size in points and rendering into a bitmap are handed
 * on to Apache PDFBox.
 */
package uts.stubs.pdf

import android.graphics.pdf.PdfRenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    /**
     * Android throws when another page is still open or the renderer is closed, but this stub
     * checks neither.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page =
        ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    protected fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = doc.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = doc.getPage(index).mediaBox.height.toInt()

    /** Renders the page scaled to the bitmap's width (no clip or transform) over its pixels. */
    @Implementation
    protected fun render(bitmap: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // destClip, transform and renderMode are ignored and no ARGB_8888 check is made, unlike
        // Android, which maps the page by the transform or fits it to the whole bitmap when that
        // is null.
        val img = PDFRenderer(doc).renderImage(index, bitmap.width / doc.getPage(index).mediaBox.width, ImageType.RGB)
        val w = minOf(bitmap.width, img.width); val h = minOf(bitmap.height, img.height)
        val px = img.getRGB(0, 0, w, h, null, 0, w)
        bitmap.setPixels(px, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {}
}
