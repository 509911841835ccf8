/*
 * Checks the Inbox notifications screen: how each row reads by notification type, and what
 * accepting or declining a tag request does to the row, to the app-wide accepted broadcast and to
 * the server's tag state. Every test registers the broadcast recorder before opening the screen,
 * so no broadcast is missed. The third test swaps in a MockWebServer that lists one pending
 * request, answers accepts with HTTP 500 and refuses everything else with status 0.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox

import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.view.NotificationsActivity
import com.app.tagglifedatingapp.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    private fun string(id: Int) = TaggLifeApplication.instance.getString(id)

    /**
     * Fails at once if the list never gets a row. The cast throws if the Inbox button started
     * another screen.
     */
    private fun openNotifications(): RecyclerView {
        val screen = openFromInbox(R.id.btnNotification) as NotificationsActivity
        val list = screen.findViewById<RecyclerView>(R.id.rvList)
        assertTrue(waitUntil { rows(list).isNotEmpty() })
        return list
    }

    @Before
    fun setUp() = freshSession()

    @Test
    fun theInboxListsNotificationsByType_andAcceptingATagRequestRedrawsTheRow() {
        // A message notification offers no Accept, while a tag request offers both Accept and
        // Decline. Accepting rewrites the row's message to request_accepted and sends exactly one
        // broadcast, carrying user id 3, after which the server reports the pair as tagged.
        val accepted = acceptedBroadcasts()
        val list = openNotifications()

        val alice = row(list, "Alice Walker")!!
        assertEquals(string(R.string.sent_you_message), alice.text(R.id.tvMessage))
        assertFalse(alice.shown(R.id.tvAccept))
        val bob = row(list, "Bob Stone")!!
        assertEquals(string(R.string.sent_you_request), bob.text(R.id.tvMessage))
        assertTrue(bob.shown(R.id.tvAccept) && bob.shown(R.id.tvDecline))

        bob.findViewById<android.view.View>(R.id.tvAccept).performClick()
        assertTrue(waitUntil { row(list, "Bob Stone")!!.text(R.id.tvMessage) == string(R.string.request_accepted) })
        assertFalse(row(list, "Bob Stone")!!.shown(R.id.tvAccept))
        assertEquals(listOf(3), accepted)
        assertTrue(post("getuserprofile", """{"user_id":3,"self_user_id":1}""").contains("\"is_tagged\":\"1\""))
    }

    @Test
    fun aDeclineIsShownAsDeclined() {
        // A decline hides both buttons and leaves the message unlike an accepted one. It sends no
        // broadcast, and the server keeps is_tagged at 0.
        val accepted = acceptedBroadcasts()
        val list = openNotifications()

        row(list, "Bob Stone")!!.findViewById<android.view.View>(R.id.tvDecline).performClick()
        assertTrue(waitUntil { !row(list, "Bob Stone")!!.shown(R.id.tvDecline) })
        val bob = row(list, "Bob Stone")!!
        assertFalse(bob.shown(R.id.tvAccept))
        assertFalse(bob.text(R.id.tvMessage) == string(R.string.request_accepted))
        assertTrue(accepted.isEmpty())
        assertTrue(post("getuserprofile", """{"user_id":3,"self_user_id":1}""").contains("\"is_tagged\":\"0\""))
    }

    @Test
    fun aRefusedOrFailedAnswerLeavesTheRowAsItWas() {
        val accepted = acceptedBroadcasts()
        // The dispatcher tells an accept from a decline by request_status 1 in the body. An accept
        // gets HTTP 500 and a decline gets a refusal, so the loop covers both the failing path and
        // the refused path.
        withMockServer({ service, body ->
            when {
                service == "noficationlist" -> json("""{"status":1,"message":"","details":[{"id":2,
                    "notification_type":"SEND_REQUEST","sender_id":"3","receiver_id":"1","sender_first_name":"Bob",
                    "sender_last_name":"Stone","sender_profile_pic":"","created_date":"2024-01-01 10:00:00","status":"0"}]}""")
                body.contains("\"request_status\":1") -> MockResponse().setResponseCode(500)
                else -> json("""{"status":0,"message":"No pending tag request from this user"}""")
            }
        }) {
            val list = openNotifications()
            // The row is looked up again for each tap. After each answer, seen as the progress bar
            // going away, the row must read and offer exactly what it did before the tap.
            for (button in listOf(R.id.tvAccept, R.id.tvDecline)) {
                row(list, "Bob Stone")!!.findViewById<android.view.View>(button).performClick()
                assertTrue(waitUntil { !row(list, "Bob Stone")!!.shown(R.id.progressBar) })
                val bob = row(list, "Bob Stone")!!
                assertEquals(string(R.string.sent_you_request), bob.text(R.id.tvMessage))
                assertTrue(bob.shown(R.id.tvAccept) && bob.shown(R.id.tvDecline))
            }
        }
        // This is checked after the mock server is shut down: neither answer may have broadcast an
        // acceptance.
        assertTrue(accepted.isEmpty())
    }
}
