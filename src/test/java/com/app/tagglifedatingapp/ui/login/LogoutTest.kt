/*
 * A Robolectric test of logging out from the settings screen. It signs in, stores a device token
 * and a chat message, and confirms the logout dialog. It then checks that the app returns to the
 * sign-in screen, the session and the stored chat are gone, and the device token is still there.
 */
package com.app.tagglifedatingapp.ui.login

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.ui.settings.SettingsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Log-out from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    @Test
    fun loggingOutClearsTheSessionButKeepsTheDeviceToken() {
        val preference = TaggLifeApplication.instance.preference
        val realm = RealmManager()
        // Starts from an empty database, so the null check at the end can only pass because logout
        // removed the message.
        realm.clearDatabase()
        signIn("1", 1)
        // Set after signIn, so the token checked at the end is the one the logout had to keep.
        preference.deviceToken = "device-token-1"
        realm.insertOrUpdateMessageFromJson(JSONObject(
                """{"unique_chat_id":"logout-1","message_id":9,"sender_id":2,"receiver_id":1,"message":"Hi","message_type":"TEXT"}"""))
        // Shows the message really was stored, so its absence afterwards comes from logout and not
        // from a failed insert.
        assertNotNull(realm.getChatMessage("logout-1"))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(settings.getString(R.string.logout_message), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the positive button posted to the main looper before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity?.component?.className)
        assertTrue(settings.isFinishing)
        assertEquals(0, preference.loginType)
        // Logout leaves the device token in place while resetting the login type to 0.
        assertEquals("device-token-1", preference.deviceToken)
        assertNull(realm.getChatMessage("logout-1"))
    }
}
