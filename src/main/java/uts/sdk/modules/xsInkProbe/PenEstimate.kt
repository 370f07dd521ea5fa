/*
 * Wraps a stylus stroke predictor that is reached only through reflection. A one-time init first
 * binds the public pen-engine SDK classes and calls them statically. If those classes are absent,
 * report no runtime, or yield no points for a synthetic stroke, it loads the pen module APK in its
 * own DexClassLoader and binds implementation instances instead. Both paths fill one shared set of
 * Method handles plus estTarget and queueArg, so feed, predict and reset behave the same
 * afterwards. Callers check available(), may set the refresh rate, feed points, call predict(),
 * then read predX, predY and predT.
 */
package uts.sdk.modules.xsInkProbe

import android.content.Context
import android.view.WindowManager
import dalvik.system.DexClassLoader

// Huawei HwPenKit 笔迹预测：
//   优先【SDK 直用】（HwPenKit 公开类，反射直调，不解私有符号）；SDK 不在/不通再降级 APK（DexClassLoader）。
object PenEstimate {

    private const val MODULE_PKG = "com.huawei.featurelayer.sharedfeature.stylus"
    private const val FALLBACK_APK = "/hw_product/app/HwStylusFeature/base-master.apk"

    // 返回笔模块 apk 路径，取不到则用固定路径
    private fun apkPath(ctx: Context?): String {
        // Falls back to FALLBACK_APK when ctx is null, the package lookup throws, or sourceDir is
        // null or empty.
        if (ctx != null) {
            try {
                val ai = ctx.getPackageManager().getApplicationInfo(MODULE_PKG, 0)
                val d = ai.sourceDir
                if (d != null && d.length > 0) return d
            } catch (e: Throwable) {}
        }
        return FALLBACK_APK
    }

    /**
     * inited means initialization was attempted, and ready means one path succeeded; feed and
     * predict do nothing until ready is true.
     */
    private var inited = false
    private var ready = false
    private var enable = false
    private var why = ""
    /**
     * Stays 0 until setRefreshFromContext runs, so info() shows 0hz before that.
     */
    private var hzUsed = 0.0            // 当前刷新率 Hz —— 供 info() 显示

    // 反射句柄（SDK 直用 / APK 降级 共用同一套）
    private var queue: Any? = null
    private var est: Any? = null
    private var info: Any? = null
    private var mFill: java.lang.reflect.Method? = null
    private var mEstimate: java.lang.reflect.Method? = null
    private var mEnable: java.lang.reflect.Method? = null
    private var mAlgW: java.lang.reflect.Method? = null
    private var mRefresh: java.lang.reflect.Method? = null
    private var mSetX: java.lang.reflect.Method? = null
    private var mSetY: java.lang.reflect.Method? = null
    private var mSetP: java.lang.reflect.Method? = null
    private var mSetTl: java.lang.reflect.Method? = null
    private var mSetT: java.lang.reflect.Method? = null
    private var mGetX: java.lang.reflect.Method? = null
    private var mGetY: java.lang.reflect.Method? = null
    private var mGetT: java.lang.reflect.Method? = null
    private var ctorInfo: java.lang.reflect.Constructor<*>? = null

    // SDK 直用的公开 API 句柄（com.huawei.stylus.penengine.*）
    private var queueArg: Any? = null       // getQueue() 的返回值（APK 模式为 queue），作 estimate 第1参
    private var estTarget: Any? = null      // 承载 estimate/refresh 的对象（SDK 模式=null，静态调用；APK=est）
    private var sdkMode = false
    private var sdkSeen = 0                 // SDK 公开类已找到时为 1
    private var sdkWhy = ""
    /**
     * one carries a single event per fill call and out receives predicted events; both are reused
     * and cleared on each call.
     */
    private val one = ArrayList<Any>(1)
    private val out = ArrayList<Any>(16)
    /**
     * Predicted x, y and time for up to 64 points; predict truncates longer outputs to this size.
     */
    private val px = FloatArray(64); private val py = FloatArray(64); private val pt = LongArray(64)
    private var pn = 0

    private fun cls(name: String, ld: ClassLoader): Class<*>? {
        return try { Class.forName(name, true, ld) } catch (e: Throwable) { null }
    }
    private fun meth(c: Class<*>?, name: String, vararg t: Class<*>): java.lang.reflect.Method? {
        if (c == null) return null
        return try { c.getMethod(name, *t) } catch (e: Throwable) { null }
    }

    // 一次性初始化：先 SDK（公开，不解私有），不通再降级 APK；幂等
    private fun initOnce(ctx: Context?): Boolean {
        // inited is set before either path runs, so a failed init is never retried: later calls
        // return the stored ready flag whatever ctx is passed.
        if (inited) return ready
        inited = true
        if (initSdk(ctx)) return true
        return initImpl(ctx)
    }

    // ---- 优先：HwPenKit SDK 直用（公开 com.huawei.stylus.penengine.*，反射直调，不解私有符号）----
    private fun initSdk(ctx: Context?): Boolean {
        try {
            val ld = PenEstimate::class.java.classLoader!!
            val cEst = cls("com.huawei.stylus.penengine.estimate.HwStrokeEstimate", ld) ?: return false
            val cQue = cls("com.huawei.stylus.penengine.estimate.HwMotionEventQueue", ld) ?: return false
            val cInf = cls("com.huawei.stylus.penengine.estimate.HwMotionEventInfo", ld) ?: return false
            // Set as soon as the three classes resolve, so info() reports SDK1 even when a later
            // SDK step fails and the APK path is used.
            sdkSeen = 1
            // HwPenEngineManager.isEngineRuntimeAvailable(ctx) 为 false 时不走 SDK，降级 APK
            val cMgr = cls("com.huawei.stylus.penengine.HwPenEngineManager", ld)
            // The runtime check is skipped when ctx is null or the manager class is missing; only
            // a false result or a throwing call rejects the SDK.
            if (ctx != null && cMgr != null) {
                var av = false
                try { av = (meth(cMgr, "isEngineRuntimeAvailable", Context::class.java)?.invoke(null, ctx) as? Boolean) ?: false } catch (e: Throwable) { av = false }
                if (!av) { sdkWhy = "no-runtime"; return false }
            }
            val que = cQue.getDeclaredConstructor().newInstance()
            val f = meth(cQue, "fill", List::class.java)
            val gq = meth(cQue, "getQueue")
            if (f == null || gq == null) { sdkWhy = "no-fill"; return false }
            var qa: Any? = null
            try { qa = gq.invoke(que) } catch (e: Throwable) { qa = null }
            if (qa == null) { sdkWhy = "no-queue"; return false }
            // The estimate signature is looked up with getQueue's return type, so it matches
            // whatever queue type this SDK returns.
            val estimate = meth(cEst, "getEstimateEvent", gq.returnType, List::class.java)
            if (estimate == null) { sdkWhy = "no-estimate"; return false }
            queue = que; queueArg = qa; estTarget = null   // 静态 API，无目标对象
            mFill = f; mEstimate = estimate
            mEnable = meth(cEst, "isFeatureEnable")
            mRefresh = meth(cEst, "setRefreshRate", java.lang.Float.TYPE)
            // SDK mode has no second predictor, so predict returns 0 whenever the static estimate
            // yields nothing.
            mAlgW = null
            ctorInfo = cInf.getDeclaredConstructor(java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Long.TYPE)
            mSetX = meth(cInf, "setX", java.lang.Float.TYPE); mSetY = meth(cInf, "setY", java.lang.Float.TYPE)
            mSetP = meth(cInf, "setPress", java.lang.Float.TYPE); mSetTl = meth(cInf, "setTilt", java.lang.Float.TYPE)
            mSetT = meth(cInf, "setEventTime", java.lang.Long.TYPE)
            mGetX = meth(cInf, "getX"); mGetY = meth(cInf, "getY"); mGetT = meth(cInf, "getEventTime")
            sdkMode = true
            // In SDK mode a missing or failing isFeatureEnable counts as enabled; the APK path
            // defaults to disabled instead.
            var en = true; try { en = (mEnable?.invoke(null) as? Boolean) ?: true } catch (e: Throwable) { en = true }
            enable = en
            // ready must be true before the probe, because feed and predict return immediately
            // otherwise.
            ready = true
            // 自检：合成笔迹无预测输出则放弃 SDK 模式
            val liveN = probePipe()
            // On probe failure the handles stay set but ready and sdkMode are cleared; initImpl
            // then overwrites the handles.
            if (liveN <= 0) { ready = false; sdkWhy = "probe" + liveN; sdkMode = false; return false }
            why = "sdk"
            return true
        } catch (e: Throwable) {
            sdkWhy = "sdk:" + e.javaClass.simpleName
            ready = false; sdkMode = false
            return false
        }
    }

    // 合成慢滑自检：predict()>0 即 SDK 管线可出点。result=输出点数（0=不可用，不接）。
    private fun probePipe(): Int {
        try {
            reset()
            // x goes from 100 to 115 over the first ten points and to 235 after thirty more, at 4
            // ms steps from t=1000, so the last point is at t=1156.
            var x = 100.0; var y = 200.0; var t = 1000L
            val n = 40
            for (i in 0 until n) {
                x += if (i < 10) 1.5 else 4.0   // 先慢后加速
                feed(x, y, 0.6, 0.5, t); t += 4L
            }
            return predict()
        } catch (e: Throwable) { return 0 }
    }

    private fun initImpl(ctx: Context?): Boolean {
        // Clears SDK-mode leftovers so a failed SDK attempt cannot carry its queue argument,
        // static target or cached info into this path.
        sdkMode = false; queueArg = null; estTarget = null; info = null
        try {
            val path = apkPath(ctx)
            val base = PenEstimate::class.java.classLoader
            // 用独立 DexClassLoader 加载 apk，cache 放 codeCacheDir
            val cache = if (ctx != null) ctx.getCodeCacheDir()?.getAbsolutePath() else null
            // The APK is loaded with the app's class loader as parent; cache is null when there is
            // no ctx.
            val cl = DexClassLoader(path, cache, null, base)
            val cQue = cls("com.huawei.penkit.impl.estimate.HwRecycleQueueImpl", cl)
            val cEst = cls("com.huawei.penkit.impl.estimate.HwStrokeEstimateImpl", cl)
            val cInf = cls("com.huawei.stylus.penengine.estimate.HwMotionEventInfo", cl)
            if (cQue == null || cEst == null || cInf == null) { why = "no-class"; return false }

            queue = cQue.getDeclaredConstructor().newInstance()
            est = cEst.getDeclaredConstructor().newInstance()
            // APK 模式：目标=est，参数=queue
            estTarget = est
            queueArg = queue

            mFill = meth(cQue, "fill", List::class.java)
            val iq = cls("com.huawei.stylus.penengine.estimate.IHwRecycleQueue", cl) ?: return false
            mEstimate = meth(cEst, "getEstimateEvent", iq, List::class.java)
            mEnable = meth(cEst, "isFeatureEnable")
            mRefresh = meth(cEst, "setRefreshRate", java.lang.Float.TYPE)
            val cAlg = cls("com.huawei.penkit.impl.estimate.b", cl)
            // Optional second predictor, invoked statically by predict when getEstimateEvent fails
            // or returns nothing; info() shows W1 when it was found.
            mAlgW = meth(cAlg, "w", iq, List::class.java)
            ctorInfo = cInf.getDeclaredConstructor(java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Float.TYPE, java.lang.Long.TYPE)
            mSetX = meth(cInf, "setX", java.lang.Float.TYPE); mSetY = meth(cInf, "setY", java.lang.Float.TYPE)
            mSetP = meth(cInf, "setPress", java.lang.Float.TYPE); mSetTl = meth(cInf, "setTilt", java.lang.Float.TYPE)
            mSetT = meth(cInf, "setEventTime", java.lang.Long.TYPE)
            mGetX = meth(cInf, "getX"); mGetY = meth(cInf, "getY"); mGetT = meth(cInf, "getEventTime")

            // Only fill and the info constructor are required here; other missing handles surface
            // later as exceptions caught in feed or predict.
            if (mFill == null || ctorInfo == null) { why = "no-method"; return false }
            var en = false
            try { en = (mEnable?.invoke(est) as? Boolean) ?: false } catch (e: Throwable) { en = false }
            enable = en
            ready = true
            why = "ok"
            return true
        } catch (e: Throwable) {
            why = "init:" + e.javaClass.simpleName + ":" + (e.message ?: "")
            return false
        }
    }

    // ---- 公开：业务侧调用 ----
    fun available(ctx: Context?): Boolean { return initOnce(ctx) }
    fun info(): String {
        // Example: after a successful SDK init with the feature enabled and setRefreshFromContext
        // on a 120 Hz display, this gives R1|sdk|E1|W0|120hz|SDK1.
        return (if (ready) "R1" else "R0") + "|" + why + "|" + (if (enable) "E1" else "E0") +
               "|" + (if (mAlgW != null) "W1" else "W0") + "|" + hzUsed.toInt() + "hz" + "|SDK" + sdkSeen + (if (sdkWhy.length > 0) (":" + sdkWhy) else "")
    }
    // 设置算法使用的刷新率
    fun setRefresh(hz: Number) {
        // estTarget is null in SDK mode, which makes this a static call; a missing handle skips
        // the call and any failure is ignored.
        try { mRefresh?.invoke(estTarget, hz.toFloat()) } catch (e: Throwable) {}
    }
    // 主动调用：自动侦测 Display 刷新率并喂给算法，取不到或越界则用 60Hz
    fun setRefreshFromContext(ctx: Context?) {
        var hz = 60.0
        try {
            if (ctx != null) {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val d = wm.defaultDisplay
                // Only rates strictly between 1 and 240 are accepted: 120 is used as is, while 0
                // or 300 leave the 60 Hz default.
                if (d != null) { val r = d.getRefreshRate(); if (r > 1.0 && r < 240.0) hz = r.toDouble() }
            }
        } catch (e: Throwable) {}
        setRefresh(hz)
        // Records the requested rate even when setRefresh could not apply it.
        hzUsed = hz
    }

    // 喂一个触点
    fun feed(x: Number, y: Number, press: Number, tilt: Number, t: Long) {
        if (!ready) return
        try {
            val fx = x.toFloat(); val fy = y.toFloat(); val fp = press.toFloat(); val ft = tilt.toFloat()
            var inf = info
            // One info object is created after each reset and then updated through setters for
            // every later point, so steady feeding allocates nothing.
            if (inf == null) { inf = ctorInfo!!.newInstance(fx, fy, fp, ft, t); info = inf }
            mSetX!!.invoke(inf, fx); mSetY!!.invoke(inf, fy); mSetP!!.invoke(inf, fp); mSetTl!!.invoke(inf, ft); mSetT!!.invoke(inf, t)
            one.clear(); one.add(inf!!)
            mFill!!.invoke(queue, one)
        } catch (e: Throwable) {}
    }

    fun reset() {
        // clear is looked up on the live queue object because its class differs between the two
        // init paths; a null queue makes this a no-op.
        try { queue?.javaClass?.getMethod("clear")?.invoke(queue) } catch (e: Throwable) {}
        info = null
    }

    // 返回预测点数；结果存 predX/predY/predT 索引 0..n-1（数组复用，0 分配）
    fun predict(): Int {
        pn = 0
        if (!ready) return 0
        out.clear()
        // fl stays -1 unless estimation is enabled and returns an Int; any result other than 0, or
        // an empty out, switches to the second predictor.
        var fl = -1
        try { if (enable) { var r = mEstimate!!.invoke(estTarget, queueArg, out); fl = if (r is Int) r else -1 } } catch (e: Throwable) {}
        if (fl != 0 || out.isEmpty()) {
            out.clear()
            // mAlgW is null in SDK mode, so the !! throws here and predict returns 0.
            try { mAlgW!!.invoke(null, queue, out) } catch (e: Throwable) { return 0 }
        }
        var n = out.size
        if (n <= 0) return 0
        if (n > 64) n = 64
        try {
            for (i in 0 until n) {
                val e0 = out[i]
                // The getters must return boxed Float and Long; any other type throws, the whole
                // result is dropped, and pn stays 0.
                px[i] = mGetX!!.invoke(e0) as Float
                py[i] = mGetY!!.invoke(e0) as Float
                pt[i] = mGetT!!.invoke(e0) as Long
            }
        } catch (e: Throwable) { return 0 }
        pn = n
        return n
    }
    /**
     * Valid for indices below the last predict() result; the next predict overwrites these values,
     * and the index is not checked against pn.
     */
    fun predX(i: Int): Double { return px[i].toDouble() }
    fun predY(i: Int): Double { return py[i].toDouble() }
    fun predT(i: Int): Double { return pt[i].toDouble() }

    fun selftest(ctx: Context?): String {
        // Clearing first drops any queued points so the synthetic stroke starts fresh; before init
        // the queue is null and this does nothing.
        reset()
        val avail = initOnce(ctx)
        if (!avail) return "R0|" + why
        var x = 100.0f; var y = 200.0f; var t = 1000L
        for (i in 0 until 40) { x += if (i < 10) 1.5f else 4.0f; feed(x, y, 0.6, 0.5, t); t += 4L }
        val n = predict()
        if (n <= 0) return info() + "|n=0"
        // dx and dy compare the last predicted point with the last fed point (x ends at 235, y
        // stays 200), and dt uses t-4=1156 because the loop advances t once more after the final
        // feed.
        return info() + "|n=" + n + "|dx=" + (px[n - 1] - x) + "|dy=" + (py[n - 1] - y) + "|dt=" + (pt[n - 1] - (t - 4))
    }
}
