/*
 * Shared helpers plus tests for the user profile screen. The helpers clear the server and the
 * local Realm database, sign in as user 1, call server services over plain HTTP as other users'
 * apps would, read the pushes the server recorded, fetch a user as the nearby listing returns it
 * and open the profile through CommonUtility.showUserDetails as the app does. Each test opens one
 * profile, presses a tag, accept, reject, review or message button, then checks which buttons
 * show, whether text is blurred, snackbar or dialog text, the server's stored state and the pushes
 * it sent.
 */
package com.app.tagglifedatingapp.ui.userinfo

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.fcm.MyFirebaseMessagingService
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.app.tagglifedatingapp.waitUntil
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

// Helpers shared by the profile, meet, broadcast and push tests.

/** Signed in as Tess (user 1) on a fresh server, with what the splash screen would have set up. */
internal fun startAsTess() {
    resetServer()
    RealmManager().clearDatabase()
    signIn("1")
    // Tests start here rather than from the splash, so the screen dimensions and Glide request
    // options are set by hand before any screen is built.
    ScreenDimensions.getScreenDimensions(RuntimeEnvironment.getApplication())
    AppConstants.requestOptions = RequestOptions()
}

/**
 * GET when body is null, POST with JSON otherwise; the reply must parse as one JSON object, and an
 * HTTP error status makes inputStream throw.
 */
private fun http(path: String, body: String?): JSONObject {
    val url = URL(System.getProperty("tagglife.server").trimEnd('/') + path)
    return (url.openConnection() as HttpURLConnection).run {
        if (body != null) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray()) }
        }
        // disconnect runs only after the whole body has been read and parsed.
        JSONObject(inputStream.bufferedReader().readText()).also { disconnect() }
    }
}

/** Another user's request to the stand-in server (what their app would send). */
internal fun serverCall(service: String, body: String) =
    http("/TaggLife/WS/api/Webservice.php?Service=$service", body)

/** The FCM pushes the server has sent to [userId] (`to_user_id`, `device_token`, `data`), oldest first. */
internal fun pushRecords(userId: Int): List<JSONObject> {
    // The reply must hold a pushes array, or getJSONArray throws.
    val pushes = http("/__pushes?user_id=$userId", null).getJSONArray("pushes")
    return (0 until pushes.length()).map { pushes.getJSONObject(it) }
}

/** Their data payloads (`data["data"]`). */
internal fun pushesTo(userId: Int): List<JSONObject> = pushRecords(userId).map { JSONObject(it.getString("data")) }

/** The user as Tess's nearby list holds it (`userlisting`). */
internal fun listUser(userId: Int): Users {
    // Asked as user 1 at a fixed coordinate; first throws NoSuchElementException if userId is not
    // in the listing.
    val list = serverCall("userlisting", """{"user_id":"1","latitude":37.42,"longitude":-122.08}""").getJSONArray("details")
    val item = (0 until list.length()).map { list.getJSONObject(it) }.first { it.getInt("user_id") == userId }
    // Gson maps the listing item onto Users, so the profile gets the same fields the list would
    // hand it.
    return Gson().fromJson(item.toString(), Users::class.java)
}

/** Opens the profile as the list and the markers do (CommonUtility.showUserDetails) and waits for it to load. */
internal fun openProfile(user: Users): UserInformationActivity {
    // A bare Activity serves only as the launching screen, so its shadow records what
    // showUserDetails starts.
    val list = Robolectric.buildActivity(Activity::class.java).setup().get()
    CommonUtility.showUserDetails(list, user)
    val started = shadowOf(list).nextStartedActivityForResult
    assertEquals(AppConstants.REQUEST_TAG_STATUS_UPDATE, started.requestCode)
    val profile = Robolectric.buildActivity(UserInformationActivity::class.java, started.intent).setup().get()
    // Loaded means the progress bar is GONE; INVISIBLE would not count.
    assertTrue(waitUntil { profile.findViewById<View>(R.id.progressBar).visibility == View.GONE })
    return profile
}

/** The newest dialog on screen that holds a view with [id]. */
internal fun shownDialog(id: Int): Dialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

/** A data push as the push service hands it to the app: `data["data"]` is the payload's JSON. */
internal fun receivePush(data: JSONObject) {
    val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    // The payload goes under the data key as a JSON string, the same shape pushesTo unpacks.
    service.onMessageReceived(RemoteMessage.Builder("1000000000@fcm.googleapis.com").addData("data", data.toString()).build())
}

/**
 * Searches the whole window for the Material snackbar text; null when no snackbar is attached.
 */
internal fun snackbarText(activity: Activity): String? = activity.window.decorView
    .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/**
 * Only VISIBLE counts; INVISIBLE and GONE both give false.
 */
internal fun Activity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class UserInformationActivityTest {

    @Before
    fun setUp() = startAsTess()

    private fun UserInformationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Any mask filter on the text paint counts as blurred, not only a blur filter.
     */
    private fun UserInformationActivity.blurred(id: Int) = findViewById<TextView>(id).paint.maskFilter != null

    @Test
    fun aUserFromTheListShowsTheirProfileWithTheButtonsOfTheTag() {
        val alice = openProfile(listUser(2)) // tagged with Tess

        // Tagged state: fields shown plainly, message and meet offered, while tag, review and the
        // request-response row stay hidden.
        assertEquals("Alice Walker", alice.text(R.id.tietName))
        assertEquals("alice@example.com", alice.text(R.id.tietEmail))
        assertEquals("FEMALE", alice.text(R.id.tietGender))
        assertFalse(alice.blurred(R.id.tietName))
        assertTrue(alice.isShown(R.id.btnSendMessage))
        assertTrue(alice.isShown(R.id.btnMeet))
        assertFalse(alice.isShown(R.id.btnTag))
        assertFalse(alice.isShown(R.id.btnLeaveReview))
        assertFalse(alice.isShown(R.id.llTagRequestResponse))
    }

    @Test
    fun untaggedAndPendingUsersAreBlurred_andTheButtonsFollowWhoSentTheRequest() {
        val carol = openProfile(listUser(4)) // no tag
        assertTrue(carol.blurred(R.id.tietName))
        assertTrue(carol.isShown(R.id.btnTag))
        assertFalse(carol.isShown(R.id.btnSendMessage))

        // Who sent a pending request decides the buttons: an incoming one shows accept and reject,
        // while the signed-in user's own outgoing one, below, keeps the tag button.
        val bob = openProfile(listUser(3)) // Bob sent Tess a request: she answers it
        assertTrue(bob.blurred(R.id.tietName))
        assertTrue(bob.isShown(R.id.llTagRequestResponse))
        assertFalse(bob.isShown(R.id.btnTag))

        // Sent to the server as user 1, so the next listing reports a pending request from the
        // signed-in side.
        serverCall("taguser", """{"user_id":"1","other_user_id":"4"}""")
        val carolAgain = openProfile(listUser(4)) // Tess's own request is pending: she may send it again
        assertTrue(carolAgain.blurred(R.id.tietName))
        assertTrue(carolAgain.isShown(R.id.btnTag))
        assertFalse(carolAgain.isShown(R.id.llTagRequestResponse))
    }

    @Test
    fun tagAUser() {
        val carol = openProfile(listUser(4))
        carol.findViewById<Button>(R.id.btnTag).performClick()

        assertTrue(waitUntil { shownDialog(R.id.btnOK) != null })
        assertEquals(carol.getString(R.string.tagged_successful_message),
            shownDialog(R.id.btnOK)!!.findViewById<TextView>(R.id.tvMessage).text.toString())
        // The tag also makes the server push SEND_REQUEST to user 4; last throws if nothing was
        // pushed.
        assertEquals("SEND_REQUEST", pushesTo(4).last().getString("notification_type"))
    }

    @Test
    fun acceptATagRequest_theProfileOpensUpAndReloads() {
        val bob = openProfile(listUser(3))
        bob.findViewById<Button>(R.id.btnAccept).performClick()

        assertTrue(waitUntil { snackbarText(bob) == bob.getString(R.string.tag_request_accepted) })
        assertFalse(bob.isShown(R.id.llTagRequestResponse))
        assertTrue(bob.isShown(R.id.btnSendMessage))
        assertTrue(bob.isShown(R.id.btnMeet))
        // The accepted broadcast reloads the profile: the server now has them tagged, unblurred.
        assertTrue(waitUntil { !bob.blurred(R.id.tietName) })
        assertEquals("REQUEST_ACCEPT", pushesTo(3).last().getString("notification_type"))
    }

    @Test
    fun rejectATagRequest_theTagButtonComesBack() {
        val bob = openProfile(listUser(3))
        bob.findViewById<Button>(R.id.btnReject).performClick()

        assertTrue(waitUntil { bob.isShown(R.id.btnTag) })
        assertTrue(waitUntil { snackbarText(bob) == bob.getString(R.string.tag_request_rejected) })
        // After a reject, the server reports is_tagged "0" for user 3 as seen by user 1, and no
        // acceptance push went out.
        assertEquals("0", serverCall("getuserprofile", """{"user_id":3,"self_user_id":"1"}""")
            .getJSONObject("details").getString("is_tagged"))
        assertTrue(pushesTo(3).none { it.getString("notification_type") == "REQUEST_ACCEPT" })
    }

    @Test
    fun aRefusedTagShowsTheServersMessage() {
        // setTagged("0") makes the screen offer tagging to a user the server already counts as
        // tagged, so the server refuses and its message shows as a snackbar, with no success
        // dialog.
        val alice = listUser(2).apply { setTagged("0") } // the list was out of date: they are tagged
        val profile = openProfile(alice)
        profile.findViewById<Button>(R.id.btnTag).performClick()

        assertTrue(waitUntil { snackbarText(profile) == "You are already tagged with this user" })
        assertNull(shownDialog(R.id.btnOK))
    }

    @Test
    fun leaveAReviewForAUserMet() {
        // Accepting a meet between users 1 and 2 on the server makes them met, which swaps the
        // meet button for leave-review.
        serverCall("acceptmeetrequest", """{"user_id":"1","meet_user_id":"2"}""")
        val alice = openProfile(listUser(2))
        assertTrue(alice.isShown(R.id.btnLeaveReview))
        assertFalse(alice.isShown(R.id.btnMeet))

        alice.findViewById<Button>(R.id.btnLeaveReview).performClick()
        val rating = shownDialog(R.id.btnYes)!!
        assertEquals("Alice Walker", rating.findViewById<TextView>(R.id.tvUserName).text.toString())
        // Submitted with btnYes and nothing else changed; the server then reports rating_star
        // "5.0".
        rating.findViewById<Button>(R.id.btnYes).performClick()

        assertTrue(waitUntil { snackbarText(alice) == alice.getString(R.string.rating_successful) })
        assertEquals("5.0", serverCall("getuserprofile", """{"user_id":2,"self_user_id":"1"}""")
            .getJSONObject("details").getString("rating_star"))
    }

    @Test
    fun sendAMessageOpensTheChatWithTheUser() {
        val alice = openProfile(listUser(2))
        alice.findViewById<Button>(R.id.btnSendMessage).performClick()

        val chat = shadowOf(alice).nextStartedActivity
        assertEquals(ChattingActivity::class.java.name, chat.component?.className)
        assertEquals(2, chat.getIntExtra("user_id", 0))
        assertEquals("Alice Walker", chat.getStringExtra("user_name"))
        // No conversation id is passed, and the profile finishes as the chat starts.
        assertFalse(chat.hasExtra("conversion_id"))
        assertTrue(alice.isFinishing)
    }

    @Test
    fun aTagEventForTheShownUserReloadsTheProfile_otherUsersAreIgnored() {
        val bob = openProfile(listUser(3))
        serverCall("tagaccept", """{"user_id":"1","other_user_id":"3","request_status":1}""") // accepted elsewhere
        // A broadcast naming user 4 must not reload user 3's profile even though the server state
        // changed; waitUntil(1500) gives it time and expects nothing.
        CommonUtility.createNotificationIntent(bob, AppConstants.BroadcastType.TAG_REQUEST_ACCEPTED, 4)
        assertFalse(waitUntil(1500) { bob.isShown(R.id.btnSendMessage) })

        // The same broadcast naming user 3 reloads the profile and brings up the tagged buttons.
        CommonUtility.createNotificationIntent(bob, AppConstants.BroadcastType.TAG_REQUEST_ACCEPTED, 3)
        assertTrue(waitUntil { bob.isShown(R.id.btnSendMessage) })
    }
}
