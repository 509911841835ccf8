/*
 * Drives MyFirebaseMessagingService end to end under Robolectric, starting each test through
 * startAsTess. Server calls and partner sockets make the server queue pushes for user 1, and
 * receivePush hands the latest one to the service. The notifications it posts are read from the
 * shadow NotificationManager. Each notification's tap intent is then followed screen by screen
 * with follow(): through the splash and home screens to the profile or chat the push was about.
 * Further tests cover the token kept by onNewToken and sent at sign-in, one tap target per sender,
 * switched-off message notifications and a guest account.
 */
package com.app.tagglifedatingapp.fcm

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.facebookSignIn
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.ui.chatting.PartnerSocket
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import com.app.tagglifedatingapp.ui.userinfo.UserInformationActivity
import com.app.tagglifedatingapp.ui.userinfo.isShown
import com.app.tagglifedatingapp.ui.userinfo.listUser
import com.app.tagglifedatingapp.ui.userinfo.openProfile
import com.app.tagglifedatingapp.ui.userinfo.pushRecords
import com.app.tagglifedatingapp.ui.userinfo.pushesTo
import com.app.tagglifedatingapp.ui.userinfo.receivePush
import com.app.tagglifedatingapp.ui.userinfo.serverCall
import com.app.tagglifedatingapp.ui.userinfo.shownDialog
import com.app.tagglifedatingapp.ui.userinfo.startAsTess
import com.app.tagglifedatingapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    /**
     * Read through the application instance on every access, so it shows what the service and
     * screens have written.
     */
    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun setUp() = startAsTess()

    /**
     * Every notification posted so far in this test, read from Robolectric's shadow of the system
     * NotificationManager.
     */
    private fun notifications(): List<Notification> = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The intent stored in the notification's content PendingIntent, which the tests start
     * themselves instead of tapping.
     */
    private fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent

    /** Starts the screen [intent] names and returns the app screen it goes on to (the splash waits 3 s). */
    private fun follow(intent: Intent): Intent? {
        // The screen class is loaded from the intent's component name, so the intent must be
        // explicit; an implicit one fails on the `!!`.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        idleFor(3000)
        // Home also asks for the location permission on the way: that is not a screen of the app.
        return generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component != null }
    }

    @Test
    fun theNewTokenIsKept_andTheSignInSendsIt() {
        // The login type is set to 0 before the token arrives; the guest test below uses 3.
        preference.loginType = 0
        // The service is built by Robolectric and receives the token directly, and the token must
        // land in deviceToken.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-token-of-tess")
        assertEquals("fcm-token-of-tess", preference.deviceToken)

        // The sign-in screen reads the account it signs in with from this property, which is
        // cleared in finally so no later test signs in with it.
        System.setProperty("facebook.account", """{"id":"1000000000000001","name":"Tess Tester"}""")
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            facebookSignIn(login)
            // A started activity means the sign-in finished and moved on.
            assertTrue(waitUntil { shadowOf(login).peekNextStartedActivity() != null })
        } finally {
            System.clearProperty("facebook.account")
        }
        // A tag from user 4 makes the server push to user 1, and the push record shows the device
        // token the server holds, which the sign-in must have sent.
        serverCall("taguser", """{"user_id":"4","other_user_id":"1"}""")
        assertEquals("fcm-token-of-tess", pushRecords(1).last().getString("device_token"))
    }

    @Test
    fun aTagRequestIsNotified_andItsTapOpensTheSendersProfile() {
        serverCall("taguser", """{"user_id":"4","other_user_id":"1"}""") // Carol tags Tess
        // Hands the newest push queued for user 1 to the service, as the messaging platform would.
        receivePush(pushesTo(1).last())

        // single() also checks that exactly one notification is posted for one tag request.
        val notification = notifications().single()
        assertEquals("Carol Diaz", notification.title())
        assertEquals("Carol Diaz sent you a tag request", notification.text())

        // The tap goes through the splash to home, and home forwards to the sender's profile.
        val main = follow(notification.tapIntent())!!
        assertEquals(MainActivity::class.java.name, main.component?.className)
        val profileIntent = follow(main)!!
        assertEquals(UserInformationActivity::class.java.name, profileIntent.component?.className)
        val profile = Robolectric.buildActivity(UserInformationActivity::class.java, profileIntent).setup().get()
        // The profile loads its data asynchronously, so the test waits for user 4's name and then
        // for the panel that answers a tag request.
        assertTrue(waitUntil { profile.findViewById<TextView>(R.id.tietName).text.toString() == "Carol Diaz" })
        assertTrue(profile.isShown(R.id.llTagRequestResponse))
    }

    @Test
    fun eachTagNotificationOpensItsOwnSender() {
        serverCall("taguser", """{"user_id":"4","other_user_id":"1"}""")
        receivePush(pushesTo(1).last())
        serverCall("taguser", """{"user_id":"6","other_user_id":"1"}""")
        receivePush(pushesTo(1).last())

        // Two tag pushes give two notifications, and each tap intent carries its own sender (4 and
        // 6); one shared intent would collapse the set to a single id.
        assertEquals(setOf(4, 6), notifications().map { it.tapIntent().getIntExtra("user_id", 0) }.toSet())
    }

    @Test
    fun anAcceptedTagIsNotified_andReloadsTheOpenProfile() {
        // User 1 tags user 4 and opens user 4's profile before user 4 accepts, so the profile is
        // already on screen when the push comes.
        serverCall("taguser", """{"user_id":"1","other_user_id":"4"}""")
        val carol = openProfile(listUser(4))
        serverCall("tagaccept", """{"user_id":"4","other_user_id":"1","request_status":1}""")
        receivePush(pushesTo(1).last())

        val notification = notifications().single()
        assertEquals("Carol Diaz accepted your tag request", notification.text())
        val main = follow(notification.tapIntent())!!
        // Home receives the push type and the sender id as extras from the tapped notification.
        assertEquals("SEND_REQUEST", main.getStringExtra("notification_type"))
        assertEquals(4, main.getIntExtra("user_id", 0))
        // The profile that was already open reloads on the push and now offers to send a message.
        assertTrue(waitUntil { carol.isShown(R.id.btnSendMessage) })
    }

    @Test
    fun aChatMessageIsStoredAndNotified_andItsTapOpensThatConversation() {
        // User 2 sends a text to user 1 over its own socket, and the server queues the matching
        // push.
        PartnerSocket(2).use { it.send("Are you free tonight?") }
        receivePush(pushesTo(1).last())

        // The pushed message is stored, and conversation 1 is created as well.
        val stored = RealmManager().getChatMessages(2, 1)
        assertEquals("Are you free tonight?", stored.last()!!.message)
        assertNotNull(RealmManager().getChatConversion(1))
        // A group summary can be posted next to the message's own notification, so the one whose
        // tap names a chat message is picked.
        val notification = notifications().first { it.tapIntent().getStringExtra("notification_type") == "CHAT_MESSAGE" }
        assertEquals("Alice Walker", notification.title())

        val main = follow(notification.tapIntent())!!
        // Home forwards to the chat screen with the sender id 2 and conversation id 1.
        val chat = follow(main)!!
        assertEquals(ChattingActivity::class.java.name, chat.component?.className)
        assertEquals(2, chat.getIntExtra("user_id", 0))
        assertEquals(1, chat.getIntExtra("conversion_id", 0))
    }

    @Test
    fun eachChatNotificationOpensItsOwnConversation() {
        PartnerSocket(2).use { it.send("Hi from Alice") }
        receivePush(pushesTo(1).last())
        PartnerSocket(3).use { it.send("Hi from Bob") }
        receivePush(pushesTo(1).last())

        // Group summaries are skipped. Each message notification maps its title to the sender id
        // and picture file name from its tap intent.
        val byTitle = notifications().filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }.associate {
            it.title() to (it.tapIntent().getIntExtra("user_id", 0) to it.tapIntent().getStringExtra("profile_pic")!!.substringAfterLast('/'))
        }
        assertEquals(mapOf("Alice Walker" to (2 to "user_2.png"), "Bob Stone" to (3 to "user_3.png")), byTitle)
    }

    @Test
    fun switchedOffMessageNotificationsPostNothing() {
        // With message notifications switched off, the service still gets the push but must post
        // nothing.
        preference.setMessageNotificationStatus(false)
        PartnerSocket(2).use { it.send("Are you free tonight?") }
        receivePush(pushesTo(1).last())
        assertEquals(0, notifications().size)
    }

    @Test
    fun aGuestGetsNoPushes() {
        // Login type 3 is the guest case. User 2's profile is opened, and tag and meet pushes
        // arrive for user 1.
        preference.loginType = 3
        openProfile(listUser(2))
        serverCall("taguser", """{"user_id":"4","other_user_id":"1"}""")
        receivePush(pushesTo(1).last())
        serverCall("meetuser", """{"user_id":"2","meet_user_id":1}""")
        receivePush(pushesTo(1).last())
        // Runs the looper tasks that are due, so any notification or dialog the pushes would raise
        // gets posted before the checks.
        idleFor(0)

        assertEquals(0, notifications().size)
        assertNull(shownDialog(R.id.btnYes))
    }
}
