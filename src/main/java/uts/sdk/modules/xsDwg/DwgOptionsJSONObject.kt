/*
 * Holds the conversion options as they arrive from JS. path and out are lateinit and must be
 * assigned before they are read. The success and fail callbacks live in private fields reached
 * only through their getter and setter pairs, and each is null until it is set.
 */
package uts.sdk.modules.xsDwg

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * DwgOptions
 */
@Suppress("UNCHECKED_CAST")
open class DwgOptionsJSONObject : UTSJSONObject() {
    private var success: UTSCallback? = null
    private var fail: UTSCallback? = null
    /**
     * DWG 路径，可带 "file://" 前缀
     */
    lateinit var path: String
    /**
     * 输出 DXF 之路径，所在目录不存在时自动新建
     */
    lateinit var out: String
    /**
     * 成功回调
     */
    open fun getSuccess(): UTSCallback? {
        return this.success
    }
    open fun setSuccess(success: UTSCallback?) {
        this.success = success
    }
    /**
     * 失败回调
     */
    open fun getFail(): UTSCallback? {
        return this.fail
    }
    open fun setFail(fail: UTSCallback?) {
        this.fail = fail
    }
}
