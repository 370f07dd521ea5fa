/*
 * One recognized line: its text, box corners (x0,y0) top-left and (x1,y1) bottom-right in bitmap
 * pixels, and a score.
 */
package uts.sdk.modules.xsOcr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OcrLine (
    @JsonNotNull
    open var text: String,
    @JsonNotNull
    open var x0: Number,
    @JsonNotNull
    open var y0: Number,
    @JsonNotNull
    open var x1: Number,
    @JsonNotNull
    open var y1: Number,
    @JsonNotNull
    open var score: Number
): UTSObject() {
}
