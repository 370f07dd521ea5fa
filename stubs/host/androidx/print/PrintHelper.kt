/*
 * Stand-in for androidx.print.PrintHelper (androidx.print:print, which no registry here serves),
 * with the members that PdfPrint calls: it hands Android's PrintManager a print job whose document
 * adapter lays the bitmap out on one page, fitted to the page and centred.
 */
package androidx.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream

class PrintHelper(private val context: Context) {
    private var scaleMode = SCALE_MODE_FIT
    private var colorMode = COLOR_MODE_COLOR

    fun setScaleMode(mode: Int) { scaleMode = mode }
    fun setColorMode(mode: Int) { colorMode = mode }

    fun printBitmap(jobName: String, bitmap: Bitmap) {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The color mode only goes into the print attributes, whereas androidx also turns the
        // bitmap grayscale for monochrome.
        val attrs = PrintAttributes.Builder()
            .setMediaSize(if (bitmap.width > bitmap.height) PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE else PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
            .setColorMode(colorMode)
            .build()
        pm.print(jobName, BitmapAdapter(jobName, bitmap), attrs)
    }

    private inner class BitmapAdapter(private val jobName: String, private val bitmap: Bitmap) : PrintDocumentAdapter() {
        private var attributes: PrintAttributes? = null

        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
            attributes = new
            val info = PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            callback.onLayoutFinished(info, new != old)
        }

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
            val media = attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
            // media sizes are in mils; a PDF page is in points (1/72 inch)
            val w = media.widthMils * 72 / 1000
            val h = media.heightMils * 72 / 1000
            val doc = PdfDocument()
            try {
                val page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, 1).create())
                val src = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                val m = Matrix()
                // Any mode but fit stretches the bitmap to the page here, whereas androidx's fill
                // keeps the aspect ratio, covers the page and crops the excess.
                m.setRectToRect(src, RectF(0f, 0f, w.toFloat(), h.toFloat()),
                    if (scaleMode == SCALE_MODE_FIT) Matrix.ScaleToFit.CENTER else Matrix.ScaleToFit.FILL)
                page.canvas.drawBitmap(bitmap, m, null)
                doc.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { doc.writeTo(it) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback.onWriteFailed(e.message)
            } finally {
                doc.close()
            }
        }
    }

    companion object {
        const val SCALE_MODE_FIT = 1
        const val COLOR_MODE_COLOR = 2
    }
}
