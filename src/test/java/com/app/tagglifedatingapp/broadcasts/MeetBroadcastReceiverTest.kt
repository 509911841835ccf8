/*
 * Runs an incoming meet request through the app under Robolectric. Before each test, Tess (user 1)
 * is on the profile of user 2, who has asked to meet through the server. Each test then answers
 * the ask dialog with yes, with no, or with yes after the request is withdrawn. The checks look at
 * the dialogs shown, the pushes sent to user 2 and the server's stored data.
 */
package com.app.tagglifedatingapp.broadcasts

import android.widget.Button
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.ui.userinfo.UserInformationActivity
import com.app.tagglifedatingapp.ui.userinfo.isShown
import com.app.tagglifedatingapp.ui.userinfo.listUser
import com.app.tagglifedatingapp.ui.userinfo.openProfile
import com.app.tagglifedatingapp.ui.userinfo.pushesTo
import com.app.tagglifedatingapp.ui.userinfo.receivePush
import com.app.tagglifedatingapp.ui.userinfo.serverCall
import com.app.tagglifedatingapp.ui.userinfo.shownDialog
import com.app.tagglifedatingapp.ui.userinfo.startAsTess
import com.app.tagglifedatingapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetBroadcastReceiverTest {

    private lateinit var screen: UserInformationActivity

    /** Tess is on Alice's profile when Alice asks to meet: the push reaches the app. */
    @Before
    fun aMeetRequestArrives() {
        startAsTess()
        screen = openProfile(listUser(2))
        // Sent as user 2, so the push to user 1 comes from the server's own handling and is
        // delivered on the next line.
        serverCall("meetuser", """{"user_id":"2","meet_user_id":1,"latitude":37.423,"longitude":-122.0845}""")
        receivePush(pushesTo(1).last())
        // A zero idle runs the main looper's pending work, so the ask dialog is up before a test
        // looks for it.
        idleFor(0)
    }

    /**
     * The ask dialog is found by its Yes button, and the message check proves the push named the
     * requester.
     */
    private fun ask() = shownDialog(R.id.btnYes)!!.also {
        assertEquals("Alice Walker wants to meet you. Share your location?", it.findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    /**
     * Null while no status popup is up; otherwise the prefix and message joined by a space, as the
     * assertions spell them.
     */
    private fun statusPopupText() = shownDialog(R.id.btnFailed)?.let {
        it.findViewById<TextView>(R.id.tvPrefix).text.toString() + " " + it.findViewById<TextView>(R.id.tvStatusMessage).text
    }

    @Test
    fun sayYes_theMeetIsAccepted_thenRateTheUser() {
        ask().findViewById<Button>(R.id.btnYes).performClick()

        assertTrue(waitUntil { statusPopupText() != null })
        assertEquals("Congratulations! Meet request accepted and location shared.", statusPopupText())
        // The acceptance also reaches user 2 as a MEET_ACCEPT push.
        assertEquals("MEET_ACCEPT", pushesTo(2).last().getString("notification_type"))
        assertTrue(waitUntil { screen.isShown(R.id.btnLeaveReview) }) // the open profile heard of it too

        // A rating dialog for the met user follows the accept, and its Yes makes the server's
        // profile of user 2 read 5.0.
        val rating = shownDialog(R.id.tvUserName)!!
        assertEquals("Alice Walker", rating.findViewById<TextView>(R.id.tvUserName).text.toString())
        rating.findViewById<Button>(R.id.btnYes).performClick()
        assertTrue(waitUntil {
            serverCall("getuserprofile", """{"user_id":2,"self_user_id":"1"}""").getJSONObject("details").getString("rating_star") == "5.0"
        })
    }

    @Test
    fun sayNo_theRequesterIsTold() {
        ask().findViewById<Button>(R.id.btnNo).performClick()

        // A no brings no popup, only a MEET_CANCEL push to user 2; lastOrNull keeps the wait going
        // until a push has arrived.
        assertTrue(waitUntil { pushesTo(2).lastOrNull()?.getString("notification_type") == "MEET_CANCEL" })
        assertEquals(null, statusPopupText())
    }

    @Test
    fun aWithdrawnRequestCannotBeAccepted() {
        // User 2 withdraws before Tess answers, so the yes ends in the failure popup and no rating
        // dialog.
        serverCall("cancelmeetrequest", """{"user_id":"2","meet_user_id":"1","meet_status":2}""")
        ask().findViewById<Button>(R.id.btnYes).performClick()

        assertTrue(waitUntil { statusPopupText() != null })
        assertEquals("Sorry! Could not accept the meet request. Please try again.", statusPopupText())
        assertEquals(null, shownDialog(R.id.tvUserName))
    }
}
