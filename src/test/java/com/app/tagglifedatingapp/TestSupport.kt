package com.app.tagglifedatingapp

import android.app.Activity
import android.os.Looper
import android.view.View
import com.facebook.FacebookActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper while the server answers in real time, until [done] or [millis] pass. */
fun waitUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

/** Lets the main looper's clock pass [millis] at once (the splash's delay, animations). */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Restores the stand-in server's seed data (stubs/server: POST /__reset). */
fun resetServer() {
    val url = java.net.URL(System.getProperty("tagglife.server").trimEnd('/') + "/__reset")
    (url.openConnection() as java.net.HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.close()
        check(responseCode == 200)
        disconnect()
    }
}

/** Saves a signed-in session as the sign-in does, for the seeded user [userId] (1 = Tess, Facebook). */
fun signIn(userId: String = "1", loginType: Int = 1) {
    val preference = TaggLifeApplication.instance.preference
    preference.userId = userId
    preference.loginType = loginType
}

/** Taps Facebook on the login screen and hands it the stand-in sign-in screen's result, as Android would. */
fun facebookSignIn(login: Activity) {
    login.findViewById<View>(R.id.btnFacebookLogin).performClick()
    val request = shadowOf(login).nextStartedActivity
    val facebook = shadowOf(Robolectric.buildActivity(FacebookActivity::class.java, request).setup().get())
    shadowOf(login).receiveResult(request, facebook.resultCode, facebook.resultIntent)
}
