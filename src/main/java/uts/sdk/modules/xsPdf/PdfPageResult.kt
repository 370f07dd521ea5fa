/*
 * Result object carrying the required string out and the numbers w and h.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfPageResult(
	@JsonNotNull
	open var out : String,
	@JsonNotNull
	open var w : Number,
	@JsonNotNull
	open var h : Number,
) : UTSObject()
