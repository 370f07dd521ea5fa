/*
 * Device stand-in for the Huawei pen engine's handwriting view, with the members that HwWrite
 * reflects on: it keeps its tool, pages and switches, draws finger or pen strokes with undo and
 * redo, saves that state to a file and loads it back, and draws itself into a thumbnail.
 */
package com.huawei.stylus.penengine.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject
import java.io.File

class HwHandWritingView(context: Context) : View(context) {
    private val mHandWritingView: Any = this
    private var mToolBox: View? = null
    private val state = JSONObject()
    private val strokes = ArrayList<Path>()
    private val undone = ArrayList<Path>()
    private val paint = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }

    private fun initView(attrs: AttributeSet?, style: Int): View = this

    fun setToolType(pen: Int, width: Int, color: Int) {
        state.put("tool", "$pen,$width,$color")
        paint.strokeWidth = width.toFloat()
    }
    fun setSupportFinger(on: Boolean) { state.put("finger", on) }
    fun enableInstantShape(on: Boolean) { state.put("shape", on) }
    fun enablePencilTilt(on: Boolean) { state.put("tilt", on) }
    fun enableDrag(on: Boolean) { state.put("drag", on) }
    fun setMaxPages(n: Int) { state.put("pages", n) }
    fun setPaintScrollable(on: Boolean) { state.put("scroll", on) }

    fun save(path: String): Boolean = try { File(path).writeText(state.toString()); true } catch (e: Exception) { false }

    fun load(path: String): Boolean {
        val o = try { JSONObject(File(path).readText()) } catch (e: Exception) { return false }
        for (k in o.keys()) state.put(k, o.get(k))
        return true
    }

    fun getThumbnail(bitmap: Bitmap, rect: RectF) {
        val c = Canvas(bitmap)
        c.concat(Matrix().apply { setRectToRect(RectF(0f, 0f, maxOf(1, width).toFloat(), maxOf(1, height).toFloat()), rect, Matrix.ScaleToFit.FILL) })
        draw(c)
    }

    fun undo() { if (strokes.isNotEmpty()) undone.add(strokes.removeAt(strokes.size - 1)); invalidate() }
    fun redo() { if (undone.isNotEmpty()) strokes.add(undone.removeAt(undone.size - 1)); invalidate() }
    fun clear() { strokes.clear(); undone.clear(); invalidate() }

    private fun initToolBox(gravity: Int, area: Int): View {
        val box = mToolBox ?: LinearLayout(context)
        mToolBox = box
        return box
    }
    fun setToolViewVisible(area: Int, on: Boolean): Boolean {
        val box = mToolBox ?: return false
        box.visibility = if (on) VISIBLE else GONE
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { strokes.add(Path().apply { moveTo(e.x, e.y) }); undone.clear() }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.lineTo(e.x, e.y)
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (p in strokes) canvas.drawPath(p, paint)
    }
}
