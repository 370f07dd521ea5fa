/*
 * Stand-in for ML Kit text recognition, which only Google's repository serves: it recognises for
 * real by handing the bitmap to Debian's Tesseract (tesseract-ocr) and builds blocks and lines,
 * with their text and boxes in bitmap pixels, from Tesseract's TSV output.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream

interface TextRecognizerOptionsInterface {
    val tesseractLanguages: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}

class Text(private val blocks: List<TextBlock>) {
    fun getTextBlocks(): List<TextBlock> = blocks

    class TextBlock(private val lines: List<Line>) {
        fun getLines(): List<Line> = lines
    }

    class Line(private val text: String, private val box: Rect) {
        fun getText(): String = text
        fun getBoundingBox(): Rect? = box
    }
}

class TextRecognizer internal constructor(private val languages: String) {

    fun process(image: InputImage): Task<Text> = Task<Text>().start { recognize(image.bitmap) }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages, "tsv").start()
            val tsv = p.inputStream.bufferedReader().readText()
            val err = p.errorStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw Exception("Tesseract: " + err.trim())
            // level 5 rows are words: block, paragraph and line numbers, then the box and the text
            val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<List<String>>>>()
            for (row in tsv.lines().drop(1)) {
                val c = row.split('\t')
                if (c.size < 12 || c[0] != "5" || c[11].isBlank()) continue
                blocks.getOrPut(c[2]) { LinkedHashMap() }.getOrPut(c[3] + "." + c[4]) { ArrayList() }.add(c)
            }
            return Text(blocks.values.map { lines ->
                Text.TextBlock(lines.values.map { words ->
                    val box = Rect()
                    for (w in words) box.union(w[6].toInt(), w[7].toInt(), w[6].toInt() + w[8].toInt(), w[7].toInt() + w[9].toInt())
                    Text.Line(CJK_GAP.replace(words.joinToString(" ") { it[11] }, ""), box)
                })
            })
        } finally {
            png.delete()
        }
    }

    private companion object {
        /** Tesseract separates Chinese characters with spaces that the text does not have. */
        val CJK_GAP = Regex("(?<=[\\u3000-\\u9fff\\uff00-\\uffef]) (?=[\\u3000-\\u9fff\\uff00-\\uffef])")
    }
}
