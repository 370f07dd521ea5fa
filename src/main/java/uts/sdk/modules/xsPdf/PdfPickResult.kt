/*
 * Pick result: the path of the copy in the app's own files, and the document's name.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PdfPickResult(
	@JsonNotNull
	open var path : String,
	@JsonNotNull
	open var name : String,
) : UTSObject()
