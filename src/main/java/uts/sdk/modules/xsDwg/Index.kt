package uts.sdk.modules.xsDwg

import io.dcloud.uts.Date
import io.dcloud.uts.minus

import java.io.File

/**
 * 去掉 "file://" 前缀，得到本地文件系统路径。
 */
fun toLocalPath(p: String): String {
    if (p.startsWith("file://")) return p.substring(7)
    return p
}

/** 上级目录 "/a/b/c.dxf" → "/a/b" */
fun dirOf(p: String): String {
    val i = p.lastIndexOf("/")
    // An index of 0 means a root-level path such as "/a.dxf", which gives empty, as does a path
    // with no slash; convert then skips directory creation.
    if (i > 0) return p.substring(0, i)
    return ""
}

/** 错误码翻成人话 */
fun msgOf(code: String): String {
    if (code == "-1") return "这个 DWG 读不出来（版本太新、或者文件损坏了）"
    if (code == "-2") return "写不出临时文件，可能是空间不够"
    if (code == "-3") return "图纸里有解不了的对象，DXF 没写完"
    return "图纸解析失败"
}

/**
 * DWG → DXF
 */
val convert: (options: DwgOptions) -> Unit = fun(options: DwgOptions) {
    if (!DwgNative.ready()) {
        val why = DwgNative.reason()
        options.fail?.invoke("这个基座里还没有 DWG 能力" + (if (why != "") "（" + why + "）" else ""))
        return
    }
    if (options.path == "") {
        options.fail?.invoke("缺少 DWG 路径")
        return
    }
    val inPath = toLocalPath(options.path)
    // 先看文件在不在
    if (!File(inPath).exists()) {
        options.fail?.invoke("找不到这个文件：" + inPath)
        return
    }
    if (options.out == "") {
        options.fail?.invoke("缺少输出路径")
        return
    }
    val outPath = toLocalPath(options.out)
    // 输出目录不存在时自动新建
    val outDir = dirOf(outPath)
    if (outDir != "" && !DwgNative.ensureDir(outDir)) {
        options.fail?.invoke("建不了临时目录：" + outDir)
        return
    }
    val t0 = Date.now()
    var code: String? = ""
    try {
        code = DwgNative.toDxf(inPath, outPath)
    } catch (e: Throwable) {
        // 原生库抛出异常
        options.fail?.invoke("图纸解析崩了：" + (e.message ?: "未知原因"))
        return
    }
    // Elapsed milliseconds between the two Date.now() readings, which bracket only the native
    // call.
    val ms = (Date.now() - t0).toInt()
    // 返回 null 或以 "-" 开头是错误码
    if (code == null || code.startsWith("-")) {
        options.fail?.invoke(msgOf(code ?: "-1"))
        return
    }
    val size = DwgNative.sizeOf(outPath)
    val res = DwgResult(
        dxf = outPath,
        version = code,
        ms = ms,
        size = if (size >= 0) size.toInt() else 0
    )
    options.success?.invoke(res)
}

/** 原生库是否已加载 */
fun available(): Boolean {
    return DwgNative.ready()
}

/** 原生库版本，未加载或出错时为空 */
fun version(): String {
    if (!DwgNative.ready()) return ""
    try {
        return DwgNative.libVersion()
    } catch (e: Throwable) {
        return ""
    }
}

/** 文件大小（字节）；查不出为 -1 */
fun fileSize(p: String): Number {
    // Returns -1 whenever the library is not loaded, even though the size lookup itself only
    // touches the file system.
    if (!DwgNative.ready()) return -1
    if (p == "") return -1
    try {
        val s = DwgNative.sizeOf(toLocalPath(p))
        if (s < 0) return -1
        return s.toInt()
    } catch (e: Throwable) {
        return -1
    }
}

// 供 JS 调用的入口
fun availableByJs(): Boolean {
    return available()
}

fun versionByJs(): String {
    return version()
}

fun fileSizeByJs(p: String): Number {
    return fileSize(p)
}

/**
 * JS 入口：把 UTSCallback 回调包成函数后交给 convert。
 */
fun convertByJs(options: DwgOptionsJSONObject) {
    // The lambdas read the callbacks at call time, and a null callback means the result or message
    // is dropped.
    convert(DwgOptions(
        path = options.path,
        out = options.out,
        // 成功结果转交 JS 回调
        success = { r ->
            options.getSuccess()?.invoke(r)
        },
        // 失败信息转交 JS 回调
        fail = { err ->
            options.getFail()?.invoke(err)
        }
    ))
}
