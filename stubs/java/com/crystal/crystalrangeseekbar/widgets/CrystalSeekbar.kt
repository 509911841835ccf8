// Stand-in for the range seekbar library's com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
// (not served): a plain View with one thumb between min and max (0..100 unless set), moving in `steps`.
// The setters only store; apply() moves the thumb to the start value and reports it. Dragging the thumb
// reports the new value; so does setting the listener, as the library does.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener

class CrystalSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var minValue = 0f
    private var maxValue = 100f
    private var minStartValue = 0f
    private var steps = 0f
    private var dataType = SeekbarValues.INTEGER
    private var selected = 0f
    private var listener: OnSeekbarChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    val selectedMinValue: Number
        get() = SeekbarValues.format(selected, dataType)

    fun setMinValue(minValue: Float) = apply { this.minValue = minValue }
    fun setMinStartValue(minStartValue: Float) = apply { this.minStartValue = minStartValue }
    fun setSteps(steps: Float) = apply { this.steps = steps }

    fun setOnSeekbarChangeListener(listener: OnSeekbarChangeListener?) {
        this.listener = listener
        listener?.valueChanged(selectedMinValue)
    }

    /** Puts the thumb on the start value (within min..max) and reports it. */
    fun apply() {
        selected = SeekbarValues.fit(minStartValue, minValue, maxValue, 0f)
        changed()
    }

    private fun changed() {
        invalidate()
        listener?.valueChanged(selectedMinValue)
    }

    private fun thumbRadius() = SeekbarValues.THUMB_RADIUS_DP * density

    private fun xOf(value: Float): Float {
        val left = paddingLeft + thumbRadius()
        val span = width - paddingRight - thumbRadius() - left
        return if (maxValue > minValue) left + (value - minValue) / (maxValue - minValue) * span else left
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * thumbRadius()).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        paint.strokeWidth = SeekbarValues.BAR_HEIGHT_DP * density
        paint.color = SeekbarValues.BAR_COLOR
        canvas.drawLine(xOf(minValue), cy, xOf(maxValue), cy, paint)
        paint.color = SeekbarValues.HIGHLIGHT_COLOR
        canvas.drawLine(xOf(minValue), cy, xOf(selected), cy, paint)
        canvas.drawCircle(xOf(selected), cy, thumbRadius(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            parent?.requestDisallowInterceptTouchEvent(true)
            val left = paddingLeft + thumbRadius()
            val span = width - paddingRight - thumbRadius() - left
            val value = if (span > 0f) minValue + (event.x - left) / span * (maxValue - minValue) else minValue
            selected = SeekbarValues.fit(value, minValue, maxValue, steps)
            changed()
        }
        return true
    }
}
