/*
 * Gives JS a file-pick call that on Android always fails, and wraps each JS callback as a typed
 * Kotlin string callback.
 */
package uts.sdk.modules.xsPicker

import io.dcloud.uts.UTSCallback

// 安卓端还没做系统文件选择器：pick 直接走失败回调，available 报 false。
val pick = { _optsJson: String, _onSuccess: (String) -> Unit, onFail: (String) -> Unit ->
	onFail("安卓端还没做系统文件选择器")
}

val available = { false }

/** 给 JS 侧调用的 pick；回调包装缓存在 UTSCallback.fnJS 上复用。 */
fun pickByJs(optsJson: String, ok: UTSCallback, err: UTSCallback) {
	pick(
		optsJson,
		(if (ok.fnJS != null) ok.fnJS else {
			// The wrapper is built on the first call only and reused after that. The success
			// wrapper is still created even though pick never calls it.
			ok.fnJS = fun(result: String) { ok.invoke(result) }
			ok.fnJS
		}) as (json: String) -> Unit,
		(if (err.fnJS != null) err.fnJS else {
			err.fnJS = fun(msg: String) { err.invoke(msg) }
			err.fnJS
		}) as (msg: String) -> Unit
	)
}

/** 给 JS 侧调用的 available。 */
fun availableByJs(): Boolean {
	return available()
}
