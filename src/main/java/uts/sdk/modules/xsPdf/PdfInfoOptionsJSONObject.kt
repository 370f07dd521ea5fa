/*
 * Holds the JSON form of the info options; infoByJs copies path and forwards both callbacks.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("invisible_reference","invisible_member")
open class PdfInfoOptionsJSONObject(): UTSJSONObject() {
	open lateinit var path: String
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
}
