/*
 * Lets JS run XsSmb calls on Android. It passes api, optsJson, a, b and c through unchanged and
 * reports the result or a prefixed error string through cached callback wrappers.
 */
package uts.sdk.modules.xsSmb

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError

/**
 * SMB（xsSmb）的安卓端 UTS 包装：把调用转给 [XsSmb]，
 * 结果走成功回调，异常转成提示文字走失败回调。
 */
fun call(api: String, optsJson: String, a: String, b: String, c: String, onSuccess: (String) -> Unit, onFail: (String) -> Unit) {
	try {
		// If onSuccess throws, the catch below calls onFail as well.
		onSuccess(XsSmb.call(api, optsJson, a, b, c))
	} catch (e: Throwable) {
		// Only a UTSError adds its message to the prefix. Other throwables give the bare prefix.
		val msg = if (e is UTSError) "SMB 插件异常：" + (e.message ?: "") else "SMB 插件异常"
		onFail(msg)
	}
}

/** 给 JS 侧调用的 call；回调包装缓存在 UTSCallback.fnJS 上复用。 */
fun callByJs(api: String, optsJson: String, a: String, b: String, c: String, ok: UTSCallback, err: UTSCallback) {
	call(
		api,
		optsJson,
		a,
		b,
		c,
		(if (ok.fnJS != null) ok.fnJS else {
			// The first call stores this wrapper, and later calls reuse it.
			ok.fnJS = fun(result: String) { ok.invoke(result) }
			ok.fnJS
		}) as (json: String) -> Unit,
		(if (err.fnJS != null) err.fnJS else {
			err.fnJS = fun(msg: String) { err.invoke(msg) }
			err.fnJS
		}) as (msg: String) -> Unit
	)
}

/** 安卓端始终可用。 */
fun availableByJs(): Boolean {
	return available()
}

fun available(): Boolean {
	return true
}
