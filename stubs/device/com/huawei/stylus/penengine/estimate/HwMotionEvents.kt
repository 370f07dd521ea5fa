/*
 * Device stand-ins for the Huawei pen engine's stroke estimate (com.huawei.stylus.penengine
 * .estimate), with the members PenEstimate reflects on: a queue of pen points, and an estimate
 * that extrapolates the next points over one display frame from the last two queued ones.
 */
package com.huawei.stylus.penengine.estimate

class HwMotionEventInfo(var x: Float, var y: Float, var press: Float, var tilt: Float, var eventTime: Long)

class HwMotionEventQueue {
    private val points = ArrayList<HwMotionEventInfo>()

    /** Copies the points: callers reuse one info object for every point. */
    fun fill(events: List<HwMotionEventInfo>) {
        for (e in events) points.add(HwMotionEventInfo(e.x, e.y, e.press, e.tilt, e.eventTime))
    }
    fun getQueue(): List<HwMotionEventInfo> = points
    fun clear() = points.clear()
}

object HwStrokeEstimate {
    private var refreshRate = 60f

    @JvmStatic fun isFeatureEnable(): Boolean = true
    @JvmStatic fun setRefreshRate(hz: Float) { refreshRate = hz }

    /** Fills out with the predicted points; 0 when there are any, -1 when too few were queued. */
    @JvmStatic fun getEstimateEvent(queue: List<HwMotionEventInfo>, out: MutableList<Any>): Int {
        if (queue.size < 2) return -1
        val a = queue[queue.size - 2]; val b = queue[queue.size - 1]
        val dt = b.eventTime - a.eventTime
        if (dt <= 0) return -1
        val frame = (1000f / refreshRate).toLong()
        var t = dt
        while (t <= frame) {
            val k = t.toFloat() / dt
            out.add(HwMotionEventInfo(b.x + (b.x - a.x) * k, b.y + (b.y - a.y) * k, b.press, b.tilt, b.eventTime + t))
            t += dt
        }
        return if (out.isEmpty()) -1 else 0
    }
}
