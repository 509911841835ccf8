/*
 * Covers the tag management screen opened from the Inbox. Received tag requests are answered with
 * Accept or Decline, and a sent request is marked once the other user accepts it. Rows are also
 * checked when answers are refused, fail, are lost on the network or are tapped in quick
 * succession. The first two tests seed the real server through post. The others answer through
 * withMockServer, with pendingRequests giving two pending requests that share one creation time.
 * Tests that change the default time zone or the active network restore it before they end.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceivedTags
import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentTags
import com.app.tagglifedatingapp.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TagManagementActivityTest {

    /** The received and sent lists of the tag management screen opened from the Inbox. */
    private fun openTagManagement(): Pair<RecyclerView, RecyclerView> {
        // The cast throws if the Inbox button started another screen or nothing. Both fragments
        // use the rvList id, so each list is found inside its own fragment's view.
        val screen = openFromInbox(R.id.btnTagManagement) as TagManagementActivity
        val fragments = screen.supportFragmentManager.fragments
        val received = fragments.first { it is ReceivedTags }.requireView().findViewById<RecyclerView>(R.id.rvList)
        val sent = fragments.first { it is SentTags }.requireView().findViewById<RecyclerView>(R.id.rvList)
        return received to sent
    }

    @Before
    fun setUp() = freshSession()

    @Test
    fun receivedTagsAreAcceptedOrDeclined_andSentTagsShowWhenAccepted() {
        // After this seeding the received list has three rows: an already accepted one without
        // Accept, and pending ones from users 3 and 4. The sent list has user 1's requests to user
        // 5, accepted, and to user 6, unanswered.
        post("taguser", """{"user_id":4,"other_user_id":1}""")  // Carol asks Tess too
        post("taguser", """{"user_id":1,"other_user_id":5}""")  // Tess asks Dan, who accepts
        post("tagaccept", """{"user_id":5,"other_user_id":1,"request_status":1}""")
        post("taguser", """{"user_id":1,"other_user_id":6}""")  // and Erin, who has not answered
        val accepted = acceptedBroadcasts()
        val (received, sent) = openTagManagement()
        assertTrue(waitUntil { rows(received).size == 3 && rows(sent).size == 2 })

        assertFalse(row(received, "Alice Walker")!!.shown(R.id.tvAccept))
        assertTrue(row(received, "Bob Stone")!!.shown(R.id.tvAccept))
        // Accept keeps the row but hides both buttons and sends one broadcast, for user 3. Decline
        // removes the row, taking the list from 3 rows to 2.
        row(received, "Bob Stone")!!.findViewById<View>(R.id.tvAccept).performClick()
        assertTrue(waitUntil { !row(received, "Bob Stone")!!.shown(R.id.tvAccept) })
        assertFalse(row(received, "Bob Stone")!!.shown(R.id.tvDecline))
        assertEquals(listOf(3), accepted)

        row(received, "Carol Diaz")!!.findViewById<View>(R.id.tvDecline).performClick()
        assertTrue(waitUntil { row(received, "Carol Diaz") == null })
        assertEquals(2, rows(received).size)

        // tvAcceptMessage is shown only on the sent request the other user accepted.
        assertTrue(row(sent, "Dan Lee")!!.shown(R.id.tvAcceptMessage))
        assertFalse(row(sent, "Erin Park")!!.shown(R.id.tvAcceptMessage))
    }

    @Test
    fun twoQuickDeclinesEachRemoveTheirOwnRow() {
        post("taguser", """{"user_id":4,"other_user_id":1}""")  // Carol asks Tess too
        val (received, _) = openTagManagement()
        assertTrue(waitUntil { rows(received).size == 3 })
        // Bob's and Carol's, the upper one first; its answer is in before the lower one is tapped.
        val pending = rows(received).filter { it.shown(R.id.tvDecline) }
        // The 500 ms pause lets each decline's answer arrive before the next tap. The end state
        // must keep only the accepted row, so each tap must have removed its own row and no other.
        for (request in pending) {
            request.findViewById<View>(R.id.tvDecline).performClick()
            Thread.sleep(500)
        }
        assertTrue(waitUntil { rows(received).map { it.text(R.id.tvUserName) } == listOf("Alice Walker") })
    }

    /** The received list answered by a mock server: Bob's and Carol's pending requests, made at [created] (UTC). */
    private fun pendingRequests(created: String) = json("""{"status":1,"message":"","details":{"request_listing":[
        {"id":2,"status":0,"meet_status":0,"created_date":"$created","user_info":{"user_id":3,"first_name":"Bob","last_name":"Stone","profile_pic":""}},
        {"id":3,"status":0,"meet_status":0,"created_date":"$created","user_info":{"user_id":4,"first_name":"Carol","last_name":"Diaz","profile_pic":""}}]}}""")

    @Test
    fun anAcceptLostOnTheNetworkRestoresItsRow_afterAnOfflineTapOnAnother() {
        // The current network info is kept so it can be put back after the offline tap.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // Only the listing is answered; every other call has its connection dropped at start, so
        // the accept on user 3's row is lost on the network.
        withMockServer({ service, _ ->
            if (service == "taguserrequestlisting") pendingRequests("2024-01-01 10:00:00")
            else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        }) {
            val (received, _) = openTagManagement()
            assertTrue(waitUntil { rows(received).size == 2 })
            row(received, "Bob Stone")!!.findViewById<View>(R.id.tvAccept).performClick()
            // The decline on user 4's row is tapped with no active network, and then the network
            // is restored. User 3's row must then leave its progress state and show Accept again.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            row(received, "Carol Diaz")!!.findViewById<View>(R.id.tvDecline).performClick()
            shadowOf(connectivity).setActiveNetworkInfo(online)
            assertTrue(waitUntil { !row(received, "Bob Stone")!!.shown(R.id.progressBar) })
            assertTrue(row(received, "Bob Stone")!!.shown(R.id.tvAccept))
        }
    }

    @Test
    fun aRowIsLabelledByTheLocalDayOfItsTime() {
        // The previous default zone is restored in finally, so a failed assertion cannot leak
        // GMT+14:00 into later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"))
        try {
            // Half past midnight today here is still yesterday in UTC.
            val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
            // The local half past midnight is formatted in UTC. At GMT+14:00 that is 10:30 on the
            // previous UTC day, so a label taken from the UTC date would not say Today.
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            withMockServer({ service, _ ->
                if (service == "taguserrequestlisting") pendingRequests(utc.format(today.time)) else json("""{"status":0,"message":""}""")
            }) {
                val (received, _) = openTagManagement()
                assertTrue(waitUntil { rows(received).size == 2 })
                // The label uses a 12-hour clock, so a local 00:30 reads 12:30 AM.
                assertEquals("Today on 12:30 AM", row(received, "Bob Stone")!!.text(R.id.tvDateTime))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aRefusedDeclineOrAFailedAcceptLeavesTheRowAsItWas() {
        val accepted = acceptedBroadcasts()
        // A body with request_status 1 is an accept and gets HTTP 500; a decline gets status 0
        // with a refusal message.
        withMockServer({ service, body ->
            when {
                service == "taguserrequestlisting" -> json("""{"status":1,"message":"","details":{"request_listing":[
                    {"id":2,"status":0,"meet_status":0,"created_date":"2024-01-01 10:00:00",
                     "user_info":{"user_id":3,"first_name":"Bob","last_name":"Stone","profile_pic":""}}]}}""")
                body.contains("\"request_status\":1") -> MockResponse().setResponseCode(500)
                else -> json("""{"status":0,"message":"No pending tag request from this user"}""")
            }
        }) {
            val (received, _) = openTagManagement()
            assertTrue(waitUntil { rows(received).size == 1 })
            // Decline is tried first here. After each answer both buttons must still be shown, and
            // the recorder checked at the end must stay empty.
            for (button in listOf(R.id.tvDecline, R.id.tvAccept)) {
                row(received, "Bob Stone")!!.findViewById<View>(button).performClick()
                assertTrue(waitUntil { !row(received, "Bob Stone")!!.shown(R.id.progressBar) })
                val bob = row(received, "Bob Stone")!!
                assertTrue(bob.shown(R.id.tvAccept) && bob.shown(R.id.tvDecline))
            }
        }
        assertTrue(accepted.isEmpty())
    }
}
