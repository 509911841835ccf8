/*
 * Robolectric test of the notification settings screen: its switches must persist and must gate
 * what the messaging service posts. tagRequestPushes clears every notification, feeds one
 * SEND_REQUEST data message to a freshly created MyFirebaseMessagingService, and counts what was
 * posted. That gives 1 while tag requests are allowed and 0 once they are switched off. Reopening
 * the screen checks that the icons reflect the stored choices.
 */
package com.app.tagglifedatingapp.ui.settings

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.fcm.MyFirebaseMessagingService
import com.app.tagglifedatingapp.signIn
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSettingActivityTest {

    /**
     * Reads the resource id the switch's drawable was created from, so on and off can be told
     * apart by icon.
     */
    private fun icon(screen: NotificationSettingActivity, id: Int) =
            shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    /** A tag request push as the server sends it, handed to the app's messaging service. */
    private fun tagRequestPushes(): Int {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clearing first makes the count below reflect only this one push.
        notifications.cancelAll()
        // A new service instance is created for each call, so the count follows the stored setting
        // rather than any state kept in the service.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("tagglife@gcm.googleapis.com").addData("data",
                        """{"notification_type":"SEND_REQUEST","user_info":{"user_id":3,"first_name":"Bob","last_name":"Stone"}}""").build())
        return shadowOf(notifications).allNotifications.size
    }

    @Test
    fun theSwitchesAreStoredAndTheMessagingServiceHonoursThem() {
        signIn()
        var screen = Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()
        // Right after sign-in, tag-request notifications are on and a push produces one
        // notification.
        assertEquals(R.drawable.ic_switch_on, icon(screen, R.id.ivFriendRequest))
        assertEquals(1, tagRequestPushes())

        // Tapping the friend-request row and the messages button turns both switches off.
        screen.findViewById<View>(R.id.llFriendRequest).performClick()
        screen.findViewById<View>(R.id.btnMessages).performClick()
        assertEquals(R.drawable.ic_switch_off, icon(screen, R.id.ivFriendRequest))
        assertEquals(R.drawable.ic_switch_off, icon(screen, R.id.ivMessages))
        assertEquals(0, tagRequestPushes())

        // Reopened, the screen shows what was stored.
        screen = Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()
        assertEquals(R.drawable.ic_switch_off, icon(screen, R.id.ivFriendRequest))
        assertEquals(R.drawable.ic_switch_off, icon(screen, R.id.ivMessages))
        // Tapping the friend-request button turns it back on, and pushes are posted again.
        screen.findViewById<View>(R.id.btnFriendRequest).performClick()
        assertEquals(R.drawable.ic_switch_on, icon(screen, R.id.ivFriendRequest))
        assertEquals(1, tagRequestPushes())
    }
}
