// Part of the range seekbar stand-in (com.crystal.crystalrangeseekbar, not served): the library's data
// types for the reported values (0 long, 1 double, 2 integer (the default), 3 float, 4 short, 5 byte),
// rounding to steps, and the shared look (bar and thumb sizes, default colours).
package com.crystal.crystalrangeseekbar.widgets

import android.graphics.Color
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal object SeekbarValues {
    const val INTEGER = 2
    val BAR_COLOR = Color.rgb(198, 198, 198)
    val HIGHLIGHT_COLOR = Color.rgb(12, 108, 225)
    const val BAR_HEIGHT_DP = 4f
    const val THUMB_RADIUS_DP = 12f

    fun format(value: Float, dataType: Int): Number = when (dataType) {
        0 -> value.roundToLong()
        1 -> value.toDouble()
        3 -> value
        4 -> value.roundToInt().toShort()
        5 -> value.roundToInt().toByte()
        else -> value.roundToInt()
    }

    /** The value clamped to min..max, and put on the nearest step from min when steps is set. */
    fun fit(value: Float, min: Float, max: Float, steps: Float): Float {
        val stepped = if (steps > 0f) min + ((value - min) / steps).roundToInt() * steps else value
        return stepped.coerceIn(min, maxOf(min, max))
    }
}
