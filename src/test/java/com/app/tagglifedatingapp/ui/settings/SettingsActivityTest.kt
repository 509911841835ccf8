package com.app.tagglifedatingapp.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurityActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun termsAndPrivacyOpenTheirPagesInTheBrowser() {
        signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(settings.packageManager).addActivityIfNotPresent(browser)
        shadowOf(settings.packageManager).addIntentFilterForActivity(browser,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })

        // Each pair is a button and the exact URL its page must open, compared through dataString.
        for ((button, url) in listOf(R.id.btnTermsCondition to "https://example.com/terms", R.id.btnPrivacyPolicy to "https://example.com/privacy")) {
            settings.findViewById<View>(button).performClick()
            // nextStartedActivity removes the intent from the queue, so the next iteration reads
            // only the intent from its own click.
            val page = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals(url, page.dataString)
        }
    }

    @Test
    fun theOtherButtonsOpenTheirScreens() {
        signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Pairs each button with the activity class its click must start.
        for ((button, screen) in listOf(R.id.btnInviteFriends to InviteFriendsActivity::class.java,
                R.id.btnNotificationSettings to NotificationSettingActivity::class.java,
                R.id.btnLocationSecurity to LocationSecurityActivity::class.java)) {
            settings.findViewById<View>(button).performClick()
            // The started intent's component must name exactly the expected screen class.
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
    }
}
