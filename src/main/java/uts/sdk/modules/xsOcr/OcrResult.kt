/*
 * Recognition output: kept lines plus the decoded bitmap's width and height in pixels.
 */
package uts.sdk.modules.xsOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class OcrResult (
    @JsonNotNull
    open var lines: UTSArray<OcrLine>,
    @JsonNotNull
    open var w: Number,
    @JsonNotNull
    open var h: Number
): UTSObject() {
}
