package com.app.tagglifedatingapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test (README, `bash start.sh`): boots the app under Robolectric, launches
 * SplashActivity as the launcher would, lets the main looper run, follows the app to each screen it
 * opens, writes a PNG of each under target/screens/ and prints each screen's name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val shown = mutableListOf<String>()
        while (shown.size < 10) {
            shown += activity.javaClass.simpleName
            println("screen: ${activity.javaClass.simpleName}")
            runFor(Duration.ofSeconds(5))
            screenshot(activity, shown.size)
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("screens shown: $shown")
    }

    /** Runs the main looper's clock forward while the network answers in real time. */
    private fun runFor(duration: Duration) {
        val step = Duration.ofMillis(250)
        var elapsed = Duration.ZERO
        while (elapsed < duration) {
            Thread.sleep(step.toMillis())
            shadowOf(Looper.getMainLooper()).idleFor(step)
            elapsed += step
        }
    }

    private fun screenshot(activity: Activity, index: Int) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        root.measure(
            View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$index-${activity.javaClass.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
