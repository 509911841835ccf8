// Stand-in for the range seekbar library's com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
// (not served): a plain View with two thumbs between min and max, kept at least `gap` apart. The setters
// only store; apply() moves the thumbs to the start values and reports them. Dragging a thumb reports
// the new values; so does setting the listener, as the library does.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import kotlin.math.abs

class CrystalRangeSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekbarView(context, attrs) {
    private var minStartValue = 0f
    private var maxStartValue = 100f
    private var gap = 0f
    private var steps = 0f
    private var dataType = SeekbarValues.INTEGER
    private var selectedMin = 0f
    private var selectedMax = 100f
    private var cornerRadius = 0f
    private var barColor = SeekbarValues.BAR_COLOR
    private var highlightColorMode = 0
    private var gradientStart = SeekbarValues.HIGHLIGHT_COLOR
    private var gradientEnd = SeekbarValues.HIGHLIGHT_COLOR
    private var leftThumb: Drawable? = null
    private var leftThumbHighlight: Drawable? = null
    private var rightThumb: Drawable? = null
    private var rightThumbHighlight: Drawable? = null
    private var pressedThumb = 0 // 0 none, 1 left, 2 right
    private var listener: OnRangeSeekbarChangeListener? = null

    val selectedMinValue: Number
        get() = SeekbarValues.format(selectedMin, dataType)

    val selectedMaxValue: Number
        get() = SeekbarValues.format(selectedMax, dataType)

    fun setCornerRadius(cornerRadius: Float) = apply { this.cornerRadius = cornerRadius }
    fun setBarColor(barColor: Int) = apply { this.barColor = barColor }
    fun setBarHighlightColorMode(mode: Int) = apply { highlightColorMode = mode }
    fun setBarHighlightGradientStart(color: Int) = apply { gradientStart = color }
    fun setBarHighlightGradientEnd(color: Int) = apply { gradientEnd = color }
    fun setMinValue(minValue: Float) = apply { this.minValue = minValue }
    fun setMaxValue(maxValue: Float) = apply { this.maxValue = maxValue }
    fun setMinStartValue(minStartValue: Float) = apply { this.minStartValue = minStartValue }
    fun setMaxStartValue(maxStartValue: Float) = apply { this.maxStartValue = maxStartValue }
    fun setGap(gap: Float) = apply { this.gap = gap }
    fun setSteps(steps: Float) = apply { this.steps = steps }
    fun setDataType(dataType: Int) = apply { this.dataType = dataType }
    fun setLeftThumbDrawable(resId: Int) = apply { leftThumb = context.getDrawable(resId) }
    fun setLeftThumbHighlightDrawable(resId: Int) = apply { leftThumbHighlight = context.getDrawable(resId) }
    fun setRightThumbDrawable(resId: Int) = apply { rightThumb = context.getDrawable(resId) }
    fun setRightThumbHighlightDrawable(resId: Int) = apply { rightThumbHighlight = context.getDrawable(resId) }

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener?) {
        this.listener = listener
        listener?.valueChanged(selectedMinValue, selectedMaxValue)
    }

    /** Puts the thumbs on the start values (within min..max and gap apart) and reports them. */
    fun apply() {
        gap = gap.coerceIn(0f, maxOf(0f, maxValue - minValue))
        selectedMax = SeekbarValues.fit(maxStartValue, minValue + gap, maxValue, 0f)
        selectedMin = SeekbarValues.fit(minStartValue, minValue, selectedMax - gap, 0f)
        changed()
    }

    private fun changed() {
        invalidate()
        listener?.valueChanged(selectedMinValue, selectedMaxValue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val half = SeekbarValues.BAR_HEIGHT_DP * density / 2
        paint.shader = null
        paint.color = barColor
        canvas.drawRoundRect(RectF(xOf(minValue), cy - half, xOf(maxValue), cy + half), cornerRadius, cornerRadius, paint)
        val from = xOf(selectedMin)
        val to = xOf(selectedMax)
        paint.color = gradientStart
        if (highlightColorMode == 1) paint.shader = LinearGradient(from, 0f, to, 0f, gradientStart, gradientEnd, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(from, cy - half, to, cy + half), cornerRadius, cornerRadius, paint)
        paint.shader = null
        drawThumb(canvas, from, cy, if (pressedThumb == 1) leftThumbHighlight ?: leftThumb else leftThumb)
        drawThumb(canvas, to, cy, if (pressedThumb == 2) rightThumbHighlight ?: rightThumb else rightThumb)
    }

    private fun drawThumb(canvas: Canvas, x: Float, y: Float, drawable: Drawable?) {
        val r = thumbRadius()
        if (drawable == null) {
            paint.color = gradientEnd
            canvas.drawCircle(x, y, r, paint)
        } else {
            drawable.setBounds((x - r).toInt(), (y - r).toInt(), (x + r).toInt(), (y + r).toInt())
            drawable.draw(canvas)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressedThumb = if (abs(event.x - xOf(selectedMin)) <= abs(event.x - xOf(selectedMax))) 1 else 2
                parent?.requestDisallowInterceptTouchEvent(true)
                moveThumb(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveThumb(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pressedThumb = 0
                invalidate()
            }
        }
        return true
    }

    private fun moveThumb(x: Float) {
        if (pressedThumb == 1) {
            selectedMin = SeekbarValues.fit(valueAt(x), minValue, selectedMax - gap, steps)
        } else {
            selectedMax = SeekbarValues.fit(valueAt(x), selectedMin + gap, maxValue, steps)
        }
        changed()
    }
}
