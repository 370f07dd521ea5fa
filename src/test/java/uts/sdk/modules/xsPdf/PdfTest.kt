/*
 * Tests the PDF module's info, render, pick and printImage calls under Robolectric, using Apache
 * PDFBox to build and read real PDFs. Callbacks go to one Answers that serves as both success and
 * fail, so each check reads the single answer, whether result or message. pick answers a document
 * picker started from the host activity through its Robolectric shadow. printImage reaches
 * PrintManager, where the CatchPrint shadow keeps the adapter so the test can run onLayout and
 * onWrite as the spooler would.
 */
package uts.sdk.modules.xsPdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import uts.sdk.modules.Answers
import uts.sdk.modules.startHost
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

/** Catches the print job that reaches PrintManager; no print spooler runs under Robolectric. */
@Implements(PrintManager::class)
class CatchPrint {
    /**
     * These are static, so both outlive each test; the print test reads them right after its own
     * printImageByJs call.
     */
    companion object { var adapter: PrintDocumentAdapter? = null; var name = "" }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attrs: PrintAttributes?): PrintJob? {
        // The class prefix is needed because the name parameter hides the companion field.
        CatchPrint.name = name; CatchPrint.adapter = adapter
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CatchPrint::class])
class PdfTest {
    private val dir = Files.createTempDirectory("pdf").toFile()

    /** Two pages: 300×400 with a filled square, and 600×200. */
    private fun twoPages(): File {
        val f = File(dir, "two.pdf")
        PDDocument().use { doc ->
            val p1 = PDPage(PDRectangle(300f, 400f)); doc.addPage(p1); doc.addPage(PDPage(PDRectangle(600f, 200f)))
            // The filled square spans x 50 to 250 and y 50 to 350 of the 300×400 first page,
            // covering its centre but not its corners; the second page stays blank.
            PDPageContentStream(doc, p1).use { it.addRect(50f, 50f, 200f, 300f); it.fill() }
            doc.save(f)
        }
        return f
    }

    private fun info(path: String) = Answers().also { a ->
        infoByJs(PdfInfoOptionsJSONObject().apply { this.path = path; success = a; fail = a })
    }

    private fun render(path: String, page: Int, out: String) = Answers().also { a ->
        renderByJs(PdfRenderOptionsJSONObject().apply {
            this.path = path; this.page = page; width = 600; this.out = out; success = a; fail = a
        })
    }

    @Test
    fun infoAndRenderReadARealPdf() {
        val pdf = twoPages()
        // The size given is the first page's, 300×400, not the second's 600×200.
        val i = info("file://" + pdf.path).got.single() as PdfInfoResult
        assertEquals(listOf(2, 300f, 400f), listOf(i.pages, i.w, i.h))
        // The out folder does not exist yet, so this passes only if render creates it.
        val png = File(dir, "out/p1.png")
        val r = render(pdf.path, 0, png.path).got.single() as PdfPageResult
        // Width 600 on the 300-point page is scale 2, so the 400-point height comes out as 800.
        assertEquals(listOf(png.path, 600f, 800f), listOf(r.out, r.w, r.h))
        val bmp = BitmapFactory.decodeFile(png.path)
        assertEquals(600, bmp.width)
        // At scale 2, pixel (300, 400) is the page centre, inside the square, and pixel (20, 20)
        // lies 10 points in from the top-left corner, outside it.
        assertEquals(Color.BLACK, bmp.getPixel(300, 400))
        assertEquals(Color.WHITE, bmp.getPixel(20, 20))
        // Index 5 is the sixth page: pages are counted from 0 in the call and from 1 in the
        // message.
        assertEquals("只有 2 页，取不到第 6 页", render(pdf.path, 5, png.path).got.single())
    }

    @Test
    fun infoAndRenderAnswerTheirMistakes() {
        val pdf = twoPages()
        assertEquals("缺少 PDF 路径", info("").got.single())
        assertEquals("找不到这个文件：/no/x.pdf", info("/no/x.pdf").got.single())
        assertEquals("缺少 PDF 路径", render("", 0, "x.png").got.single())
        assertEquals("缺少输出路径", render(pdf.path, 0, "").got.single())
        // a file that is no PDF answers the parser's message through fail
        val bad = File(dir, "bad.pdf").apply { writeText("not a pdf\n") }
        // The expected text is PDFBox's own loader message, so the test does not depend on its
        // wording.
        val why = runCatching { Loader.loadPDF(bad) }.exceptionOrNull()!!.message
        assertEquals(why, info(bad.path).got.single())
        assertEquals(why, render(bad.path, 0, File(dir, "b.png").path).got.single())
        // Using the PDF file as a folder makes the write fail, and the java.io message naming the
        // path is the answer.
        assertEquals("${pdf.path}/p.png (Not a directory)", render(pdf.path, 0, File(pdf, "p.png").path).got.single())
    }

    private fun pick(act: Activity, result: Int, data: Intent?): Answers {
        val a = Answers()
        pickByJs(PdfPickOptionsJSONObject().apply { success = a; fail = a })
        // pickByJs must already have started the picker from this activity; the shadow hands back
        // that start so the test can answer it.
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(act).receiveResult(started.intent, result, data)
        return a
    }

    @Test
    fun pickCopiesThePickedDocumentIn() {
        val act = startHost()
        val pdf = twoPages()
        val r = pick(act, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf))).got.single() as PdfPickResult
        // The copy lands under the app's files in pdf, and its name is some prefix, an underscore
        // and the picked name.
        assertTrue(r.path.startsWith(File(act.filesDir, "pdf").path + "/"))
        assertTrue(r.path.endsWith("_" + r.name))
        assertArrayEquals(pdf.readBytes(), File(r.path).readBytes())
        assertEquals("取消", pick(act, Activity.RESULT_CANCELED, null).got.single())
        val gone = File(dir, "gone.pdf")
        assertEquals("${gone.path} (No such file or directory)", pick(act, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gone))).got.single())
    }

    @Test
    fun printImageHandsAOnePageJobToPrintManager() {
        startHost()
        val png = File(dir, "img.png")
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("ok", printImageByJs(png.path, "票据"))
        assertEquals("票据", CatchPrint.name)
        // drive the adapter as the print spooler would
        val adapter = CatchPrint.adapter!!
        val attrs = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var pages = 0
        adapter.onLayout(null, attrs, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
        }, null)
        assertEquals(1, pages)
        val out = File(dir, "job.pdf")
        var written: Array<out PageRange>? = null
        // written is read after the descriptor is closed, so onWrite must write and call
        // onWriteFinished before it returns.
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use { fd ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, null, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(p: Array<out PageRange>) { written = p }
            })
        }
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), written)
        Loader.loadPDF(out).use { doc ->
            assertEquals(1, doc.numberOfPages)
            // the red bitmap fitted across the page's width, centred
            val img = PDFRenderer(doc).renderImage(0, 0.5f)
            assertEquals(0xFFFF0000.toInt(), img.getRGB(img.width / 2, img.height / 2))
            // A4 is 210 by 297 mm. The 2:1 image fitted to the width is about 105 mm tall, leaving
            // about 96 mm of white above and below, so a pixel near the top edge stays white.
            assertEquals(0xFFFFFFFF.toInt(), img.getRGB(img.width / 2, 5))
        }
    }

    @Test
    fun printImageAnswersItsMistakes() {
        startHost()
        assertEquals("err:空路径", printImageByJs("", "x"))
        assertEquals("err:图读不出来（路径不对或不是图片）", printImageByJs(twoPages().path, "x"))
    }
}
