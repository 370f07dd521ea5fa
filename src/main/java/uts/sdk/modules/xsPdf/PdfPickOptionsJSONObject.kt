/*
 * Untyped form of the pick options: both callbacks are UTSCallback fields defaulting to null.
 */
package uts.sdk.modules.xsPdf

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PdfPickOptionsJSONObject : UTSJSONObject() {
	open var success : UTSCallback? = null
	open var fail : UTSCallback? = null
}
