/*
 * Holds one tile's state: an optional view, bitmap and canvas, plus six required numbers.
 */
package uts.sdk.modules.xsInkProbe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The view, bitmap and canvas default to null and may be set later; the six Number fields have no
 * defaults, so every constructor call must supply them.
 */
open class Tile(
    var v: ImageView? = null,
    var b: Bitmap? = null,
    var c: Canvas? = null,
    @field:JsonNotNull var ox: Number,
    @field:JsonNotNull var oy: Number,
    @field:JsonNotNull var dl: Number,
    @field:JsonNotNull var dt: Number,
    @field:JsonNotNull var dr: Number,
    @field:JsonNotNull var db: Number,
) : UTSObject()
