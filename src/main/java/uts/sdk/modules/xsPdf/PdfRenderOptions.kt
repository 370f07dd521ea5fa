/*
 * Required path, page, width and out fields with optional callbacks; success receives a
 * PdfPageResult, fail a message.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfRenderOptions(
	@JsonNotNull
	open var path : String,
	@JsonNotNull
	open var page : Number,
	@JsonNotNull
	open var width : Number,
	@JsonNotNull
	open var out : String,
	open var success : ((r : PdfPageResult) -> Unit)? = null,
	open var fail : ((msg : String) -> Unit)? = null,
) : UTSObject()
