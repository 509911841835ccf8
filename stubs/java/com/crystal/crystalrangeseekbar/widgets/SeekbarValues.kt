// Part of the range seekbar stand-in (com.crystal.crystalrangeseekbar, not served): the library's data
// types for the reported values (0 long, 1 double, 2 integer (the default), 3 float, 4 short, 5 byte),
// rounding to steps, the shared look (bar and thumb sizes, default colours), and the bar's geometry that
// both seekbars draw and are dragged on (SeekbarView).
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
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

/** A bar from minValue to maxValue, inset by a thumb's radius at each end so that the thumbs stay on it. */
abstract class SeekbarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    protected var minValue = 0f
    protected var maxValue = 100f
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val density = resources.displayMetrics.density

    protected fun thumbRadius() = SeekbarValues.THUMB_RADIUS_DP * density

    private fun barLeft() = paddingLeft + thumbRadius()
    private fun barSpan() = width - paddingRight - thumbRadius() - barLeft()

    protected fun xOf(value: Float): Float =
        if (maxValue > minValue) barLeft() + (value - minValue) / (maxValue - minValue) * barSpan() else barLeft()

    protected fun valueAt(x: Float): Float =
        if (barSpan() > 0f) minValue + (x - barLeft()) / barSpan() * (maxValue - minValue) else minValue

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * thumbRadius()).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }
}
