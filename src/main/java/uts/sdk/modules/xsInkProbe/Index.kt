/*
 * Ink overlay: a grid of Tiles laid over the Activity, each an ImageView showing its own bitmap.
 * Every pen or finger move is drawn as a line segment into the canvases of the tiles it crosses,
 * widening their dirty rects; once a frame, onIndexFrame invalidates only those rects and empties
 * them, so an e-ink panel refreshes no more than was drawn.
 */
package uts.sdk.modules.xsInkProbe

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Choreographer
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

/** 瓦片边长(px). */
const val TILE = 256
/** 墨迹线宽(px). */
const val INK_W = 3f

/**
 * Each tile's bitmap, canvas, offset and dirty rect is kept here, filled row by row from showInk,
 * read by inkTo and onIndexFrame, and emptied by hideInk. A 512×200 overlay gives two tiles, at x
 * offsets 0 and 256.
 */
val tiles = ArrayList<Tile>()
var inkHost: FrameLayout? = null
/**
 * onIndexFrame posts itself again only while this is true, because a Choreographer frame callback
 * runs once per post.
 */
var inkRun = false
/**
 * The same instance is posted and removed, so removeFrameCallback in hideInk can find the pending
 * post.
 */
val inkFrame = IndexFrameCallback()
val inkPaint = Paint().apply {
    color = Color.BLACK; strokeWidth = INK_W; style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND; isAntiAlias = true
}
/**
 * This is the end of the previous segment, set on ACTION_DOWN and moved on by every inkTo, so that
 * consecutive segments join.
 */
private var lastX = 0f
private var lastY = 0f

/** 铺墨迹叠层. ctx=Activity, (xN,yN,wN,hN) 为像素矩形. */
fun showInk(ctx: Any?, xN: Number, yN: Number, wN: Number, hN: Number): String {
    val act = ctx as? Activity ?: return "I0|no-act"
    val xi = xN.toInt(); val yi = yN.toInt(); val wi = wN.toInt(); val hi = hN.toInt()
    // Any earlier overlay and its tiles go first, so a repeated call replaces the overlay instead
    // of stacking a second one.
    hideInk()
    val wrap = FrameLayout(act)
    // Edge tiles are cut to what is left of the rect, so 512×200 gives two 256×200 tiles. A width
    // or height of zero or less gives no tiles.
    for (oy in 0 until hi step TILE) for (ox in 0 until wi step TILE) {
        val b = Bitmap.createBitmap(minOf(TILE, wi - ox), minOf(TILE, hi - oy), Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        val v = ImageView(act)
        v.setImageBitmap(b)
        wrap.addView(v, FrameLayout.LayoutParams(b.width, b.height).apply {
            gravity = Gravity.TOP or Gravity.START; leftMargin = ox; topMargin = oy
        })
        // 墨水屏: 叠层走快速写入刷新
        if (EinkBridge.available()) EinkBridge.setPostMode(v, EinkBridge.writeMode())
        // A tile starts with an all-zero dirty rect, which inkTo and onIndexFrame treat as empty.
        tiles.add(Tile(v, b, Canvas(b), ox, oy, 0, 0, 0, 0))
    }
    // Returning true claims the gesture, so the MOVE and UP events that follow the DOWN reach
    // onInk.
    wrap.setOnTouchListener { _, e -> onInk(e); true }
    act.addContentView(wrap, FrameLayout.LayoutParams(wi, hi).apply {
        gravity = Gravity.TOP or Gravity.START; leftMargin = xi; topMargin = yi
    })
    inkHost = wrap
    inkRun = true
    Choreographer.getInstance().postFrameCallback(inkFrame)
    return "I1|tiles=" + tiles.size + "|rect=" + xi + "," + yi + "," + wi + "," + hi
}

/** 摘掉叠层, 停帧循环. */
fun hideInk() {
    inkRun = false
    Choreographer.getInstance().removeFrameCallback(inkFrame)
    val wrap = inkHost ?: return
    (wrap.parent as? android.view.ViewGroup)?.removeView(wrap)
    inkHost = null
    tiles.clear()
}

// 笔或手指的每次移动(含历史点)画成一段线.
private fun onInk(e: MotionEvent) {
    // DOWN only sets the start point. Actions other than MOVE and UP, such as CANCEL, draw
    // nothing.
    if (e.actionMasked == MotionEvent.ACTION_DOWN) { lastX = e.x; lastY = e.y; return }
    if (e.actionMasked != MotionEvent.ACTION_MOVE && e.actionMasked != MotionEvent.ACTION_UP) return
    // Batched historical points are drawn in order before the current one, so a fast move becomes
    // a polyline and not one chord.
    for (i in 0 until e.historySize) inkTo(e.getHistoricalX(i), e.getHistoricalY(i))
    inkTo(e.x, e.y)
}

private fun inkTo(x: Float, y: Float) {
    // r is 4 px, a margin of INK_W+1 around the segment's box. For 200,100→250,100 the box is
    // 196,96 to 254,104.
    val r = INK_W.toInt() + 1
    val l = minOf(lastX, x).toInt() - r; val t = minOf(lastY, y).toInt() - r
    val rr = maxOf(lastX, x).toInt() + r; val b = maxOf(lastY, y).toInt() + r
    for (tile in tiles) {
        val ox = tile.ox.toInt(); val oy = tile.oy.toInt()
        val bm = tile.b ?: continue
        // 只画线段外框压到的瓦片; 脏区按瓦片内坐标扩大
        if (rr <= ox || b <= oy || l >= ox + bm.width || t >= oy + bm.height) continue
        // Coordinates shift into the tile. Parts outside the bitmap are clipped by the canvas.
        tile.c?.drawLine(lastX - ox, lastY - oy, x - ox, y - oy, inkPaint)
        val dl = maxOf(0, l - ox); val dt = maxOf(0, t - oy)
        val dr = minOf(bm.width, rr - ox); val db = minOf(bm.height, b - oy)
        // An empty rect (right ≤ left or bottom ≤ top) is replaced, and any other rect is unioned.
        // After 200→250 and then 250→300, tile 0 holds 196,96,256,104.
        if (tile.dr.toInt() <= tile.dl.toInt() || tile.db.toInt() <= tile.dt.toInt()) {
            tile.dl = dl; tile.dt = dt; tile.dr = dr; tile.db = db
        } else {
            tile.dl = minOf(tile.dl.toInt(), dl); tile.dt = minOf(tile.dt.toInt(), dt)
            tile.dr = maxOf(tile.dr.toInt(), dr); tile.db = maxOf(tile.db.toInt(), db)
        }
    }
    lastX = x; lastY = y
}

/** 每帧: 只刷有脏区的瓦片并清空脏区; 叠层在时续挂下一帧. */
fun onIndexFrame(frameTimeNanos: Long) {
    // Only a non-empty rect is invalidated. It is then zeroed, which marks it empty for the next
    // frame.
    for (tile in tiles) {
        val l = tile.dl.toInt(); val t = tile.dt.toInt(); val r = tile.dr.toInt(); val b = tile.db.toInt()
        if (r <= l || b <= t) continue
        tile.v?.invalidate(l, t, r, b)
        tile.dl = 0; tile.dt = 0; tile.dr = 0; tile.db = 0
    }
    if (inkRun) Choreographer.getInstance().postFrameCallback(inkFrame)
}
