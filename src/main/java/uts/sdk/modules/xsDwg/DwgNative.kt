/*
 * Loads the xsdwg native library once, when the object is first used, and records either success
 * or the failure message. Callers can then check ready() and reason() before calling the external
 * toDxf and libVersion methods, which cannot work without the library. The file helpers turn any
 * error into -1 or false instead of throwing.
 */
package uts.sdk.modules.xsDwg

import java.io.File

/**
 * JNI 胶水
 *
 * 加载 libxsdwg.so；加载失败时记下原因，调用方先用 ready() 检查，避免崩溃。
 */
object DwgNative {
    private var loaded = false
    private var why = ""

    init {
        try {
            System.loadLibrary("xsdwg")
            loaded = true
        } catch (e: Throwable) {
            why = e.message ?: "基座里没有 libxsdwg.so"
            loaded = false
        }
    }

    // 原生库是否已加载
    fun ready(): Boolean {
        return loaded
    }

    fun reason(): String {
        return why
    }

    // native 之方法
    external fun libVersion(): String
    external fun toDxf(inPath: String, outPath: String): String?

    // 文件大小（字节），文件不存在或出错时为 -1
    fun sizeOf(p: String): Long {
        try {
            val f = File(p)
            if (!f.exists()) return -1
            return f.length()
        } catch (e: Throwable) {
            return -1
        }
    }

    /** 确保目录存在，没有则新建 */
    fun ensureDir(p: String): Boolean {
        try {
            val f = File(p)
            // An existing path that is a plain file returns false rather than being replaced by a
            // directory.
            if (f.exists()) return f.isDirectory
            return f.mkdirs()
        } catch (e: Throwable) {
            return false
        }
    }
}
