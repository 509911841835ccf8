/*
 * Checks the main screen's welcome popup and its tab bar. HomeScreen.prepare runs before each
 * test, and HomeScreen.start opens the screen. startAndFindWelcome clears the recorded dialogs
 * first, so only a popup shown by that start is found, recognised by its btnGotit view.
 */
package com.app.tagglifedatingapp.ui.home

import android.app.Dialog
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = HomeScreen.prepare()

    /** The welcome popup MainActivity shows on start, if any. */
    private fun startAndFindWelcome(): Dialog? {
        ShadowDialog.reset()
        HomeScreen.start()
        return ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.btnGotit) != null }
    }

    @Test
    fun theWelcomePopupShowsUntilDontShowAgainIsTicked() {
        // Dismissing the popup with Got it alone must not stop it from showing on the next start.
        // Ticking cbDontShowAgain before Got it closes the popup and keeps it away on the
        // following start.
        startAndFindWelcome()!!.findViewById<TextView>(R.id.btnGotit).performClick()
        val welcome = startAndFindWelcome()!!
        welcome.findViewById<CheckBox>(R.id.cbDontShowAgain).performClick()
        welcome.findViewById<TextView>(R.id.btnGotit).performClick()
        assertFalse(welcome.isShowing)
        assertNull(startAndFindWelcome())
    }

    @Test
    fun fourTabsAndBackReturnsToHomeFirst() {
        val main = HomeScreen.start()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        fun tabText(i: Int) = tabs.getTabAt(i)!!.customView as TextView
        assertEquals(listOf(R.string.home, R.string.chats, R.string.inbox, R.string.profile).map { main.getString(it) },
                (0 until tabs.tabCount).map { tabText(it).text.toString() })

        // Selecting tab 2 moves the pager to page 2 and recolours the tab texts: text_color_1 for
        // the selected tab, text_color for the others.
        tabs.getTabAt(2)!!.select()
        assertEquals(2, pager.currentItem)
        assertEquals(ContextCompat.getColor(main, R.color.text_color_1), tabText(2).currentTextColor)
        assertEquals(ContextCompat.getColor(main, R.color.text_color), tabText(0).currentTextColor)

        // Back from another tab first returns the pager to page 0 without finishing; only a back
        // press on page 0 finishes the activity.
        main.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
