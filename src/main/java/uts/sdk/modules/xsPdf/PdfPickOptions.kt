/*
 * Optional success and fail callbacks; success gets a PdfPickResult, fail a message.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.UTSObject

open class PdfPickOptions(
	open var success : ((r : PdfPickResult) -> Unit)? = null,
	open var fail : ((msg : String) -> Unit)? = null,
) : UTSObject()
