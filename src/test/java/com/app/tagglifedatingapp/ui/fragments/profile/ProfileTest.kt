/*
 * Checks the Profile tab of the main screen for the signed-in user. Before each test,
 * openProfileTab resets the server, signs in, stores a name, gender and romantic flag in
 * preferences, and opens the main screen on page 3. The first test waits for the server's profile
 * to reach the tab's fields, then checks the screen each button starts. The second feeds the main
 * screen a Settings result and checks that the tab redraws from the changed preferences.
 */
package com.app.tagglifedatingapp.ui.fragments.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.settings.InviteFriendsActivity
import com.app.tagglifedatingapp.ui.settings.SettingsActivity
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurityActivity
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.app.tagglifedatingapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private lateinit var main: MainActivity
    /**
     * This is a getter, so each use goes through TaggLifeApplication.instance.
     */
    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun openProfileTab() {
        resetServer()
        signIn()
        preference.setFirstName("Tess")
        preference.setLastName("Tester")
        preference.gender = "FEMALE"
        preference.isRomantic = 1
        ScreenDimensions.getScreenDimensions(TaggLifeApplication.instance)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToPage(3)
    }

    /**
     * The search is limited to the profile view's subtree, so a view with the same id elsewhere in
     * the main screen cannot match.
     */
    private fun text(id: Int) = main.findViewById<View>(R.id.profileView).findViewById<TextView>(id).text.toString()

    @Test
    fun theTabShowsTheServersProfileAndItsButtonsOpenTheirScreens() {
        // The email appears only once the server has answered, so it is polled; the other fields
        // are read after it.
        assertTrue(waitUntil { text(R.id.tietEmail) == "tess@example.com" })
        assertEquals("Tess Tester", text(R.id.tietName))
        assertEquals("06/15/1994", text(R.id.tietBirthDate))
        assertEquals("Amphitheatre Pkwy, Mountain View, CA", text(R.id.tietLocation))
        assertEquals("FEMALE", text(R.id.tietGender))
        assertEquals("Romantic", text(R.id.tietRomantic))

        val profile = main.findViewById<View>(R.id.profileView)
        // Each click is matched against the next started activity in order, so each click must
        // start exactly one screen for the pairs to line up.
        for ((button, screen) in listOf(R.id.btnInviteFriends to InviteFriendsActivity::class.java,
                R.id.btnTagManagement to TagManagementActivity::class.java,
                R.id.btnLocationSecurity to LocationSecurityActivity::class.java,
                R.id.ivSettings to SettingsActivity::class.java)) {
            profile.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aProfileEditedFromSettingsIsRedrawn() {
        assertTrue(waitUntil { text(R.id.tietEmail) == "tess@example.com" })
        main.findViewById<View>(R.id.profileView).findViewById<View>(R.id.ivSettings).performClick()
        // The preferences are changed before the result arrives, so the redraw on result 130 must
        // read them. The new first name joins the stored last name, and with isRomantic at 0 the
        // field shows friendCategoryText.
        val settings = shadowOf(main).nextStartedActivityForResult
        // What the edit saved, passed back by Settings with result 130.
        preference.setFirstName("Tessa")
        preference.isRomantic = 0
        preference.friendCategoryText = "Parents"
        shadowOf(main).receiveResult(settings.intent, 130, Intent())
        assertEquals("Tessa Tester", text(R.id.tietName))
        assertEquals("Parents", text(R.id.tietRomantic))
    }
}
