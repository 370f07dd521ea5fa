package uts.sdk.modules.xsOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecognizeOptions (
    @JsonNotNull
    open var path: String,
    open var success: ((result: OcrResult) -> Unit)? = null,
    open var fail: ((message: String) -> Unit)? = null
): UTSObject() {
}
