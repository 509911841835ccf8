// Stand-in for the range seekbar library's com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
// (not served): a plain View with one thumb between min and max (0..100 unless set), moving in `steps`.
// The setters only store; apply() moves the thumb to the start value and reports it. Dragging the thumb
// reports the new value; so does setting the listener, as the library does.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener

class CrystalSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekbarView(context, attrs) {
    private var minStartValue = 0f
    private var steps = 0f
    private var dataType = SeekbarValues.INTEGER
    private var selected = 0f
    private var listener: OnSeekbarChangeListener? = null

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
            selected = SeekbarValues.fit(valueAt(event.x), minValue, maxValue, steps)
            changed()
        }
        return true
    }
}
