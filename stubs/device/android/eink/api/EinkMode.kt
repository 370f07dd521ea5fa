/*
 * Device stand-ins for an e-ink panel's API (android.eink.*), which an e-ink tablet has and this
 * machine does not, with the members EinkBridge reflects on: refresh mode constants, a per-view
 * post mode, and a forced surface refresh.
 */
package android.eink.api

import android.view.Surface
import android.view.View
import java.util.WeakHashMap

object EinkMode {
    const val UI_EINK_DU_PART_MODE = 1
    const val UI_EINK_GC16_PART_MODE = 2

    private val modes = WeakHashMap<View, Int>()

    @JvmStatic fun setPostMode(view: View, mode: Int) { modes[view] = mode }
    @JvmStatic fun getPostMode(view: View): Int = modes[view] ?: -1
}

object SurfaceAPI {
    @JvmStatic fun forceUpdateMode(surface: Surface, mode: Int) {}
}
