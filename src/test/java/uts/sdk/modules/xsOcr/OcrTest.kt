/*
 * Runs the OCR module on images drawn at test time under Robolectric: black text goes onto a white
 * bitmap, which is saved as a PNG in a temp folder and passed by path to recognizeByJs. recognize
 * gives one Answers as both success and fail and calls idle() before returning it, so each check
 * reads the single answer, which is either an OcrResult or a message string.
 */
package uts.sdk.modules.xsOcr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.Answers
import uts.sdk.modules.idle
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OcrTest {
    private val dir = Files.createTempDirectory("ocr").toFile()

    private fun recognize(path: String) = Answers().also { a ->
        recognizeByJs(RecognizeOptionsJSONObject().apply { this.path = path; success = a; fail = a })
        idle()
    }

    @Test
    fun recognisesAChineseAndALatinLine() {
        val bmp = Bitmap.createBitmap(900, 320, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val c = Canvas(bmp)
        val p = Paint().apply { color = Color.BLACK; textSize = 72f; isAntiAlias = true }
        c.drawText("今天天气很好", 40f, 110f, p)
        c.drawText("Hello World", 40f, 250f, p)
        val png = File(dir, "two.png")
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val r = recognize("file://" + png.path).got.single() as OcrResult
        assertEquals(listOf(900f, 320f), listOf(r.w, r.h))
        assertEquals(listOf("今天天气很好", "Hello World"), r.lines.map { it.text })
        // each box lies in the image and holds its own line's glyphs
        for ((line, y) in r.lines.zip(listOf(90f, 230f))) {
            val box = listOf(line.x0, line.y0, line.x1, line.y1).map { it.toFloat() }
            assertTrue(box.toString(), box[0] >= 0 && box[2] <= 900 && box[1] >= 0 && box[3] <= 320)
            // Both lines start at x 40, so x 60 falls inside each first glyph. The checked y
            // values sit 20 px above the baselines 110 and 250, inside 72 px text, so each box
            // must cover its own line's glyphs.
            assertTrue(box.toString(), box[0] < 60 && 60 < box[2] && box[1] < y && y < box[3])
        }
    }

    @Test
    fun answersAMissingPathOrAFileThatIsNoImage() {
        assertEquals("缺少图片路径", recognize("").got.single())
        val txt = File(dir, "a.png").apply { writeText("no image") }
        assertEquals("读不到这张图片：" + txt.path, recognize(txt.path).got.single())
    }
}
