/*
 * Exercises the Chats tab of MainActivity: its conversation rows, the tap that opens
 * ChattingActivity, the guest message, the behaviour without a server, and when unread counts
 * drop. Each test starts from freshStart. Most launched controllers are added to screens so that
 * tearDown can close them even after a failed assertion. storeHistory fetches the chat history
 * with ALICE from the server and writes it into Realm, giving the tab the local state an earlier
 * chat visit would have left. Rows fill asynchronously, so they are read through chatsList and row
 * inside waitUntil polls.
 */
package com.app.tagglifedatingapp.ui.fragments.chatusers

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.chatting.ALICE
import com.app.tagglifedatingapp.ui.chatting.PartnerSocket
import com.app.tagglifedatingapp.ui.chatting.TESS
import com.app.tagglifedatingapp.ui.chatting.appInForeground
import com.app.tagglifedatingapp.ui.chatting.awaitJoined
import com.app.tagglifedatingapp.ui.chatting.callService
import com.app.tagglifedatingapp.ui.chatting.chatsList
import com.app.tagglifedatingapp.ui.chatting.closeAll
import com.app.tagglifedatingapp.ui.chatting.freshStart
import com.app.tagglifedatingapp.ui.chatting.row
import com.app.tagglifedatingapp.ui.chatting.serverGet
import com.app.tagglifedatingapp.ui.chatting.startMain
import com.app.tagglifedatingapp.ui.chatting.tapFirstConversation
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.json
import com.app.tagglifedatingapp.ui.fragments.inbox.withMockServer
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.waitUntil
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatsUsersTest {

    /**
     * Controllers that tearDown passes to closeAll. The test that destroys its own activity, and
     * the chat screen that is destroyed inline, are not added.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() = freshStart()

    @After
    fun tearDown() = closeAll(screens)

    /** The server's history of Tess and Alice, stored as an earlier visit to the chat left it. */
    private fun storeHistory(): List<ChatMessages> {
        // Asks for user "1"'s messages with ALICE, with loading_type "0" and last_message_id 0.
        // The chat_list array is turned back into a string so Gson can map it onto ChatMessages.
        val history = callService("chatmessagelist", JSONObject().put("user_id", "1").put("other_user_id", ALICE)
            .put("loading_type", "0").put("last_message_id", 0)).getJSONArray("chat_list").toString()
        // Returns the list in server order after inserting it into Realm; the first test takes its
        // last element as the newest message.
        return Gson().fromJson(history, Array<ChatMessages>::class.java).toList()
            .also { RealmManager().insertOrUpdateMessages(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theChatsTabListsTheConversationsAndATapOpensOne() {
        val newest = storeHistory().last()
        val main = startMain().also { screens += it }.get()
        val list = chatsList(main)

        // Wait for the name first, because the row is filled only after the load finishes; the
        // other views are read once it is there.
        assertTrue(waitUntil { list.row(0)?.text(R.id.tvUserName) == "Alice Walker" })
        val row = list.row(0)!!
        assertEquals("Hey Tess, coffee later?", row.text(R.id.tvLastMessage))
        // The expected time goes through the same conversion the app uses, so the check holds in
        // any time zone.
        assertEquals(CommonUtility.gmtOrUtcToLocalDate("hh:mm a", newest.createdDate), row.text(R.id.tvDateTime))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvBadge).visibility)
        assertEquals("1", row.text(R.id.tvBadge))

        // tapFirstConversation returns the started intent, not a running activity. Its extras
        // carry the partner's id, the name and conversion_id 1.
        val chat = tapFirstConversation(main)
        assertEquals(ChattingActivity::class.java.name, chat.component!!.className)
        assertEquals(ALICE, chat.getIntExtra("user_id", 0))
        assertEquals("Alice Walker", chat.getStringExtra("user_name"))
        assertEquals(1, chat.getIntExtra("conversion_id", 0))
    }

    @Test
    fun aGuestSeesTheSignInMessageInPlaceOfChats() {
        // Signing in as user "0" with login type 3 makes the tab show tvMessage, found through the
        // list's parent, in place of rows.
        signIn("0", 3)
        val main = startMain().also { screens += it }.get()
        val message = (chatsList(main).parent as View).findViewById<TextView>(R.id.tvMessage)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(main.getString(R.string.guest_login_message), message.text.toString())
    }

    @Test
    fun leavingBeforeTheConversationsArriveIsQuiet() {
        // Every request gets an empty success answer held back by three seconds, so the answers
        // arrive after the activity is destroyed. The test passes as long as handling them throws
        // nothing.
        withMockServer({ _, _ -> json("""{"status":1,"message":"","details":[]}""").setHeadersDelay(3, TimeUnit.SECONDS) }) {
            startMain().pause().stop().destroy()
            // Sleeping four seconds outlasts the three-second header delay; idleFor then runs the
            // main-thread work those late answers posted.
            Thread.sleep(4000) // the answers come in meanwhile
            idleFor(1000)
        }
    }

    @Test
    fun withoutTheServerTheStoredConversationsStillShow_aPictureAsPhoto() {
        // Stores one conversation and one IMAGE message with empty text and a chat_image, so the
        // row must show Photo instead of the message text.
        RealmManager().saveConversation(JSONObject().put("other_user_id", ALICE).put("conversion_id", 1)
            .put("other_user_first_name", "Alice").put("other_user_last_name", "Walker"))
        RealmManager().insertOrUpdateMessageFromJson(JSONObject().put("unique_chat_id", "p1").put("message_id", 3)
            .put("sender_id", ALICE).put("receiver_id", TESS).put("message", "").put("message_type", "IMAGE")
            .put("media", JSONObject().put("chat_image", "p1.jpg")).put("created_date", "2024-03-05 12:00:00"))
        // Saves the current server address so the finally block can restore it for later tests. In
        // between, the app points at an address the conversations are not loaded from, and only
        // Realm supplies the row.
        val setting = System.getProperty("tagglife.server")
        System.setProperty("tagglife.server", "http://127.0.0.1:9")
        try {
            val main = startMain().also { screens += it }.get()
            val list = chatsList(main)
            assertTrue(waitUntil { list.row(0) != null })
            assertEquals("Alice Walker", list.row(0)!!.text(R.id.tvUserName))
            assertEquals("Photo", list.row(0)!!.text(R.id.tvLastMessage))
            // Here the date column shows the stored created_date as a calendar date, not as a time
            // of day.
            assertEquals("03/05/2024", list.row(0)!!.text(R.id.tvDateTime))
        } finally {
            System.setProperty("tagglife.server", setting)
        }
    }

    @Test
    fun unreadCountsDropWhenTheConversationIsOpened_andOnlyThen() {
        storeHistory()
        val main = startMain().also { screens += it }
        val list = chatsList(main.get())
        // Wait until the badge counts the one unread message from the stored history.
        assertTrue(waitUntil { list.row(0)?.text(R.id.tvBadge) == "1" })

        val intent = tapFirstConversation(main.get())
        // The chat is built from the captured intent, and awaitJoined blocks until it has joined,
        // before the read state is checked.
        val chat = Robolectric.buildActivity(ChattingActivity::class.java, intent).setup()
        awaitJoined()
        // read here and, once the receipt is sent, on the server too
        assertTrue(waitUntil { callService("conversionlist", JSONObject().put("user_id", "1"))
                .getJSONArray("details").getJSONObject(0).getInt("unread_count") == 0 })
        assertEquals(0, RealmManager().getUnreadMessages(ALICE).size)
        chat.pause().stop().destroy()
        // Delivers the chat's result back to MainActivity as a cancelled return; the row's badge
        // is then expected to become GONE.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertTrue(waitUntil { list.row(0)?.findViewById<View>(R.id.tvBadge)?.visibility == View.GONE })

        // A message after the chat is closed comes by push and stays unread, even when the app
        // comes back to the foreground (the closed chat no longer listens).
        PartnerSocket().use { it.send("Are you there?") }
        // Reads the last push the server recorded for user 1 and stores its data payload straight
        // into Realm.
        val pushes = JSONObject(String(serverGet("/__pushes?user_id=1").second)).getJSONArray("pushes")
        RealmManager().insertOrUpdateMessageFromJson(JSONObject(pushes.getJSONObject(pushes.length() - 1).getString("data")))
        // Cycles the app out of the foreground and back, then idles two seconds so any work on
        // resume has run; the message must still count as unread.
        appInForeground(false)
        appInForeground(true)
        idleFor(2000)
        assertEquals(1, RealmManager().getUnreadMessages(ALICE).size)
    }
}
