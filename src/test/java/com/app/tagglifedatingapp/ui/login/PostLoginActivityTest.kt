/*
 * Robolectric tests of the profile-completion screen that a Facebook sign-in opens for an unknown
 * account. The answer helper runs each child screen the form starts for a result (date picker,
 * friend categories) and feeds its result back, as the system would. press sends raw touch events
 * to the date keypad. The full test submits the form, checks the stored preferences, then signs in
 * again with the same Facebook account to confirm the server now knows it.
 */
package com.app.tagglifedatingapp.ui.login

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.facebookSignIn
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.postlogin.PostLoginActivity
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.ui.settings.editprofile.SelectDateOfBirth
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryActivity
import com.app.tagglifedatingapp.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PostLoginActivityTest {

    /**
     * Re-read on every access, so it always reflects the application's current preference object.
     */
    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun setUp() = resetServer()

    @After
    fun tearDown() {
        // Cleared because the first test sets the account property for its second sign-in.
        System.clearProperty("facebook.account")
    }

    /** Profile completion as the Facebook sign-in opens it for an account the server doesn't know. */
    private fun openPostLogin() = Robolectric.buildActivity(PostLoginActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PostLoginActivity::class.java)
                    .putExtra("email_id", "nova@example.com").putExtra("facebook_id", "1000000000000099")
                    .putExtra("instagram_id", "").putExtra("user_name", "Nova Newman")
                    .putExtra("profile_pic", "http://graph.facebook.com/1000000000000099/picture?type=large"))
            .setup().get()

    /** Runs the screen [post] started for a result through [use] and hands its result back. */
    private fun <T : Activity> answer(post: Activity, screen: Class<T>, use: (T) -> Unit) {
        // Takes the next for-result start from the form and checks it targets the expected screen
        // before building that screen.
        val request = shadowOf(post).nextStartedActivityForResult
        assertEquals(screen.name, request.intent.component?.className)
        val child = Robolectric.buildActivity(screen, request.intent).setup().get()
        use(child)
        // The child must have finished, otherwise its result would never reach the form.
        assertTrue(child.isFinishing)
        // Passes the child's own result code and intent back to the form that started it.
        shadowOf(post).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Whether [activity] opens [screen] (the screens it opened before are passed over). */
    private fun opens(activity: Activity, screen: Class<*>, millis: Long = 10_000) = waitUntil(millis) {
        // Pulls started intents until one matches or the queue is empty. Non-matching intents are
        // consumed, and waitUntil polls for up to millis, which defaults to 10 000.
        generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == screen.name }
    }

    /**
     * For each view id, sends a DOWN and then an UP touch event at (0, 0), so each key is pressed
     * once in the order given.
     */
    private fun Activity.press(vararg keys: Int) = keys.forEach { id ->
        val key = findViewById<View>(id)
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun completingTheProfileSignsInAndTheAccountIsFoundNextTime() {
        val post = openPostLogin()
        assertEquals(post.getString(R.string.login_name, "Nova Newman"), post.findViewById<TextView>(R.id.tvName).text.toString())

        post.findViewById<View>(R.id.tietBirthDate).performClick()
        // The keypad fills the day, then the month, then the year: 1,5 then 0,6 then 1,9,9,5
        // yields the field text "06/15/1995" checked below.
        answer(post, SelectDateOfBirth::class.java) { dob ->
            dob.press(R.id.tvText1, R.id.tvText5)
            dob.findViewById<View>(R.id.tvMonth).performClick()
            dob.press(R.id.tvText0, R.id.tvText6)
            dob.findViewById<View>(R.id.tvYear).performClick()
            dob.press(R.id.tvText1, R.id.tvText9, R.id.tvText9, R.id.tvText5)
            dob.findViewById<View>(R.id.btnOK).performClick()
        }
        assertEquals("06/15/1995", post.findViewById<TextView>(R.id.tietBirthDate).text.toString())

        post.findViewById<View>(R.id.rbtnFemale).performClick()
        post.findViewById<View>(R.id.rbtnFriends).performClick()
        answer(post, FriendsCategoryActivity::class.java) { categories ->
            val list = categories.findViewById<RecyclerView>(R.id.rvList)
            // The category list loads asynchronously, so the test waits for all four rows before
            // reading one.
            assertTrue(waitUntil { list.childCount == 4 })
            assertEquals(View.VISIBLE, categories.findViewById<View>(R.id.tv_save).visibility)
            // The row at adapter position 1 is expected to be "Parents". Tapping it and saving
            // makes the stored category id "2" and text "Parents".
            val parents = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvFriendType)
            assertEquals("Parents", parents.text.toString())
            parents.performClick()
            categories.findViewById<View>(R.id.tv_save).performClick()
        }

        post.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(opens(post, MainActivity::class.java))
        assertTrue(post.isFinishing)
        assertEquals(1, preference.loginType)
        assertEquals("06/15/1995", preference.dateOfBirth)
        assertEquals("FEMALE", preference.gender)
        // Choosing the friends option stores isRomantic as 0.
        assertEquals(0, preference.isRomantic)
        assertEquals("2", preference.friendCategoryId)
        assertEquals("Parents", preference.friendCategoryText)
        val userId = preference.userId

        // Signed out, the same Facebook account now lands straight on Main as the same user.
        preference.clearPreference()
        System.setProperty("facebook.account", """{"id":"1000000000000099","name":"Nova Newman"}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        facebookSignIn(login)
        assertTrue(opens(login, MainActivity::class.java))
        assertEquals(userId, preference.userId)
    }

    @Test
    fun withoutADateOfBirthTheProfileIsRefused() {
        val post = openPostLogin()
        post.findViewById<View>(R.id.btnSubmit).performClick()

        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(post.getString(R.string.validate_date_of_birth), shadowOf(alert).message.toString())
        // A short 1000 ms wait, because the check expects no screen and would otherwise use up the
        // full default wait before returning false.
        assertFalse(opens(post, MainActivity::class.java, 1000))
        // Refusing the form leaves the login type at 0.
        assertEquals(0, preference.loginType)
    }
}
