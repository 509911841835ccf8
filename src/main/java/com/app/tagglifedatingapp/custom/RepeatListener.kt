package com.app.tagglifedatingapp.custom

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Clicks the touched view once when pressed, then again every 100 ms after it has been held for
 * 400 ms, until it is released.
 */
class RepeatListener(private val clickListener: View.OnClickListener) : View.OnTouchListener {

    private val initialInterval = 400L
    private val normalInterval = 100L
    private val handler = Handler(Looper.getMainLooper())
    private var touchedView: View? = null

    private val repeater = object : Runnable {
        override fun run() {
            val view = touchedView ?: return
            if (view.isEnabled) {
                handler.postDelayed(this, normalInterval)
                clickListener.onClick(view)
            } else {
                stop()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(repeater)
                touchedView = view
                view.isPressed = true
                handler.postDelayed(repeater, initialInterval)
                clickListener.onClick(view)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stop()
        }
        return true
    }

    private fun stop() {
        handler.removeCallbacks(repeater)
        touchedView?.isPressed = false
        touchedView = null
    }
}
