package com.app.tagglifedatingapp.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.app.tagglifedatingapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InviteFriendsActivityTest {

    @Test
    fun inviteSharesTheStoreLinkWhenAnAppCanTakeIt() {
        val screen = Robolectric.buildActivity(InviteFriendsActivity::class.java).setup().get()
        val messenger = ComponentName("com.example.messenger", "com.example.messenger.Share")
        // Adds an activity with a SEND filter for text/plain, so the shadow package manager has an
        // app that can take the share.
        shadowOf(screen.packageManager).addActivityIfNotPresent(messenger)
        shadowOf(screen.packageManager).addIntentFilterForActivity(messenger,
                IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })

        screen.findViewById<View>(R.id.btnInvite).performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // Only the end of the text is checked: the message must close with the app's store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.app.tagglifedatingapp"))
    }

    @Test
    fun withNothingToShareWithAnAlertSaysSo() {
        val screen = Robolectric.buildActivity(InviteFriendsActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnInvite).performClick()
        // With no app able to take the share, nothing is started.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("No app found to share with.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
