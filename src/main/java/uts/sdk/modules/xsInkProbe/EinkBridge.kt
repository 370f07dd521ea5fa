/*
 * Detects an optional e-ink display API through reflection and exposes it as plain calls that do
 * nothing on devices without it. The first public call runs initOnce, which looks up the mode and
 * surface classes, the static setPostMode, getPostMode and forceUpdateMode methods, three view
 * classes, and the first available write and clean mode constants. Every public call falls back to
 * false or -1 when a lookup failed.
 */
package uts.sdk.modules.xsInkProbe

import android.view.Surface
import android.view.View

import java.lang.reflect.Method

/**
 * 墨水屏 vendor 反射桥。
 * 全部可选：陌生设备 initOnce 静默，available()=false。
 */
object EinkBridge {
  private var inited = false
  private var modeCls: Class<*>? = null
  private var surfCls: Class<*>? = null
  private var mSetPostMode: Method? = null
  private var mGetPostMode: Method? = null
  private var mForceMode: Method? = null
  private var hasHandPen = false
  private var hasEditView = false
  private var hasHwSurfaceView = false
  private var modeWrite = -1
  private var modeClean = -1

  private fun initOnce() {
    if (inited) return
    // The flag is set before the lookups so that the nested constOf calls return from initOnce at
    // once rather than recursing, and failed lookups are never retried.
    inited = true
    modeCls = cls("android.eink.api.EinkMode")
    // Names are tried in order and the first constant that reads as zero or more wins; if none
    // exists, or modeCls is missing, the value stays -1.
    modeWrite = firstConst("UI_EINK_DU_PART_MODE", "UI_EINK_A2_DITHER_PART_MODE_4BIT", "UI_EINK_GL16_PART_FAST_MODE", "EINK_WAVEFORM_MODE_DU", "EINK_REFRESH_MODE_DU_1BP")
    modeClean = firstConst("UI_EINK_GC16_PART_MODE", "UI_EINK_GL16_PART_MODE", "EINK_WAVEFORM_MODE_GC16")
    modeCls?.let { C ->
      mSetPostMode = method(C, "setPostMode", View::class.java, Int::class.javaPrimitiveType)
      mGetPostMode = method(C, "getPostMode", View::class.java)
    }
    surfCls = cls("android.eink.api.SurfaceAPI")
    surfCls?.let { mForceMode = method(it, "forceUpdateMode", Surface::class.java, Int::class.javaPrimitiveType) }
    hasHandPen = cls("android.eink.view.HandPen") != null
    hasEditView = cls("android.eink.view.edit.HWEditView") != null
    hasHwSurfaceView = cls("android.eink.view.HWSurfaceView") != null
  }

  /**
   * Any Throwable, linkage errors included, becomes null.
   */
  private fun cls(name: String): Class<*>? = try { Class.forName(name) } catch (e: Throwable) { null }
  private fun method(c: Class<*>, name: String, vararg types: Class<*>?): Method? = try {
    c.getMethod(name, *types)
  } catch (e: Throwable) { null }

  fun constOf(name: String): Int {
    initOnce()
    val C = modeCls ?: return -1
    // Reads a static int field; a missing field gives -1, the same value as no class.
    return try { C.getField(name).getInt(null) } catch (e: Throwable) { -1 }
  }

  private fun firstConst(vararg names: String): Int {
    for (n in names) {
      val v = constOf(n)
      if (v >= 0) return v
    }
    return -1
  }

  /**
   * True if either the surface entry point or the view entry point resolved.
   */
  fun available(): Boolean { initOnce(); return mForceMode != null || mSetPostMode != null }
  fun writeMode(): Int { initOnce(); return modeWrite }
  fun cleanMode(): Int { initOnce(); return modeClean }

  fun forceMode(surface: Surface?, mode: Int): Boolean {
    initOnce()
    val m = mForceMode ?: return false
    // A negative mode is refused, so -1 from writeMode or cleanMode never reaches the device API.
    if (surface == null || mode < 0) return false
    // True only means the call did not throw.
    return try { m.invoke(null, surface, mode); true } catch (e: Throwable) { false }
  }

  fun setPostMode(v: View?, mode: Int): Boolean {
    initOnce()
    val m = mSetPostMode ?: return false
    if (v == null || mode < 0) return false
    return try { m.invoke(null, v, mode); true } catch (e: Throwable) { false }
  }

  fun getPostMode(v: View?): Int {
    initOnce()
    val m = mGetPostMode ?: return -1
    if (v == null) return -1
    // A result that is not an Int also yields -1.
    return try { m.invoke(null, v) as? Int ?: -1 } catch (e: Throwable) { -1 }
  }

  fun info(): String {
    initOnce()
    // Ten pipe-separated fields: eight 1/0 flags, then modeWrite and modeClean, for example
    // 1|1|1|1|1|0|0|0|7|2.
    return "${if (available()) 1 else 0}|${if (modeCls != null) 1 else 0}|" +
      "${if (surfCls != null) 1 else 0}|${if (mForceMode != null) 1 else 0}|" +
      "${if (mSetPostMode != null) 1 else 0}|${if (hasHandPen) 1 else 0}|" +
      "${if (hasEditView) 1 else 0}|${if (hasHwSurfaceView) 1 else 0}|$modeWrite|$modeClean"
  }
}
