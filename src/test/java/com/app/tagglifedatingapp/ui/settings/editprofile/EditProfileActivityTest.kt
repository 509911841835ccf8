/*
 * Drives the edit-profile screen under Robolectric along the path a user takes to reach it. Setup
 * resets the server, signs in, writes the saved profile into preferences, opens Settings, clicks
 * Edit profile and builds EditProfileActivity from the intent Settings started. The child screens
 * it opens for a result (date pad, friend category, image picker) are either built from that
 * intent and their recorded result fed back with receiveResult, or answered directly with a
 * crafted intent. Assertions then read the saved preferences, the photo the server stored and the
 * result codes passed back up to Settings.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.settings.SettingsActivity
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryActivity
import com.app.tagglifedatingapp.waitUntil
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {

    /**
     * A getter, not a stored value, so each read goes through TaggLifeApplication.instance at that
     * moment instead of keeping an object captured when the test class was built.
     */
    private val preference get() = TaggLifeApplication.instance.preference
    private lateinit var settings: SettingsActivity
    /**
     * Kept so the back test can build a second edit screen from the same intent, and so the final
     * result can be routed back to Settings as the answer to that exact request.
     */
    private lateinit var editIntent: Intent
    private lateinit var edit: EditProfileActivity

    /** Tess as the sign-in saved her, then Settings > Edit profile. */
    @Before
    fun openEditProfile() {
        resetServer()
        signIn()
        // These writes come after signIn, so whatever sign-in left, these are the values Settings
        // and the edit screen find when they are set up below.
        preference.setFirstName("Tess")
        preference.setLastName("Tester")
        preference.setEmailId("tess@example.com")
        preference.gender = "FEMALE"
        preference.dateOfBirth = "06/15/1994"
        preference.isRomantic = 1
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnEditProfile).performClick()
        // Settings must start the edit screen for a result with request code 130; the first test
        // later expects that same number back as the edit screen's result code, passed on by
        // Settings.
        val started = shadowOf(settings).nextStartedActivityForResult
        assertEquals(130, started.requestCode)
        editIntent = started.intent
        edit = Robolectric.buildActivity(EditProfileActivity::class.java, editIntent).setup().get()
    }

    /**
     * Always looks up in the current edit field, so after a test rebuilds edit it reads the new
     * screen; T is picked by the caller, and a wrong T fails with a cast error at the call site.
     */
    private fun <T : View> view(id: Int): T = edit.findViewById(id)

    /** Starts the screen [edit] opened for a result, as the app would, and returns it. */
    private fun <T : Activity> opened(type: Class<T>): Pair<Intent, T> {
        // Pops the most recent started-for-result entry off the shadow's queue, so each call
        // consumes one, and fails unless that entry targets exactly type.
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        return started.intent to Robolectric.buildActivity(type, started.intent).setup().get()
    }

    /**
     * Dispatches a raw down/up touch pair at 0,0 instead of performClick, so a key that listens
     * for touch events gets the gesture a finger would give it.
     */
    private fun press(activity: Activity, id: Int) {
        val key = activity.findViewById<View>(id)
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun anEditedProfileIsSentWithItsNewPhotoSavedAndPassedBack() {
        // Starting state mirrors the seeded preferences: first and last name joined by one space,
        // and the female and romantic radio buttons checked for gender FEMALE and isRomantic 1.
        assertEquals("Tess Tester", view<EditText>(R.id.tietName).text.toString())
        assertTrue(view<RadioButton>(R.id.rbtnFemale).isChecked && view<RadioButton>(R.id.rbtnRomentic).isChecked)

        // The later check expects the first-name preference to hold this whole two-word text, not
        // only its first word.
        view<EditText>(R.id.tietName).setText("Tessa Tester")

        // Date of birth: day 20 and year 1995 typed on the pad, month kept.
        view<View>(R.id.tietBirthDate).performClick()
        val (dobIntent, dob) = opened(SelectDateOfBirth::class.java)
        // Two digit keys form the day while the pad is on its day field; the month taken from the
        // saved date is left alone.
        for (key in listOf(R.id.tvText2, R.id.tvText0)) press(dob, key)
        // Switches the pad to its year field, so the next four keys make up the year.
        dob.findViewById<View>(R.id.tvYear).performClick()
        for (key in listOf(R.id.tvText1, R.id.tvText9, R.id.tvText9, R.id.tvText5)) press(dob, key)
        dob.findViewById<View>(R.id.btnOK).performClick()
        // Hands the pad's recorded result code and intent back to edit as the answer to dobIntent,
        // as the framework would once the pad finishes.
        shadowOf(edit).receiveResult(dobIntent, shadowOf(dob).resultCode, shadowOf(dob).resultIntent)
        // The field keeps the saved month, takes the typed day and year, and uses the same
        // month/day/year order as the seeded preference.
        assertEquals("06/20/1995", view<EditText>(R.id.tietBirthDate).text.toString())

        view<View>(R.id.rbtnMale).performClick()

        // Friends, in the category the category screen answers.
        view<View>(R.id.rbtnFriends).performClick()
        val categories = shadowOf(edit).nextStartedActivityForResult
        assertEquals(FriendsCategoryActivity::class.java.name, categories.intent.component!!.className)
        // The category screen is never built; its answer is faked with result code 141 and the two
        // extras whose values the preference checks below expect.
        shadowOf(edit).receiveResult(categories.intent, 141, Intent().putExtra("id", "2").putExtra("friend_category_name", "Parents"))

        // A new photo from the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        view<View>(R.id.ivEdit).performClick()
        val picker = shadowOf(edit).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, picker.intent.component!!.className)
        // A real 200x100 PNG in the app's cache directory, so the upload carries actual image
        // bytes; the Image extra gives its name and path.
        val photo = File(edit.cacheDir, "photo.png")
        ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo)
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("ImagePickerImages", arrayListOf(Image(1, photo.name, photo.path))))

        view<View>(R.id.btnUpdate).performClick()
        // Updating is not immediate, so the test polls until the screen has set result code 130
        // before reading the dialog and the preferences.
        assertTrue(waitUntil { shadowOf(edit).resultCode == 130 })
        assertEquals("Profile updated successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        assertEquals("Tessa Tester", preference.getFirstName())
        assertEquals("MALE", preference.gender)
        assertEquals("06/20/1995", preference.dateOfBirth)
        // Choosing Friends over Romantic stores isRomantic as 0, and the category id and text come
        // from the extras of the faked result.
        assertEquals(0, preference.isRomantic)
        assertEquals("2", preference.friendCategoryId)
        assertEquals("Parents", preference.friendCategoryText)
        // The server keeps the photo it was sent, as a 200x100 JPEG.
        val stored = URL(RetrofitClient.resolve(preference.profilePic)).openStream().use { it.readBytes() }
        assertEquals(0xFF.toByte(), stored[0])
        assertEquals(0xD8.toByte(), stored[1])
        val picture = ImageIO.read(stored.inputStream())
        assertEquals(200, picture.width)
        assertEquals(100, picture.height)

        // OK closes the screen; Settings passes the result on to Profile and closes too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertTrue(edit.isFinishing)
        // Settings is fed edit's own result code and intent as the answer to editIntent, and must
        // finish with the same 130, passing it further up.
        shadowOf(settings).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue(settings.isFinishing)
        assertEquals(130, shadowOf(settings).resultCode)
    }

    @Test
    fun anImpossibleBirthDateIsRefused_andAnInterruptedPermissionRequestIsIgnored() {
        view<View>(R.id.tietBirthDate).performClick()
        val (_, dob) = opened(SelectDateOfBirth::class.java)
        // Day 31 in June.
        for (key in listOf(R.id.tvText3, R.id.tvText1)) press(dob, key)
        dob.findViewById<View>(R.id.btnOK).performClick()
        // With a day the saved month does not have, OK keeps the pad running and raises the
        // invalid-date alert instead of returning a result.
        assertFalse(dob.isFinishing)
        assertEquals(dob.getString(R.string.invalide_date), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // Empty permission and result arrays are what Android delivers when a permission request
        // is interrupted; the screen must take them without closing or throwing.
        edit.onRequestPermissionsResult(120, arrayOf(), IntArray(0))
        assertFalse(edit.isFinishing)
    }

    @Test
    fun backLeavesAnUnchangedProfileAtOnceButAsksBeforeDroppingChanges() {
        // Nothing changed since setup, so back finishes at once and no alert is ever created,
        // which leaves getLatestAlertDialog null.
        edit.onBackPressed()
        assertTrue(edit.isFinishing)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A fresh screen from the same intent starts unchanged again; one radio click is enough to
        // count as an unsaved change.
        edit = Robolectric.buildActivity(EditProfileActivity::class.java, editIntent).setup().get()
        view<View>(R.id.rbtnMale).performClick()
        edit.onBackPressed()
        assertFalse(edit.isFinishing)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(edit.getString(R.string.leave_alert_msg), shadowOf(ask).message.toString())
        // The positive button confirms leaving; the finish is checked only after idleFor(0).
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertTrue(edit.isFinishing)
    }
}
