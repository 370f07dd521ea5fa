/*
 * Device stand-in for the Huawei pen engine's manager (com.huawei.stylus.penengine), which a
 * Huawei tablet has and this machine does not: HwWrite and PenEstimate reflect on these members.
 */
package com.huawei.stylus.penengine

import android.content.Context

object HwPenEngineManager {
    private const val API_LEVEL = 1

    @JvmStatic fun isEngineRuntimeAvailable(context: Context): Boolean = true
    @JvmStatic fun getApiLevel(): Int = API_LEVEL
    @JvmStatic fun isApiLevelCompatible(level: Int): Boolean = level in 1..API_LEVEL
    @JvmStatic fun getVersionInfo(): String = "stand-in " + API_LEVEL
}
