/*
 * These tests convert DWG drawings through convertByJs, with one Answers object standing in for
 * both the success and the fail callback. Each call must therefore deliver exactly one value:
 * either a DwgResult or an error message string. The tests cover converting two sample drawings
 * into a folder that does not exist yet, the messages for bad or missing input, and the
 * availability, version and file-size helpers.
 */
package uts.sdk.modules.xsDwg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.Answers
import java.io.File
import java.nio.file.Files

class DwgTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own temporary folder.
     */
    private val out = Files.createTempDirectory("dwg").toFile()

    private fun convert(path: String, outPath: String): Answers {
        val o = DwgOptionsJSONObject()
        o.path = path; o.out = outPath
        val a = Answers()
        // Because both callbacks share one Answers object, single() fails if neither callback
        // fires or if both do.
        o.setSuccess(a); o.setFail(a)
        convertByJs(o)
        return a
    }

    @Test
    fun convertsBothSamplesIntoANewFolder() {
        for (name in listOf("sample_2000", "sample_2018")) {
            val dxf = File(out, "new/$name.dxf")
            val r = convert("file://" + File("../shared/dwg/$name.dwg").absolutePath, dxf.path).got.single() as DwgResult
            assertEquals(dxf.path, r.dxf)
            assertEquals(versionByJs(), r.version)
            assertEquals(dxf.length().toInt(), r.size)
            assertTrue(r.size.toInt() > 40000 && r.ms.toInt() >= 0)
            val head = dxf.readText().lines().take(6).map { it.trim() }
            // The DXF must open with a 999 comment carrying the converter version, followed by the
            // 0/SECTION and 2/HEADER group-code pairs.
            assertEquals(listOf("999", r.version, "0", "SECTION", "2", "HEADER"), head)
        }
    }

    @Test
    fun refusesWhatItCannotConvert() {
        val text = File(out, "plain.dwg").apply { writeText("not a drawing") }
        assertEquals("这个 DWG 读不出来（版本太新、或者文件损坏了）", convert(text.path, File(out, "p.dxf").path).got.single())
        assertEquals("缺少 DWG 路径", convert("", "x.dxf").got.single())
        assertEquals("找不到这个文件：/no/such.dwg", convert("/no/such.dwg", "x.dxf").got.single())
        assertEquals("缺少输出路径", convert(text.path, "").got.single())
    }

    @Test
    fun reportsAvailabilityVersionAndSizes() {
        assertTrue(availableByJs())
        assertTrue(versionByJs().startsWith("LibreDWG "))
        val f = File(out, "five").apply { writeText("12345") }
        assertEquals(5, fileSizeByJs("file://" + f.path))
        // A missing file and an empty path both report -1.
        assertEquals(-1, fileSizeByJs(File(out, "none").path))
        assertEquals(-1, fileSizeByJs(""))
    }
}
