/*
 * These tests drive the xsInkProbe module on a Robolectric host Activity whose Choreographer is
 * paused, so frames run only inside idle(). They check the reply strings of the HwWrite board
 * (show, probe, pages, pen, tools, save and load, thumbnails, behaviour after hide, and the stall
 * watchdog). They also cover PenEstimate's predictions, the EinkBridge post modes, and the tiled
 * ink overlay. For the overlay, a stroke's dirty rects are checked with worked numbers, then
 * cleared by a frame, and only the touched tile's view is invalidated.
 */
package uts.sdk.modules.xsInkProbe

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import uts.sdk.modules.idle
import uts.sdk.modules.startHost
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InkProbeTest {

    /**
     * A board shown at 0,100 with size 400×300 must answer with the exact W1 string. idle() then
     * lets anything it posted run before the caller continues.
     */
    private fun board(): Activity {
        val act = startHost()
        assertEquals("W1|via=initView|rect=0,100,400,300|sup=View", HwWrite.show(act, 0, 100, 400, 300))
        idle()
        return act
    }

    @Test
    fun probesThePenEngineAndWritesItsReports() {
        val act = startHost()
        val p = HwWrite.probe(act)
        // The reply is passed as the assertion message, so a failing prefix check prints the whole
        // report.
        assertTrue(p, p.startsWith("H1|mgr=1|view=1|rt=1|lvl=1|ok=1|ver=stand-in 1|ct=1|"))
        assertTrue(p, p.endsWith("|save=1|load=1|tb=1"))
        val d = HwWrite.dump(act)
        assertTrue(d, d.startsWith("D1|"))
        assertTrue(File(act.filesDir, "board/hwdump.txt").readText().contains("getThumbnail(Bitmap,RectF)->void"))
        board()
        assertTrue(HwWrite.probeNote().startsWith("N1|"))
        assertTrue(HwWrite.probeFull().startsWith("F1|"))
        // A null context is answered without touching the board.
        assertEquals("H0|no-act", HwWrite.probe(null))
    }

    @Test
    fun theBoardTakesPagesPenOptionsToolsAndEdits() {
        board()
        assertEquals("G1|pages=3|scroll=1", HwWrite.pages(3, true))
        assertEquals("P1", HwWrite.setPen(2, 5, 0xFF0000))
        assertEquals("P1", HwWrite.setOpt("setSupportFinger", true))
        // An unknown option name reports the exception's simple class name after P0.
        assertEquals("P0|NoSuchMethodException", HwWrite.setOpt("setNothing", true))
        assertEquals("P1|init=view|shown=9", HwWrite.toolbox(true))
        assertEquals("P1", HwWrite.area(3, false))
        assertEquals("P1", HwWrite.drag(true))
        assertEquals(listOf("P1|undo", "P1|redo", "P1|clear"), listOf(HwWrite.undo(), HwWrite.redo(), HwWrite.clearAll()))
    }

    @Test
    fun savesLoadsAndExportsThumbnails() {
        val act = board()
        HwWrite.pages(4, false)
        val s = HwWrite.save("n1")
        assertTrue(s, s.startsWith("P1|save|b="))
        // The saved file must record the page count set just before, here 4.
        assertTrue(File(act.filesDir, "board/n1").readText().contains("\"pages\":4"))
        assertTrue(HwWrite.load("n1").startsWith("P1|load|"))
        assertEquals("P0|empty", HwWrite.load("missing"))
        for ((name, jpg) in listOf("t.png" to false, "t.jpg" to true)) {
            val r = if (jpg) HwWrite.shotJpg(name) else HwWrite.shot(name)
            // Both the PNG and the JPEG thumbnail must match the board's 400×300 size, both in the
            // reply and in the decoded file.
            assertTrue(r, r.startsWith("T1|400x300|"))
            val bmp = BitmapFactory.decodeFile(File(act.filesDir, "board/$name").path)
            assertEquals(listOf(400, 300), listOf(bmp.width, bmp.height))
        }
    }

    @Test
    fun callsWithoutABoardAnswerNoView() {
        board()
        // After hide, each call answers with its own letter, a 0, and no-view, and show with a
        // null Activity answers no-act.
        HwWrite.hide()
        idle()
        assertEquals(listOf("G0|no-view", "P0|no-view", "T0|no-view", "N0|no-view"),
            listOf(HwWrite.pages(2, true), HwWrite.undo(), HwWrite.shot("x"), HwWrite.probeNote()))
        assertEquals("W0|no-act", HwWrite.show(null, 0, 0, 1, 1))
    }

    @Test
    fun theWatchdogHidesTheBoardAfterAStall() {
        board()
        // The clock moves 3 s with no activity. After the looper runs, the board must be gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000))
        idle()
        assertEquals("P0|no-view", HwWrite.undo())
    }

    @Test
    fun penEstimatePredictsFromTheEngine() {
        val act = startHost()
        val r = PenEstimate.selftest(act)
        assertTrue(r, Regex("R1\\|sdk\\|E1\\|W0\\|0hz\\|SDK1\\|n=4\\|dx=16.0\\|dy=0.0\\|dt=16").matches(r))
        assertTrue(PenEstimate.available(act))
        PenEstimate.setRefreshFromContext(act)
        PenEstimate.reset()
        // Two samples 8 ms apart, moving by (2,1), must yield 2 predictions. The first lies one
        // more step along the same line: 12+2, 11+1 at 108+8.
        PenEstimate.feed(10, 10, 1, 0, 100); PenEstimate.feed(12, 11, 1, 0, 108)
        assertEquals(2, PenEstimate.predict())
        assertEquals(listOf(14.0, 12.0, 116.0), listOf(PenEstimate.predX(0), PenEstimate.predY(0), PenEstimate.predT(0)))
        PenEstimate.reset()
        assertEquals(0, PenEstimate.predict())
    }

    @Test
    fun einkModesReachTheView() {
        val act = startHost()
        assertEquals("1|1|1|1|1|1|1|1|1|2", EinkBridge.info())
        val v = act.window.decorView
        // cleanMode must read back as 2 from the same view. A mode of -1 and a null view are both
        // refused with false.
        assertTrue(EinkBridge.setPostMode(v, EinkBridge.cleanMode()))
        assertEquals(2, EinkBridge.getPostMode(v))
        assertEquals(false, EinkBridge.setPostMode(v, -1))
        assertEquals(false, EinkBridge.forceMode(null, 1))
    }

    /**
     * Three events (DOWN, one MOVE at the midpoint, then UP) make onInk draw two segments: start
     * to midpoint, then midpoint to end.
     */
    private fun stroke(x0: Float, y0: Float, x1: Float, y1: Float) {
        val v = inkHost!!
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 8, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    /**
     * The tile's dirty rect is read as left, top, right, bottom.
     */
    private fun dirty(t: Tile) = listOf(t.dl, t.dt, t.dr, t.db).map { it.toInt() }

    @Test
    fun theInkOverlayFlushesDirtyTilesEachFrame() {
        val act = startHost()
        assertEquals("I1|tiles=2|rect=0,0,512,200", showInk(act, 0, 0, 512, 200))
        assertEquals(listOf(0, 256), tiles.map { it.ox.toInt() })
        // The write mode that showInk sets on each tile view reads back as 1.
        assertEquals(1, EinkBridge.getPostMode(tiles[0].v))
        stroke(200f, 100f, 300f, 100f)
        assertEquals(listOf(196, 96, 256, 104), dirty(tiles[0]))
        // The second segment, 250→300, reaches 304, which is 48 inside tile 1. Its left edge,
        // 246−256, is clamped to 0.
        assertEquals(listOf(0, 96, 48, 104), dirty(tiles[1]))
        // Tile-local x 10 is overlay x 266, which lies on the stroke at y 100, so that pixel must
        // no longer be white.
        assertTrue(tiles[1].b!!.getPixel(10, 100) != android.graphics.Color.WHITE)
        idle()
        assertEquals(listOf(listOf(0, 0, 0, 0), listOf(0, 0, 0, 0)), tiles.map { dirty(it) })
        // only a dirty tile is invalidated; the screen has drawn both
        val screen = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888))
        // Drawing each view clears its dirty flag, so the checks that follow see only new
        // invalidations.
        for (t in tiles) t.v!!.draw(screen)
        stroke(20f, 20f, 40f, 40f)
        // Drawing into a tile's bitmap does not invalidate its view. Only onIndexFrame does, and
        // only for tile 0, since the stroke from 20 to 40 stays inside it.
        assertEquals(listOf(false, false), tiles.map { it.v!!.isDirty })
        onIndexFrame(0)
        assertEquals(listOf(true, false), tiles.map { it.v!!.isDirty })
        assertEquals(listOf(0, 0, 0, 0), dirty(tiles[0]))
        hideInk()
        assertEquals(0, tiles.size)
        assertEquals(null, inkHost)
    }
}
