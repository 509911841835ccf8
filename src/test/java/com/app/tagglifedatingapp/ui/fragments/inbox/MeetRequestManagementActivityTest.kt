/*
 * Exercises the meet-request management screen opened from the Inbox tab, against a server reset
 * before each test by freshSession with user 1 signed in. Each test first seeds requests through
 * post, as other users' apps would send them. It then calls openMeetManagement, which fills the
 * lateinit fields that the row and snackbar helpers read, so it must run before them. Outcomes are
 * read back three ways: from the row views, from the latest dialog, and from the server through
 * further post calls.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.ui.fragments.inbox.meetrequestmanagement.view.MeetRequestManagementActivity
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceivedTags
import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentTags
import com.app.tagglifedatingapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeetRequestManagementActivityTest {

    /**
     * These three fields are set only by openMeetManagement, and reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: Activity
    private lateinit var received: RecyclerView
    private lateinit var sent: RecyclerView

    private fun string(id: Int) = TaggLifeApplication.instance.getString(id)

    /**
     * The cast throws if the Inbox button started another screen, or started nothing, as for a
     * guest. Both fragments use the rvList id, so each list is looked up inside its own fragment's
     * view.
     */
    private fun openMeetManagement() {
        screen = openFromInbox(R.id.btnMeetManagement) as MeetRequestManagementActivity
        val fragments = (screen as MeetRequestManagementActivity).supportFragmentManager.fragments
        received = fragments.first { it is ReceivedTags }.requireView().findViewById(R.id.rvList)
        sent = fragments.first { it is SentTags }.requireView().findViewById(R.id.rvList)
    }

    /**
     * The search covers every TextView under the window's decor view, so a snackbar's message is
     * found as well as the screen's own texts.
     */
    private fun snackbarShows(id: Int) = waitUntil { string(id) in texts(screen.window.decorView) }

    @Before
    fun setUp() = freshSession()

    @Test
    fun receivedMeetRequestsAreAcceptedWithARatingOrDeclined_andSentOnesAreListed() {
        // One meet request to user 1 already exists after the reset; the third test sees it alone.
        // Together with user 3's request that makes two received rows, and user 1's request to
        // user 2 is the single sent row.
        post("tagaccept", """{"user_id":1,"other_user_id":3,"request_status":1}""")  // Tess and Bob tagged,
        post("meetuser", """{"user_id":3,"meet_user_id":1}""")                       // Bob asks to meet
        post("meetuser", """{"user_id":1,"meet_user_id":2}""")                       // Tess asks Alice
        openMeetManagement()
        // Both lists fill only after the server answers, so their sizes are polled rather than
        // read once.
        assertTrue(waitUntil { rows(received).size == 2 && rows(sent).size == 1 })
        assertTrue(row(sent, "Alice Walker") != null)
        // The toolbar holds only the screen's own title, and a received request reads as a request to meet too.
        assertEquals("", screen.findViewById<Toolbar>(R.id.toolBar).title?.toString().orEmpty())
        assertEquals(string(R.string.meet_request_title), screen.findViewById<TextView>(R.id.tvToolbarText).text.toString())
        assertEquals("sent you a request", row(received, "Bob Stone")!!.findViewById<TextView>(R.id.tvMessage).text.toString())

        // Accepting user 2's request is checked three ways: a success snackbar, the row losing
        // Accept, and a rating dialog naming that user. btnYes in that dialog submits a rating,
        // which user 2's profile then reports as 5.0.
        row(received, "Alice Walker")!!.findViewById<View>(R.id.tvAccept).performClick()
        assertTrue(snackbarShows(R.string.accept_location_success))
        assertFalse(row(received, "Alice Walker")!!.shown(R.id.tvAccept))
        val rating = ShadowDialog.getLatestDialog()
        assertEquals("Alice Walker", rating.findViewById<TextView>(R.id.tvUserName).text.toString())
        rating.findViewById<Button>(R.id.btnYes).performClick()
        assertTrue(snackbarShows(R.string.rating_successful))
        assertTrue(post("getuserprofile", """{"user_id":2,"self_user_id":1}""").contains("\"rating_star\":\"5.0\""))

        // The decline is checked on both sides: the row hides Decline, and the server's meet
        // listing for user 1 drops user 3 while still holding user 2.
        row(received, "Bob Stone")!!.findViewById<View>(R.id.tvDecline).performClick()
        assertTrue(snackbarShows(R.string.request_status_updated))
        assertFalse(row(received, "Bob Stone")!!.shown(R.id.tvDecline))
        assertTrue(post("meetuserrequestlisting", """{"user_id":1}""").let { "Bob" !in it && "Alice" in it })
    }

    @Test
    fun twoQuickAcceptsEachRateTheirOwnUser() {
        // The two accepts are tapped back to back without waiting, and each must open a rating
        // dialog naming its own user.
        post("tagaccept", """{"user_id":1,"other_user_id":3,"request_status":1}""")  // Tess and Bob tagged,
        post("meetuser", """{"user_id":3,"meet_user_id":1}""")                       // Bob asks to meet
        openMeetManagement()
        assertTrue(waitUntil { rows(received).size == 2 })
        row(received, "Alice Walker")!!.findViewById<View>(R.id.tvAccept).performClick()
        row(received, "Bob Stone")!!.findViewById<View>(R.id.tvAccept).performClick()
        // The names are collected from all shown dialogs, not just the latest, because two dialogs
        // are expected.
        val rated = { ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.tvUserName)?.text?.toString() } }
        assertTrue(waitUntil { rated().size == 2 })
        assertEquals(setOf("Alice Walker", "Bob Stone"), rated().toSet())
    }

    @Test
    fun aFailedAnswerShowsTheOutOfRangePopup() {
        // The request withdrawn on the server after the list has loaded makes the later accept
        // fail. That failure must show the out-of-range status dialog and leave Accept visible on
        // the row.
        openMeetManagement()
        assertTrue(waitUntil { rows(received).size == 1 })
        post("cancelmeetrequest", """{"user_id":2,"meet_user_id":1}""")  // Alice withdraws meanwhile

        row(received, "Alice Walker")!!.findViewById<View>(R.id.tvAccept).performClick()
        // The dialog appears only once the server has answered, so the test polls for a dialog
        // that holds tvStatusMessage.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvStatusMessage) != null })
        assertEquals(string(R.string.something_wrong_out_range),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvStatusMessage).text.toString())
        assertTrue(row(received, "Alice Walker")!!.shown(R.id.tvAccept))
    }
}
