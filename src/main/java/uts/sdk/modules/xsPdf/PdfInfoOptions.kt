/*
 * Holds typed options for info: a required PDF path, plus optional success and fail callbacks that
 * info skips when they are null.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("invisible_reference","invisible_member")
open class PdfInfoOptions(/* PDF 路径（本地路径或 file://） */
	@JsonNotNull
	open var path: String,
	/* 成功回调，给页数和第一页尺寸 */
	open var success: ((res: PdfInfoResult) -> Unit)? = null,
	/* 出错回调 */
	open var fail: ((msg: String) -> Unit)? = null) : UTSObject()
