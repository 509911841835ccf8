/*
 * Launches the splash screen with different saved login states and launch intents, lets 3000 of
 * idle time pass and reads which screen it started before finishing. The last two tests build the
 * login screen and check its advertisement image, once against the shared server and once against
 * a MockWebServer that answers with is_display "0".
 */
package com.app.tagglifedatingapp.ui.splash

import android.content.Intent
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun nextScreenAfterSplash(intent: Intent? = null): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // idleFor(3000) must cover the splash delay; the splash has to be finishing, and the
        // started activity's class name is returned, or null when nothing was started.
        idleFor(3000)
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun withoutLoginTheSplashOpensLogin() {
        assertEquals(LoginActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun aSavedFacebookLoginOpensMain() {
        TaggLifeApplication.instance.preference.loginType = 1
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun aSignedInLaunchFromAMeetNotificationOpensMain() {
        TaggLifeApplication.instance.preference.loginType = 1
        // With a saved login, a notification extra in the launch intent still leads to the main
        // screen.
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash(Intent().putExtra("notification_type", "MEET_REQUEST")))
    }

    @Test
    fun theAdvertIsShownWhenTheServerDisplaysIt() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(waitUntil { login.findViewById<View>(R.id.ivAdvertisement).visibility == View.VISIBLE })
    }

    @Test
    fun theAdvertStaysHiddenOtherwise_andRequestsGoWhereTheServerSettingSays() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"status":1,"message":"","details":{"advertisement":[{"is_display":"0"}]}}"""))
        server.start()
        val setting = System.getProperty("tagglife.server")
        // Pointing tagglife.server at the mock server before building the screen sends its request
        // there; the old value is restored in finally, where a null value would make setProperty
        // throw.
        System.setProperty("tagglife.server", server.url("/").toString())
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // takeRequest gives null after 10 seconds without a request, which !! turns into a
            // failure.
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            assertEquals("/TaggLife/WS/api/Webservice.php?Service=listofadvertisment", request.path)
            // With the shorter wait, the image must not become visible within that time.
            assertFalse(waitUntil(1000) { login.findViewById<View>(R.id.ivAdvertisement).visibility == View.VISIBLE })
        } finally {
            System.setProperty("tagglife.server", setting)
            server.shutdown()
        }
    }
}
