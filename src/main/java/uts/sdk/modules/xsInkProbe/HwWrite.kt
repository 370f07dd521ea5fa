/*
 * Drives a stylus handwriting engine that is reached only through reflection, so the app runs
 * whether or not those classes exist on the device. A lazy `load()` looks up the engine manager
 * and view classes once. The probe and dump helpers read those classes and report compact
 * pipe-separated status strings, or write text reports under `filesDir/board`. `show()` creates
 * the view, mounts it on the Activity, and starts a main-thread watchdog. Every later call (pages,
 * save/load, thumbnails, tools) needs the `hwv` and `ctxAct` that `show()` stored, posts its work
 * to the UI thread, and waits on a latch for the result.
 */
package uts.sdk.modules.xsInkProbe

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * HwWrite — 华为手写引擎反射调用.
 *
 * probe()  — 只读探测: 反射可用性 / isEngineRuntimeAvailable / apiLevel / 版本 / 构造 / 方法.
 *            不显示画布, 不碰状态.
 * show()   — 创建 HwHandWritingView 挂到 Activity 内容视图上.
 * hide()   — 摘掉视图.
 */
object HwWrite {

    private const val TAG = "XS_HW"

    /**
     * Set before either lookup runs, so a missing class is looked up only once per process. After
     * that, `mgrCls`/`viewCls` stay null and `probeErr` keeps the failure tags.
     */
    private var probeTried = false
    private var mgrCls: Class<*>? = null
    private var viewCls: Class<*>? = null
    private var probeErr = ""

    /**
     * Each `Class.forName` sits in its own try, so a missing manager class does not stop the view
     * class lookup. Each failure appends a tag such as `|no-view:ClassNotFoundException` to
     * `probeErr`.
     */
    private fun load() {
        if (probeTried) return
        probeTried = true
        try { mgrCls = Class.forName("com.huawei.stylus.penengine.HwPenEngineManager") }
        catch (t: Throwable) { probeErr += "|no-mgr:" + t.javaClass.simpleName }
        try { viewCls = Class.forName("com.huawei.stylus.penengine.view.HwHandWritingView") }
        catch (t: Throwable) { probeErr += "|no-view:" + t.javaClass.simpleName }
    }

    /** 收集正式SDK真相. ctx=Activity. 返回紧凑串, 全量落 Log(tag=XS_HW). */
    fun probe(ctx: Any?): String {
        // A non-Activity context returns before `load()`, so no class lookup happens in that case.
        val act = ctx as? Activity ?: return "H0|no-act"
        load()
        val sb = StringBuilder()
        sb.append("H1|mgr=").append(if (mgrCls != null) 1 else 0)
          .append("|view=").append(if (viewCls != null) 1 else 0)

        val mc = mgrCls
        if (mc != null) {
            try {
                // A static call, hence the null receiver. The parameter type must be `Context`
                // exactly, not the Activity subclass, or `getMethod` throws
                // `NoSuchMethodException`.
                val r = mc.getMethod("isEngineRuntimeAvailable", C_CTX).invoke(null, act)
                // Only a returned Boolean `true` gives `rt=1`. A null or non-Boolean result gives
                // `rt=0`.
                sb.append("|rt=").append(if (r is Boolean && r) "1" else "0")
                Log.i(TAG, "isEngineRuntimeAvailable=" + r.toString(10))
            } catch (t: Throwable) { sb.append("|rt-x"); Log.w(TAG, "isEngineRuntimeAvailable failed", t) }
            try {
                // A non-Int or null result becomes null, which prints `lvl=-1` and skips the
                // compatibility check below.
                val level = mc.getMethod("getApiLevel").invoke(null) as? Int
                sb.append("|lvl=").append(level ?: -1)
                if (level != null) {
                    // `C_INT` is the primitive `int` class. The boxed `Integer` class would not
                    // match a method declared with an `int` parameter.
                    val ok = mc.getMethod("isApiLevelCompatible", C_INT).invoke(null, level)
                    sb.append("|ok=").append(if (ok is Boolean && ok) 1 else 0)
                }
            } catch (t: Throwable) { sb.append("|lvl-x"); Log.w(TAG, "getApiLevel failed", t) }
            try {
                val ver = mc.getMethod("getVersionInfo").invoke(null)
                sb.append("|ver=").append(ver?.toString(10) ?: "-")
            } catch (t: Throwable) { sb.append("|ver-x") }
        }
        val vc = viewCls
        if (vc != null) {
            try {
                // `constructors` and `methods` list only public members, and `methods` includes
                // inherited ones.
                val ctorN = vc.constructors.size
                sb.append("|ct=").append(ctorN)
                val methods = vc.methods
                sb.append("|m=").append(methods.size)
                // 只挑关键手写方法
                val names = StringBuilder()
                var hitN = 0
                // Overloads are separate `Method` entries, so one name with two overloads adds 2
                // to `hit` and appears twice in the logged names.
                for (m in methods) {
                    when (m.name) {
                        "setMaxPages", "getContentRange", "setSupportFinger", "load", "save",
                        "initToolBox", "initView", "enablePencilTilt", "setPaintViewListener",
                        "setToolType", "enableInstantShape" -> {
                            hitN++
                            names.append(m.name).append('/')
                        }
                    }
                }
                sb.append("|hit=").append(hitN)
                Log.i(TAG, "HwHandWritingView methods = " + names)
                // 关键方法完整签名
                for (m in methods) {
                    // Logs every overload of these two names, one line each, as `name
                    // ParamA,ParamB -> Return`.
                    if (m.name == "initView" || m.name == "setToolType") {
                        Log.i(TAG, "  " + m.name + " " +
                            m.parameterTypes.joinToString(",") { it.simpleName } +
                            " -> " + m.returnType.simpleName)
                    }
                }
            } catch (t: Throwable) { sb.append("|m-x"); Log.w(TAG, "reflect methods failed", t) }
        }
        // 还原 Save/Load 真签名: 方法名(参数类型)->返回
        if (vc != null) {
            // Matching is a case-sensitive substring test, so `saveBlob` matches `save`, and both
            // `Undo` and `undo` are needed. The `break` after the first matching key logs each
            // method only once.
            val keys = arrayOf("save", "load", "Listener", "ToolBox", "Thumbnail",
                               "Page", "Undo", "undo")
            val hit = StringBuilder()
            var hSave = -1; var hLoad = -1
            try {
                // `declaredMethods` lists only this class's own methods, private ones included,
                // and leaves out inherited ones.
                for (m in vc.declaredMethods) {
                    val n = m.name
                    for (k in keys) if (n.contains(k)) {
                        val ps = m.parameterTypes.joinToString(",") { it.simpleName }
                        hit.append("$n($ps)->${m.returnType.simpleName}").append("  ")
                        // Only an exact name sets these flags. A method like `saveBlob` is logged
                        // but does not set `hSave`.
                        if (n == "save") hSave = 1; if (n == "load") hLoad = 1
                        break
                    }
                }
                Log.i(TAG, "KEY " + hit.toString())
            } catch (t: Throwable) { Log.w(TAG, "key scan failed", t) }
            // `-1` means no declared method with exactly that name was seen. It is also the value
            // when the scan itself threw.
            sb.append("|save=").append(hSave).append("|load=").append(hLoad)
            // 是否有 ToolBox 字段
            try {
                // `NoSuchFieldException` lands in the catch and yields `tb=0`.
                vc.getDeclaredField("mToolBox")
                sb.append("|tb=1")
            } catch (t: Throwable) { sb.append("|tb=0") }
        }
        // `probeErr` is never cleared, so every later probe repeats the lookup failures from the
        // first `load()`.
        if (probeErr.isNotEmpty()) sb.append(probeErr)
        return sb.toString()
    }

    /**
     * Primitive class objects used as exact parameter types for the reflective `getMethod` lookups
     * below.
     */
    private val C_INT: Class<*> = Int::class.javaPrimitiveType!!
    private val C_BOOL: Class<*> = Boolean::class.javaPrimitiveType!!
    private val C_CTX: Class<*> = Context::class.java

    // ---- 持有运行中的视图与宿主 ----
    private var hwv: Any? = null
    /**
     * White wrapper `FrameLayout` added to the Activity content. Its non-null value is what
     * `hideInner()` uses to detach the view.
     */
    private var host: FrameLayout? = null
    /**
     * Set by `show()` even if mounting fails, and never cleared. It supplies `runOnUiThread` and
     * `filesDir` for all later calls.
     */
    private var ctxAct: Activity? = null

    // ---- 看门狗状态: 主线程停滞或超出窗口时长则自动 hide ----
    private var hwRun = false
    /**
     * Main-thread timestamp of the last watchdog tick that ran on time, taken from `uptimeMillis`.
     */
    private var lastTick = 0L
    private var hwStart = 0L
    /**
     * Window length for auto-hide. A value of 0 or less disables the window check.
     */
    private var hwWindowMs = 0L
    /**
     * Main-looper handler that carries the watchdog posts. `hide()`/`hideInner()` clear its queue
     * to stop the loop.
     */
    private var ticker: Handler? = null

    /**
     * 挂载手写画板到 Activity 并设初值. ctx=Activity(.runOnUiThread), (xN,yN,wN,hN) 为像素矩形.
     */
    fun show(ctx: Any?, xN: Number, yN: Number, wN: Number, hN: Number): String {
        // `toInt()` truncates fractions, so 10.7 becomes 10.
        val xi = xN.toInt(); val yi = yN.toInt(); val wi = wN.toInt(); val hi = hN.toInt()
        val act = ctx as? Activity ?: return "W0|no-act"
        load()
        val vc = viewCls ?: return "W0|no-view"
        ctxAct = act
        // Stays as the sentinel if the UI block does not finish within the await below.
        var res = "W0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        // `runOnUiThread` runs the block at once when called from the UI thread. In that case the
        // latch is already released when `await` is reached.
        act.runOnUiThread {
            res = try {
                // 清旧视图(重复show不叠加)
                hideInner()
                // Needs a public `(Context)` constructor. If it is missing, the catch returns
                // `W0|NoSuchMethodException`.
                val viewObj = vc.getConstructor(C_CTX).newInstance(act)
                hwv = viewObj
                var via = "self"; var ret: View? = null
                try {
                    // `getDeclaredMethod` finds non-public methods but not inherited ones.
                    // `isAccessible` allows calling it when it is not public.
                    val iv = vc.getDeclaredMethod("initView", AttributeSet::class.java, C_INT)
                    iv.isAccessible = true
                    // Called with a null `AttributeSet` and 0. A non-View or null return falls
                    // back to the view object itself.
                    ret = iv.invoke(viewObj, null, 0) as? View
                    via = if (ret != null) "initView" else "self"
                } catch (t: Throwable) { via = "self"; Log.w(TAG, "initView via declared failed: " + t.javaClass.simpleName) }
                // 优先用 initView 返回的视图, 否则用视图自身.
                val root = ret ?: (viewObj as? View) ?: throw IllegalStateException("not-view")
                // The view is wrapped, so positioning and removal go through one white container.
                val wrap = FrameLayout(act).apply { setBackgroundColor(Color.WHITE) }
                // The width and height become the layout size, and the margins with TOP|START
                // gravity place the top-left corner, e.g. rect 0,200,1080,1400.
                val lp = FrameLayout.LayoutParams(wi, hi).apply {
                    gravity = Gravity.TOP or Gravity.START
                    leftMargin = xi; topMargin = yi
                }
                // `addContentView` adds the wrapper over the existing content without replacing
                // it.
                act.addContentView(wrap, lp)
                wrap.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                host = wrap
                // 初值: 视图已挂载后设工具与开关.
                invokeInt3(vc, viewObj, "setToolType", 1, 1, 6)
                invokeBool(vc, viewObj, "setSupportFinger", false)
                invokeBool(vc, viewObj, "enableInstantShape", false)
                invokeBool(vc, viewObj, "enablePencilTilt", false)
                // 看门狗: 每 500ms 检查一次, 主线程停滞超 2500ms 或超出窗口时长则 hide.
                hwRun = true
                // `uptimeMillis` does not advance during deep sleep, so sleep time does not count
                // as a stall.
                lastTick = android.os.SystemClock.uptimeMillis()
                hwStart = lastTick
                // The watchdog runs on the same thread it watches. A blocked main thread delays
                // the tick itself, so the gap since `lastTick` measures the stall.
                val th = android.os.Handler(android.os.Looper.getMainLooper())
                ticker = th
                val watch = object : Runnable {
                    override fun run() {
                        if (!hwRun) return
                        val now = android.os.SystemClock.uptimeMillis()
                        // For example, ticks due every 500 ms: if the main thread blocks for 3000
                        // ms, the next tick sees 3000 > 2500 and unmounts the view.
                        if (now - lastTick > 2500) {
                            Log.w(TAG, "WATCHDOG stall " + (now - lastTick) + "ms -> hide")
                            hideInner(); return
                        }
                        // Updated only after the stall check, so each tick compares against the
                        // previous on-time tick.
                        lastTick = now
                        // 超出窗口时长则卸除
                        if (hwWindowMs > 0 && now - hwStart > hwWindowMs) {
                            Log.i(TAG, "window over -> hide"); hideInner(); return
                        }
                        // Re-posts itself. The loop ends through the `hwRun` check or when the
                        // handler queue is cleared.
                        th.postDelayed(this, 500)
                    }
                }
                th.postDelayed(watch, 500)
                // Reports the view's superclass simple name, or null when it has none.
                val cn = viewObj.javaClass.superclass?.simpleName
                "W1|via=" + via + "|rect=" + xi + "," + yi + "," + wi + "," + hi + "|sup=" + cn
            } catch (t: Throwable) { Log.w(TAG, "show failed", t); "W0|" + t.javaClass.simpleName }
            // Reached on both success and failure, because the try/catch is an expression that
            // always yields a string.
            latch.countDown()
        }
        // The result of `await` is ignored. After 5 s, `W0|timeout` is returned even though the
        // posted block may still run later and mount the view.
        latch.await(5, TimeUnit.SECONDS)
        Log.i(TAG, "show -> " + res)
        return res
    }

    /**
     * 探测 mHandWritingView 的真实 impl 类、接口、父类链与公开方法签名,
     * 落盘 board/hwnote.txt. 只读反射, 不改状态.
     */
    fun probeNote(): String {
        // Needs a successful earlier `show()`. `hwv` is cleared by `hideInner()`, so this returns
        // N0 after a hide.
        val v = hwv ?: return "N0|no-view"
        val act = ctxAct ?: return "N0|no-act"
        val sb = StringBuilder()
        var impl: Class<*>? = null
        try {
            // `viewCls` is non-null here because `hwv` is only set in `show()` after `viewCls` was
            // resolved.
            val f = viewCls!!.getDeclaredField("mHandWritingView")
            f.isAccessible = true
            val h = f.get(v)
            // A null field value leaves `impl` null, so the report reads `impl = null` and the
            // method sections stay empty.
            impl = h?.javaClass
            sb.append("impl = ").append(impl?.name).append('\n')
            impl?.interfaces?.forEach { sb.append("  iface ").append(it.name).append('\n') }
            // 父类链上的接口也扫
            var sup: Class<*>? = impl?.superclass
            var hop = 0
            // Walks at most 6 superclasses above `impl`, listing each one's directly declared
            // interfaces.
            while (sup != null && hop < 6) {
                sb.append("  super ").append(sup.name).append('\n')
                sup.interfaces.forEach { sb.append("    iface ").append(it.name).append('\n') }
                sup = sup.superclass; hop++
            }
        } catch (t: Throwable) {
            sb.append("field mHandWritingView -> ").append(t.javaClass.simpleName).append('\n')
        }
        val keys = arrayOf("enableShowGridlines", "setCommonMaxPages", "setCommonPaintScrollable",
            "getPaintScrollView", "saveBlob", "loadBlob", "setBackground", "setBgColor",
            "setIsAnnotationMode", "setFixedToolbarLayout", "getCurrentPageIndex",
            "setSinglePage", "getMaxPage", "addPage", "deletePage", "setPageBg")
        sb.append("\n-- key methods --\n")
        for (k in keys) {
            // Only the first public overload with the name is shown. `-` means no such method or
            // no impl class.
            val sig = try { impl?.methods?.firstOrNull { it.name == k }?.toString() } catch (_: Throwable) { null } ?: "-"
            sb.append("  ").append(k).append(" : ").append(sig).append('\n')
        }
        sb.append("\n-- all impl methods --\n")
        impl?.let { cls ->
            try {
                val all = ArrayList<String>()
                for (m in cls.methods) {
                    val ps = ArrayList<String>()
                    for (t in m.parameterTypes) ps.add(t.simpleName)
                    all.add(m.name + "(" + ps.joinToString(",") + ")->" + m.returnType.simpleName)
                }
                // Sorted because `Class.methods` order is unspecified, so reports can be compared
                // across runs.
                all.sort()
                for (s in all) sb.append("  ").append(s).append('\n')
            } catch (_: Throwable) { }
        }

        // Written to app-private storage. `mkdirs` is a no-op when the folder already exists.
        val dir = File(act.filesDir, "board"); dir.mkdirs()
        val f = File(dir, "hwnote.txt")
        // Success reports the written byte count and absolute path.
        return try {
            f.writeText(sb.toString(), Charsets.UTF_8)
            Log.i(TAG, "probeNote -> " + f.absolutePath + " b=" + f.length())
            "N1|b=" + f.length() + "|p=" + f.absolutePath
        } catch (t: Throwable) { "N0|write:" + t.javaClass.simpleName }
    }

    /**
     * 运行时设页数与滚动: setMaxPages(nN) + setPaintScrollable(scroll).
     */
    fun pages(nN: Number, scroll: Boolean): String {
        val v = hwv ?: return "G0|no-view"
        val act = ctxAct ?: return "G0|no-act"
        // Truncated like in `show`, so 2.9 pages becomes 2.
        val count = nN.toInt()
        var res = "G0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            res = try {
                val vc = viewCls!!
                // Looked up on `viewCls` and invoked on the view itself, not on the inner
                // `mHandWritingView`. If `setMaxPages` throws, `setPaintScrollable` is not
                // reached.
                vc.getMethod("setMaxPages", C_INT).invoke(v, count)
                vc.getMethod("setPaintScrollable", C_BOOL).invoke(v, scroll)
                "G1|pages=" + count + "|scroll=" + (if (scroll) 1 else 0)
            } catch (t: Throwable) { "G0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS)
        Log.i(TAG, "pages -> " + res)
        return res
    }

    /** 探测手写相关类(HwStylusView / HwStylusPaintView / KitManager / HwEngineFactory 等)是否存在
     *  及前 14 个声明方法签名, 落盘 board/hwfull.txt. 只读反射, 不调用、不改状态. */
    fun probeFull(): String {
        // Needs only `ctxAct` for the output folder, so it works after `hide()` as long as
        // `show()` was called once.
        val act = ctxAct ?: return "F0|no-act"
        val sb = StringBuilder()
        val names = arrayOf(
            "com.huawei.featurelayer.sharedfeature.stylus.view.HwStylusView",
            "com.huawei.featurelayer.sharedfeature.stylus.view.HwStylusPaintView",
            "com.huawei.featurelayer.sharedfeature.stylus.IStylusInterfaceManager",
            "com.huawei.penkit.impl.KitManager",
            "com.huawei.penkit.impl.InnerKitManager",
            "com.huawei.penkit.impl.adapter.HwStylusInterfaceManager",
            "com.huawei.featurelayer.sharedfeature.stylus.engine.HwEngineFactory"
        )
        for (n in names) {
            try {
                // A successful lookup also initializes that class.
                val c = Class.forName(n)
                sb.append("OK   ").append(n).append('\n')
                // `declaredMethods` has no defined order, so the 14 listed methods may differ
                // between devices.
                for (m in c.declaredMethods.take(14)) {
                    var ps = ""
                    val pts = m.parameterTypes
                    // Builds the comma-separated parameter list, e.g. `Bitmap,RectF`.
                    for (i in pts.indices) { if (i > 0) ps += ","; ps += pts[i].simpleName }
                    sb.append("      ").append(m.name).append('(').append(ps)
                      .append(")->").append(m.returnType.simpleName).append('\n')
                }
            } catch (t: Throwable) {
                sb.append("MISS ").append(n).append("  ").append(t.javaClass.simpleName).append('\n')
            }
        }
        val dir = File(act.filesDir, "board"); dir.mkdirs()
        val f = File(dir, "hwfull.txt")
        return try { f.writeText(sb.toString(), Charsets.UTF_8); "F1|b=" + f.length() + "|p=" + f.absolutePath }
        catch (t: Throwable) { "F0|write:" + t.javaClass.simpleName }
    }

    /**
     * Failures are logged and swallowed so that `show` can go on with the remaining setters.
     */
    private fun invokeInt3(vc: Class<*>, v: Any, name: String, a: Int, b: Int, c: Int) {
        try {
            vc.getMethod(name, C_INT, C_INT, C_INT).invoke(v, a, b, c)
            Log.i(TAG, name + "(" + a + "," + b + "," + c + ") ok")
        } catch (t: Throwable) { Log.w(TAG, name + " failed", t) }
    }
    private fun invokeBool(vc: Class<*>, v: Any, name: String, b: Boolean) {
        try {
            vc.getMethod(name, C_BOOL).invoke(v, b)
            Log.i(TAG, name + "(" + b + ") ok")
        } catch (t: Throwable) { Log.w(TAG, name + " failed", t) }
    }
    // ---- Save/Load(文件路径) ----
    // 文件统一落内部私有 filesDir/board/<name>.
    private fun fileOf(name: String): String {
        // Returns an empty path when no Activity is stored. `load` and `shotInner` check for that
        // case.
        val act = ctxAct ?: return ""
        val dir = File(act.filesDir, "board")
        try { dir.mkdirs() } catch (_: Throwable) {}
        return File(dir, name).absolutePath
    }

    // 在主线程反射调 name(String), 用 CountDownLatch 等结果; 超时则返回哨兵值.
    private fun callPath(name: String, path: String): String {
        // Preconditions come before any file work. Without a view the call returns immediately.
        val v = hwv ?: return "P0|no-view"
        val act = ctxAct ?: return "P0|no-act"
        // save 前确保父目录存在.
        if (name == "save") { try { File(path).parentFile?.mkdirs() } catch (_: Throwable) {} }
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            res = try {
                // Needs a public `(String)` method. P1 is reported only for a Boolean `true`
                // result, and any other result gives P0 with the size and path.
                val ok = viewCls!!.getMethod(name, String::class.java).invoke(v, path)
                // `File.length()` is 0 for a missing file, so `b=0` after a save means nothing was
                // written at that path.
                val n = try { File(path).length() } catch (_: Throwable) { 0L }
                (if (ok is Boolean && ok) "P1|" else "P0|") + name + "|b=" + n + "|p=" + path
            } catch (t: Throwable) { Log.w(TAG, name + " failed", t); "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        // Waits 8 s instead of 5, giving file I/O more time before `P0|timeout` is returned.
        latch.await(8, TimeUnit.SECONDS)
        return res
    }
    /** 保存整套笔记到 board/<name>. */
    fun save(name: String): String = callPath("save", fileOf(name))
    /** 读取笔记 board/<name>. */
    fun load(name: String): String {
        // A missing file also gives length 0, so both missing and empty files return `P0|empty`
        // without calling the engine.
        val p = fileOf(name); if (p.isEmpty()) return "P0|no-act"
        try { if (File(p).length() <= 0) return "P0|empty" } catch (_: Throwable) {}
        return callPath("load", p)
    }

    // ---- 缩略图(getThumbnail(Bitmap,RectF)) 导出到文件.
    /** 手写缩略图 PNG -> board/<name>. */
    fun shot(name: String): String = shotInner(name, false)
    /** 手写缩略图 JPEG -> board/<name>. */
    fun shotJpg(name: String): String = shotInner(name, true)

    private fun shotInner(name: String, jpg: Boolean): String {
        // A view object that is not a `View` returns `no-view`.
        val v = hwv as? View ?: return "T0|no-view"
        val act = ctxAct ?: return "T0|no-act"
        val p = fileOf(name); if (p.isEmpty()) return "T0|no-act"
        var res = "T0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            res = try {
                // A view not yet laid out has width and height 0. Clamping to 1 makes a 1×1 bitmap
                // instead of an exception.
                val w = maxOf(1, v.width); val h = maxOf(1, v.height)
                // ARGB_8888 uses 4 bytes per pixel, e.g. 1080×1920 needs about 8.3 MB.
                val bm = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                // Filled white first, so areas the engine does not draw come out white rather than
                // transparent.
                val cv = android.graphics.Canvas(bm); cv.drawColor(android.graphics.Color.WHITE)
                val m = viewCls!!.getMethod("getThumbnail", android.graphics.Bitmap::class.java, android.graphics.RectF::class.java)
                // The `RectF` covers the whole bitmap, from (0,0) to (w,h).
                m.invoke(v, bm, android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()))
                try { File(p).parentFile?.mkdirs() } catch (_: Throwable) {}
                // `FileOutputStream` creates the file or truncates an existing one at that path.
                FileOutputStream(p).also {
                    // JPEG is written at quality 92. For PNG the quality argument is ignored
                    // because PNG is lossless.
                    if (jpg) bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, it)
                    else bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
                    try { it.flush() } catch (_: Throwable) {}
                    it.close()
                }
                // Frees the pixel memory right away, because the bitmap is used only for this
                // export.
                bm.recycle()
                "T1|" + w + "x" + h + "|b=" + File(p).length() + "|p=" + p
            } catch (t: Throwable) { Log.w(TAG, "shot failed", t); "T0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(8, TimeUnit.SECONDS)
        Log.i(TAG, "shot -> " + res)
        return res
    }

    /**
     * 探针: 导出 HwConstants 及其内层类、HwPenEngineManager 的静态字段值 + HwHandWritingView 公开方法签名.
     * 结果落盘 files/board/hwdump.txt. ctx=Activity.
     */
    fun dump(ctx: Any?): String {
        // Unlike the other helpers, this takes the Activity directly and does not need `show()`.
        val act = ctx as? Activity ?: return "D0|no-act"
        load()
        val sb = StringBuilder()
        val names = arrayOf(
            "com.huawei.stylus.penengine.view.HwConstants",
            "com.huawei.stylus.penengine.view.HwConstants\$Pen",
            "com.huawei.stylus.penengine.view.HwConstants\$Colors",
            "com.huawei.stylus.penengine.view.HwConstants\$ViewArea",
            "com.huawei.stylus.penengine.view.HwConstants\$ToolBoxGravity",
            "com.huawei.stylus.penengine.view.HwConstants\$PenType",
            "com.huawei.stylus.penengine.view.HwConstants\$Width",
            "com.huawei.stylus.penengine.HwPenEngineManager"
        )
        for (n in names) {
            try {
                val c = Class.forName(n)
                sb.append("### ").append(n).append('\n')
                try { for (f in c.declaredFields) {
                    // Only static fields are read, so `get(null)` needs no instance. Each value is
                    // written using its `toString`.
                    if (java.lang.reflect.Modifier.isStatic(f.modifiers)) {
                        // A field that cannot be read is skipped silently, so the section just has
                        // fewer lines.
                        try { f.isAccessible = true; sb.append("  ").append(f.name).append(" = ").append(f.get(null)).append('\n') }
                        catch (_: Throwable) {}
                    }
                } } catch (t: Throwable) { sb.append("  <fields ").append(t.javaClass.simpleName).append(">\n") }
                // 内层类静态字段也扫
                try { for (inner in c.declaredClasses) {
                    // Scans one level of nested classes, printing their static fields indented
                    // under a `# class` header.
                    sb.append("  # class ").append(inner.name).append('\n')
                    try { for (f in inner.declaredFields) {
                        if (java.lang.reflect.Modifier.isStatic(f.modifiers)) {
                            try { f.isAccessible = true; sb.append("    ").append(f.name).append(" = ").append(f.get(null)).append('\n') }
                            catch (_: Throwable) {}
                        }
                    } } catch (_: Throwable) {}
                } } catch (_: Throwable) {}
                // A blank line separates each class section.
                sb.append('\n')
            } catch (t: Throwable) { sb.append("### ").append(n).append("  <missing ").append(t.javaClass.simpleName).append(">\n\n") }
        }
        // HwHandWritingView 公开方法
        val vc = viewCls
        // Lists public methods, inherited ones included, in the same `name(params)->Return` form
        // as the other reports.
        if (vc != null) { sb.append("### methods ").append(vc.name).append('\n'); try {
            for (m in vc.methods) {
                var ps = ""
                val pts = m.parameterTypes
                for (i in pts.indices) { if (i > 0) ps += ","; ps += pts[i].simpleName }
                sb.append("  ").append(m.name).append('(').append(ps).append(")->").append(m.returnType.simpleName).append('\n')
            }
        } catch (_: Throwable) {} ; sb.append('\n') }
        // 落盘
        val dir = File(act.filesDir, "board"); dir.mkdirs()
        val f = File(dir, "hwdump.txt")
        // A write failure returns D0 before the success log.
        try { f.writeText(sb.toString(), Charsets.UTF_8) } catch (t: Throwable) { return "D0|write:" + t.javaClass.simpleName }
        Log.i(TAG, "dump -> " + f.absolutePath + " bytes=" + f.length())
        return "D1|b=" + f.length() + "|p=" + f.absolutePath
    }

    // ---- 无参方法调用 ----
    private fun callVoid(name: String): String {
        // Shared by undo, redo and clear. Each needs a public no-argument method on the view
        // class.
        val v = hwv ?: return "P0|no-view"
        val act = ctxAct ?: return "P0|no-act"
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            // A missing method gives `P0|NoSuchMethodException`. Success gives `P1|` plus the
            // method name.
            res = try { viewCls!!.getMethod(name).invoke(v); "P1|" + name } catch (t: Throwable) { "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        // Waits up to 5 s. A timeout leaves `P0|timeout`.
        latch.await(5, TimeUnit.SECONDS); return res
    }
    /** 撤销. */
    fun undo() = callVoid("undo")
    /** 重做. */
    fun redo() = callVoid("redo")
    /** 清空. */
    fun clearAll() = callVoid("clear")

    // ---- 工具与面板设置 (setToolType / setXxx(bool) / initToolBox / setToolViewVisible), 主线程调用 ----
    /** 设笔: setToolType(pN, wN, cN). */
    fun setPen(pN: Number, wN: Number, cN: Number): String {
        // All three numbers are truncated to Int and passed through unchanged.
        val v = hwv ?: return "P0|no-view"; val act = ctxAct ?: return "P0|no-act"
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            res = try { viewCls!!.getMethod("setToolType", C_INT, C_INT, C_INT).invoke(v, pN.toInt(), wN.toInt(), cN.toInt()); "P1" } catch (t: Throwable) { "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS); return res
    }
    /** 通用 boolean 开关: 反射调 name(Boolean). */
    fun setOpt(name: String, on: Boolean): String {
        // Works for any public method that takes one primitive `boolean`. A wrong name gives
        // `P0|NoSuchMethodException`.
        val v = hwv ?: return "P0|no-view"; val act = ctxAct ?: return "P0|no-act"
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            res = try { viewCls!!.getMethod(name, C_BOOL).invoke(v, on); "P1" } catch (t: Throwable) { "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS); return res
    }
    /** 显示/隐藏笔工具栏(initToolBox + setToolViewVisible 逐宫批量). */
    fun toolbox(on: Boolean): String {
        val v = hwv ?: return "P0|no-view"; val act = ctxAct ?: return "P0|no-act"
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            var iv = "x"
            try {
                // Looked up as a declared method and made accessible, so a non-public
                // `initToolBox(int,int)` is still reachable.
                val m = viewCls!!.getDeclaredMethod("initToolBox", C_INT, C_INT)
                m.isAccessible = true
                // `view` means it returned an object, `null` means it returned null, and `x` means
                // the lookup or call failed.
                iv = if (m.invoke(v, 0, 0) != null) "view" else "null"
            } catch (t: Throwable) { iv = "x" }
            // Counts only the areas whose setter returned Boolean `true`. For example, 7 of 9
            // gives `shown=7`.
            var shown = 0
            res = try {
                // 逐宫设可见.
                for (a in intArrayOf(0, 3, 2, 4, 5, 6, 7, 9, 8)) {
                    // Each area has its own try, so one failing index does not stop the rest of
                    // the loop.
                    try { if (viewCls!!.getMethod("setToolViewVisible", C_INT, C_BOOL).invoke(v, a, on) == true) shown++ } catch (_: Throwable) {}
                }
                "P1|init=" + iv + "|shown=" + shown
            } catch (t: Throwable) { "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS)
        Log.i(TAG, "toolbox(" + on + ") -> " + res)
        return res
    }
    /** 显示/隐藏单个工具宫格: setToolViewVisible(aN, on). */
    fun area(aN: Number, on: Boolean): String {
        val v = hwv ?: return "P0|no-view"; val act = ctxAct ?: return "P0|no-act"
        var res = "P0|timeout"
        val latch = java.util.concurrent.CountDownLatch(1)
        act.runOnUiThread {
            // Only a Boolean `true` result is reported as P1. Any other result gives `P0|false`.
            res = try { if (viewCls!!.getMethod("setToolViewVisible", C_INT, C_BOOL).invoke(v, aN.toInt(), on) == true) "P1" else "P0|false" } catch (t: Throwable) { "P0|" + t.javaClass.simpleName }
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS); return res
    }
    /** 拖动开关: enableDrag(on). */
    fun drag(on: Boolean) = setOpt("enableDrag", on)

    /** 摘掉画布(与 show 对称). */
    fun hide() {
        // 先停看门狗, 再在主线程摘掉视图.
        hwRun = false
        // Clearing the handler queue drops the pending watchdog tick at once, even before the view
        // is removed.
        try { ticker?.removeCallbacksAndMessages(null); ticker = null } catch (_: Throwable) {}
        // Removal is posted to the wrapper's UI thread, so `hide()` returns before the view is
        // detached. Nothing is posted when no wrapper is mounted.
        host?.let { act -> try { act.post { hideInner() } } catch (_: Throwable) {} }
    }

    /**
     * Shared by `show()` (to clear an earlier view first), the watchdog and `hide()`. It must run
     * on the main thread because it changes the view tree.
     */
    private fun hideInner() {
        hwRun = false
        try { ticker?.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
        ticker = null
        // With no wrapper mounted, it stops after stopping the watchdog and leaves `hwv`
        // unchanged.
        val wrap = host ?: return
        // 从父视图摘掉宿主.
        try { (wrap.parent as? android.view.ViewGroup)?.removeView(wrap) } catch (_: Throwable) {}
        host = null
        // Clearing `hwv` makes all later view calls return `no-view` until `show()` runs again.
        hwv = null
    }

}
