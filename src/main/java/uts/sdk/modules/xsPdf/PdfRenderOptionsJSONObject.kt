/*
 * Untyped form of the render options; lateinit fields throw if read before assignment, and
 * callbacks default to null.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PdfRenderOptionsJSONObject : UTSJSONObject() {
	open lateinit var path : String
	open lateinit var page : Number
	open lateinit var width : Number
	open lateinit var out : String
	open var success : UTSCallback? = null
	open var fail : UTSCallback? = null
}
