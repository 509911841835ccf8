package com.app.tagglifedatingapp.utility

import android.content.Context

/**
 * Screen size in pixels, filled once by the splash screen before anything reads it (0 until then).
 */
object ScreenDimensions {

    var screenHeight = 0
        private set
    private var width = 0

    fun getScreenDimensions(context: Context) {
        val metrics = context.resources.displayMetrics
        screenHeight = metrics.heightPixels
        width = metrics.widthPixels
    }

    fun getScreenWidth(): Int = width
}
