/*
 * Robolectric tests that drive the sign-in screen through Facebook, Instagram and guest sign-in,
 * and through failures, then check which screen opens and what lands in the app preferences. Each
 * test picks a Facebook account by setting the "facebook.account" system property before the
 * sign-in runs, and tearDown clears it again. Asynchronous results are polled with waitUntil:
 * through the opened helper for started screens, and through snackbarText for error messages. The
 * server-failure test swaps the "tagglife.server" property for a MockWebServer and restores it in
 * a finally block.
 */
package com.app.tagglifedatingapp.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.facebookSignIn
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.instagramlogin.view.InstagramLoginActivity
import com.app.tagglifedatingapp.ui.login.postlogin.PostLoginActivity
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.ui.settings.SettingsActivity
import com.app.tagglifedatingapp.waitUntil
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * A getter rather than a stored value, so each read goes back to the current application
     * instance instead of one captured when the test class was built.
     */
    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun setUp() = resetServer()

    @After
    fun tearDown() {
        // Tests leave this property set, so it is cleared here to keep one test's account from
        // leaking into the next.
        System.clearProperty("facebook.account")
    }

    /**
     * setup() takes the activity through its lifecycle up to resumed, so its views and click
     * listeners are ready when the test touches them.
     */
    private fun openLogin() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The intent with which [activity] opens [screen] (the screens it opened before are passed over). */
    private fun opened(activity: Activity, screen: Class<*>): Intent? {
        var intent: Intent? = null
        waitUntil {
            // generateSequence keeps pulling started intents until nextStartedActivity returns
            // null, and firstOrNull stops at the first match. Intents read before that match are
            // consumed: if the screen started [Settings, Main] and Main is wanted, both are taken
            // off the queue.
            intent = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            // A false result makes waitUntil poll again, so intents started later by asynchronous
            // work are still caught.
            intent != null
        }
        // Stays null if waitUntil gave up before the screen was started.
        return intent
    }

    /**
     * Looks up the Material snackbar's text view in the window's view tree, so the result is null
     * while no snackbar is showing.
     */
    private fun snackbarText(activity: Activity): String? = activity.window.decorView
            .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun signInWithFacebook(account: String): LoginActivity {
        // The property has to be in place before the sign-in runs, because the account is chosen
        // when facebookSignIn is called.
        System.setProperty("facebook.account", account)
        return openLogin().also { facebookSignIn(it) }
    }

    @Test
    fun facebookSignInOfAKnownAccountLandsOnMain() {
        System.setProperty("facebook.account", """{"id":"1000000000000001","name":"Tess Tester","email":"tess@example.com"}""")
        val login = openLogin()
        // Profile completion, opened and left with Back, has a sign-in presenter of its own.
        Robolectric.buildActivity(PostLoginActivity::class.java).setup()
        facebookSignIn(login)

        assertNotNull(opened(login, MainActivity::class.java))
        assertTrue(login.isFinishing)
        // A known account gets its stored profile: user id, login type and date of birth all come
        // back from the sign-in.
        assertEquals("1", preference.userId)
        assertEquals(1, preference.loginType)
        assertEquals("06/15/1994", preference.dateOfBirth)
    }

    @Test
    fun facebookSignInOfAnUnknownAccountGoesToProfileCompletion() {
        val login = signInWithFacebook("""{"id":"1000000000000099","name":"Nova Newman","email":"nova@example.com"}""")

        val next = opened(login, PostLoginActivity::class.java)!!
        assertEquals("1000000000000099", next.getStringExtra("facebook_id"))
        assertEquals("Nova Newman", next.getStringExtra("user_name"))
        assertEquals("nova@example.com", next.getStringExtra("email_id"))
        // The picture URL is built from the Facebook id, and the request below follows it through
        // the app's OkHttp client.
        assertEquals("http://graph.facebook.com/1000000000000099/picture?type=large", next.getStringExtra("profile_pic"))
        // Glide fetches pictures through the app's client, so this one comes from the server setting too.
        val picture = RetrofitClient.okHttpClient.newCall(Request.Builder().url(next.getStringExtra("profile_pic")!!).build()).execute()
        assertEquals("image/png", picture.header("Content-Type"))
        // The login type stays 0 because the account only counts as signed in once profile
        // completion is submitted.
        assertEquals(0, preference.loginType)
    }

    @Test
    fun instagramSignInReadsTheAccountAndGoesToProfileCompletion() {
        val login = openLogin()
        login.findViewById<View>(R.id.btnInstagramLogin).performClick()
        // The button starts the Instagram screen for a result, so the request code and intent are
        // read here and later handed back through receiveResult.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(1122, request.requestCode)

        // The child activity is built from the same intent the sign-in screen started, so it sees
        // exactly the extras it would receive on a device.
        val instagram = Robolectric.buildActivity(InstagramLoginActivity::class.java, request.intent).setup().get()
        val webView = instagram.findViewById<WebView>(R.id.webview)
        val authorizeUrl = shadowOf(webView).lastLoadedUrl
        assertTrue(authorizeUrl, authorizeUrl.startsWith(System.getProperty("tagglife.server").trimEnd('/') + "/oauth/authorize/"))
        // Under Robolectric the web view loads nothing: fetch the sign-in page and hand its redirect
        // to the activity's client, as the web view would.
        val page = URL(authorizeUrl).readText()
        // Takes the first href on the page and turns numeric HTML entities back into characters,
        // for example "&#38;" into "&", so the query string matches what a browser would follow.
        val redirect = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
                .replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
        // A token that users/self refuses: "Logging in..." goes away and the sign-in page stays.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, redirect.substringBefore("#") + "#access_token=refused"))
        // The most recent dialog is the loader that this redirect opened. It is kept so the test
        // can later check that the loader closed.
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(waitUntil { !loader.isShowing })
        assertFalse(instagram.isFinishing)
        // The unchanged redirect carries the token the server accepts, so this time the activity
        // should finish with a result.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, redirect))

        assertTrue(waitUntil { instagram.isFinishing })
        assertFalse(loader.isShowing)
        assertEquals(1122, shadowOf(instagram).resultCode)
        val details = shadowOf(instagram).resultIntent
        // The result carries the users/self response as a JSON string in the "details" extra, with
        // the account under "data".
        assertEquals("ig_tester", JSONObject(details.getStringExtra("details")!!).getJSONObject("data").getString("username"))

        // Hands the Instagram result back to the sign-in screen, which then opens profile
        // completion.
        shadowOf(login).receiveResult(request.intent, 1122, details)
        val next = opened(login, PostLoginActivity::class.java)!!
        assertEquals("17841400000000101", next.getStringExtra("instagram_id"))
        assertEquals("ig_tester", next.getStringExtra("user_name"))
        // An Instagram sign-in passes an empty facebook_id rather than leaving the extra out.
        assertEquals("", next.getStringExtra("facebook_id"))
    }

    @Test
    fun guestsGoStraightToMainAndLaterGetTheGuestDialog() {
        val login = openLogin()
        login.findViewById<View>(R.id.btnGuestLogin).performClick()

        // Guest sign-in starts Main straight from the click, so the intent is read at once without
        // polling.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
        assertEquals("0", preference.userId)
        assertEquals(3, preference.loginType)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnEditProfile).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(settings.getString(R.string.guest_login_message), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted to the main looper by the dialog button before the started screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity?.component?.className)
    }

    @Test
    fun aFacebookProfileThatCannotBeReadEndsTheSignInWithAMessage() {
        val login = signInWithFacebook("""{"id":"1000000000000001","name":"Tess Tester"}""")
        // The loader is captured right after the sign-in starts, before the profile request fails.
        val loader = ShadowDialog.getLatestDialog()
        // Another account by the time the profile request runs: the Graph API refuses the token.
        System.setProperty("facebook.account", """{"id":"1000000000000002"}""")
        assertTrue(waitUntil { snackbarText(login) == login.getString(R.string.something_wrong) })
        // The failure path must close the loader as well as show the message.
        assertFalse(loader.isShowing)
    }

    @Test
    fun aServerFailureShowsItsMessageInTheSnackbar() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500)) // the advert
        server.enqueue(MockResponse().setResponseCode(500)) // user_login
        server.start()
        // The current setting is saved so the finally block can point later tests back at their
        // usual server.
        val setting = System.getProperty("tagglife.server")
        // From here on, app requests go to the mock server, which answers with the queued 500s in
        // order.
        System.setProperty("tagglife.server", server.url("/").toString())
        try {
            val login = signInWithFacebook("""{"id":"1000000000000001","name":"Tess Tester"}""")
            assertTrue(waitUntil { snackbarText(login) == "Server Error" })

            server.shutdown() // and now the server can't be reached at all
            facebookSignIn(login)
            assertTrue(waitUntil { snackbarText(login) == login.getString(R.string.no_server_connection) })
            // Neither failure opened a screen, and the login type stays 0.
            assertNull(shadowOf(login).peekNextStartedActivity())
            assertEquals(0, preference.loginType)
        } finally {
            System.setProperty("tagglife.server", setting)
            server.shutdown()
        }
    }
}
