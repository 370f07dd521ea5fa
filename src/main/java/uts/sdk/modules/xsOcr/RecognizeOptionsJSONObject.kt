/*
 * JSON-shaped options read by recognizeByJs; null callbacks are skipped there.
 */
package uts.sdk.modules.xsOcr

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RecognizeOptionsJSONObject : UTSJSONObject() {
   open lateinit var path: String
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
}
