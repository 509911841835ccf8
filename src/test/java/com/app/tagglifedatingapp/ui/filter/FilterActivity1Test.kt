/*
 * Drives the filter screen under Robolectric against the test server, each test starting from
 * HomeScreen.prepare so that the server data, the sign-in and the Home presenter are fresh. The
 * tests check four things. Apply writes the chosen filter into the preferences and reloads the
 * nearby users on Home's map. Reset only changes the on-screen controls until Apply is tapped.
 * Tapping a selected looking-for row deselects it. A guest session is stopped by the sign-in alert
 * before anything is saved.
 */
package com.app.tagglifedatingapp.ui.filter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.map
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.visibleMarkerIds
import com.app.tagglifedatingapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterActivity1Test {

    /**
     * A getter rather than a stored value, so each access reads the preferences of the application
     * instance that is live at that moment.
     */
    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun setUp() = HomeScreen.prepare()

    private fun FilterActivity1.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun applyingAFilterSavesItAndReloadsTheNearbyUsers() {
        val main = HomeScreen.openHome()
        main.findViewById<View>(R.id.fabFilter).performClick()
        // Robolectric records the intent the FAB started instead of launching it, and the filter
        // activity is built from that intent so it receives the extras Home sent.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(FilterActivity1::class.java.name, opened.component!!.className)
        val filter = Robolectric.buildActivity(FilterActivity1::class.java, opened).setup().get()
        filter.findViewById<View>(R.id.llMale).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        // Apply both closes the screen and has already stored gender as MALE by the time the click
        // returns.
        assertTrue(filter.isFinishing)
        assertEquals("MALE", preference.getFilterGender())

        // Bob and Dan (hidden at his home base) are the men nearby.
        val map = map(main)
        // The reload is asynchronous, so the test polls until the markers are tagged 1 (the own
        // marker), 3 and 5. Marker 5 exists but is hidden, so the visible set is only 1 and 3.
        assertTrue(waitUntil { map.markers.map { it.tag }.toSet() == setOf(1, 3, 5) })
        assertEquals(setOf(1, 3), visibleMarkerIds(map))
    }

    @Test
    fun resetPutsTheControlsBackButSavesNothing() {
        // These values are stored before the activity is built, because setup reads them to set
        // the controls: male, minimum age 30 and 20 miles.
        preference.setFilterGender("MALE")
        preference.setFilterMinAge("30")
        preference.setFilterDistance("20")
        preference.isRomantic = 1
        preference.filterIsRomantic = 1
        val filter = Robolectric.buildActivity(FilterActivity1::class.java).setup().get()
        assertTrue(filter.findViewById<View>(R.id.llMale).isSelected)
        assertEquals("30 - 50", filter.text(R.id.tvAgeRange))
        assertEquals("20 miles", filter.text(R.id.tvDistance))

        // Reset moves the controls to both genders, 18 - 50 and 5 miles, but it writes nothing:
        // the stored gender is still MALE and the screen stays open.
        filter.findViewById<View>(R.id.tvReset).performClick()
        assertTrue(filter.findViewById<View>(R.id.llBoth).isSelected)
        assertFalse(filter.findViewById<View>(R.id.llMale).isSelected)
        assertEquals("18 - 50", filter.text(R.id.tvAgeRange))
        assertEquals("5 miles", filter.text(R.id.tvDistance))
        assertEquals("MALE", preference.getFilterGender())
        assertFalse(filter.isFinishing)

        // Romantic, the profile's choice, was shown all along, and Apply now sends it.
        filter.findViewById<View>(R.id.btnApply).performClick()
        // Apply now stores the reset state: the stored gender is replaced by the empty value,
        // while filterIsRomantic keeps 1.
        assertEquals(1, preference.filterIsRomantic)
        assertEquals("", preference.getFilterGender())
    }

    @Test
    fun tappingTheChosenLookingForAgainClearsItsRow() {
        preference.filterIsRomantic = 1
        val filter = Robolectric.buildActivity(FilterActivity1::class.java).setup().get()
        assertTrue(filter.findViewById<View>(R.id.llRomantic).isSelected)
        filter.findViewById<View>(R.id.llRomantic).performClick()
        assertFalse(filter.findViewById<View>(R.id.llRomantic).isSelected)
        // A deselected row also returns its label to colorPrimary.
        assertEquals(ContextCompat.getColor(filter, R.color.colorPrimary), filter.findViewById<TextView>(R.id.tvRomantic).currentTextColor)
    }

    @Test
    fun guestsCannotApplyAFilter() {
        // User id "0" with login type 3 is the guest session, so prepare skips setting the profile
        // picture.
        HomeScreen.prepare("0", 3)
        val filter = Robolectric.buildActivity(FilterActivity1::class.java).setup().get()
        filter.findViewById<View>(R.id.llMale).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        // The guest alert replaces the save: the screen stays open and the stored gender stays
        // empty.
        assertEquals(filter.getString(R.string.guest_login_message), HomeScreen.alertMessage())
        assertFalse(filter.isFinishing)
        assertEquals("", preference.getFilterGender())
    }
}
