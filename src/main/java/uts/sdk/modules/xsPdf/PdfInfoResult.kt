/*
 * Carries three required numbers, pages, w and h, as a UTS result object.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfInfoResult(
	@JsonNotNull
	open var pages : Number,
	@JsonNotNull
	open var w : Number,
	@JsonNotNull
	open var h : Number,
) : UTSObject()
