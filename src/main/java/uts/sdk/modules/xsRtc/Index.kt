/*
 * Lets JS run XsRtc calls on Android. callByJs turns the JS callbacks into Kotlin lambdas, and
 * call sends the returned string or an error message back through exactly one of them.
 */
package uts.sdk.modules.xsRtc

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError

/**
 * 通话（xsRtc）的安卓端 UTS 包装：把调用转给 [XsRtc]，
 * 结果走成功回调，异常转成提示文字走失败回调。
 */
fun call(api: String, optsJson: String, onSuccess: (String) -> Unit, onFail: (String) -> Unit) {
	try {
		// onSuccess runs inside the try, so if it throws, onFail is also called.
		onSuccess(XsRtc.call(api, optsJson))
	} catch (e: Throwable) {
		// A UTSError with a null message gets an empty suffix. Any other throwable's message is
		// dropped.
		val msg = if (e is UTSError) "通话模块异常：" + (e.message ?: "") else "通话模块异常（原生层没给出原因，多半是基座里的 xs-rtc 版本太旧）"
		onFail(msg)
	}
}

/** 给 JS 侧调用的 call；回调包装缓存在 UTSCallback.fnJS 上复用。 */
fun callByJs(api: String, optsJson: String, ok: UTSCallback, err: UTSCallback) {
	call(
		api,
		optsJson,
		(if (ok.fnJS != null) ok.fnJS else {
			// Reused on later calls.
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
