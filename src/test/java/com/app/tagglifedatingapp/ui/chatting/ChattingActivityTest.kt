/*
 * Tests ChattingActivity against the shared test server that freshStart resets, with user 1 signed
 * in and the app in the foreground. In some tests the server property points at a MockWebServer or
 * at a port with no listener. Screens open through open() or openFromChatsTab(), which record
 * every controller in screens; tearDown closes them in reverse order and sends the app to the
 * background. Checks read the RecyclerView rows (texts, tick drawables, date headers, progress
 * bars), the messages stored in RealmManager and what a PartnerSocket for user 2 receives. The
 * tests cover history and reading, sending text and pictures, failed sends, live and background
 * messages, the single socket connection, picture downloads and paging.
 */
package com.app.tagglifedatingapp.ui.chatting

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.withMockServer
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import com.app.tagglifedatingapp.utility.FileIO
import com.app.tagglifedatingapp.waitUntil
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChattingActivityTest {

    /**
     * Every controller a test opens, in order; closeAll destroys them in reverse, and a test that
     * closes one itself removes it first.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() = freshStart()

    @After
    fun tearDown() = closeAll(screens)

    private fun open(chat: ActivityController<ChattingActivity>) = chat.also { screens += it }.get()

    /**
     * Starts home, taps the first row of the Chats tab and builds the chat screen from the intent
     * that tap starts.
     */
    private fun openFromChatsTab(): ChattingActivity {
        val main = startMain().also { screens += it }.get()
        return open(Robolectric.buildActivity(ChattingActivity::class.java, tapFirstConversation(main)).setup())
    }

    private val ChattingActivity.list get() = findViewById<RecyclerView>(R.id.rvChatList)

    /** The messages' texts in the rows laid out, top to bottom. */
    private fun ChattingActivity.texts() = (0 until list.childCount).map { list.getChildAt(it) }
        .mapNotNull { it.findViewById<TextView>(R.id.tvMessage)?.text?.toString() }

    /**
     * Position itemCount - 1; with an empty adapter this asks for -1 and gets null.
     */
    private fun ChattingActivity.lastRow(): View? = list.row((list.adapter?.itemCount ?: 0) - 1)

    /**
     * The resource the row's tick drawable was made from, compared with ic_message_read or
     * ic_message_sent.
     */
    private fun tickOf(row: View) = shadowOf(row.findViewById<ImageView>(R.id.ivIsSent).drawable).createdFromResId

    /**
     * A snapshot of the conversation between users 2 and 1 as stored.
     */
    private fun stored(): List<ChatMessages> = RealmManager().getChatMessages(ALICE, TESS).toList()

    /** Attach, Gallery, and the picker's answer: one picture. */
    private fun pickPicture(chat: ChattingActivity) {
        // The storage permissions are granted before Attach is tapped, so the gallery choice goes
        // straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.ivOptions).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.btnGallery).performClick()
        // The picker must start for a result with request code 100.
        val picker = shadowOf(chat).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(100, picker.requestCode)
        // A real 40x30 PNG is written to the cache, so the screen has an actual file to send.
        val picture = File(chat.cacheDir, "picked.png")
        picture.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The picker's answer is given under its own extra key, with one image that points at the
        // file written above.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("ImagePickerImages", arrayListOf(Image(1, picture.name, picture.path))))
    }

    @Test
    fun openingAConversationShowsItsHistory_andReadsIt() {
        val chat = openFromChatsTab()
        assertEquals("Alice Walker", chat.findViewById<TextView>(R.id.tvToolbarText).text.toString())
        // Rows are laid out asynchronously, so the test waits for both history texts in order.
        assertTrue(waitUntil { chat.texts() == listOf("Hi Alice!", "Hey Tess, coffee later?") })
        // The first row of the day shows the date header, and the second row, from the same day,
        // hides it.
        val first = chat.list.row(0)!!.findViewById<TextView>(R.id.tvDateHeader)
        assertEquals(View.VISIBLE, first.visibility)
        assertEquals("Today", first.text.toString())
        assertEquals(View.GONE, chat.list.row(1)!!.findViewById<View>(R.id.tvDateHeader).visibility)

        awaitJoined()
        // Once the socket has joined, opening the chat must bring the server's unread count for
        // the conversation to zero, and the local unread list for user 2 too.
        assertTrue(waitUntil { callService("conversionlist", JSONObject().put("user_id", "1"))
            .getJSONArray("details").getJSONObject(0).getInt("unread_count") == 0 })
        assertEquals(0, RealmManager().getUnreadMessages(ALICE).size)
    }

    @Test
    fun aSentTextIsStoredAndTickedWhenTheServerHasIt() {
        // Opened as from the profile, with no conversation id; the test waits for the join so the
        // send goes over a live socket.
        val chat = open(chatWithAlice())
        awaitJoined()
        PartnerSocket().use { alice ->
            chat.findViewById<EditText>(R.id.etMessage).setText("On my way")
            chat.findViewById<Button>(R.id.ibtnSend).performClick()
            assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())

            assertTrue(waitUntil { chat.lastRow()?.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == "On my way" })
            // The tick changes to read once the server acks the message, and that ack also gives
            // the stored message conversation id 1.
            assertTrue(waitUntil { tickOf(chat.lastRow()!!) == R.drawable.ic_message_read })
            val sent = stored().single { it.message == "On my way" }
            assertTrue(sent.isMessageSent)
            assertEquals(1, sent.conversionId)
            assertEquals("On my way", alice.received.poll(10, TimeUnit.SECONDS)!!.getString("message"))
        }
    }

    @Test
    fun aTextSentWithoutTheSocketIsNotStored() {
        // The server property is saved and pointed at a local port with no listener, so the socket
        // never connects; finally restores it.
        val setting = System.getProperty("tagglife.server")
        System.setProperty("tagglife.server", "http://127.0.0.1:9")
        try {
            val chat = open(chatWithAlice())
            chat.findViewById<EditText>(R.id.etMessage).setText("Anyone?")
            chat.findViewById<Button>(R.id.ibtnSend).performClick()
            // Sending without a connection shows the no-connection alert and must not store the
            // text.
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(alert.isShowing)
            assertEquals(chat.getString(R.string.no_server_connection), shadowOf(alert).message.toString())
            assertTrue(stored().none { it.message == "Anyone?" })
        } finally {
            System.setProperty("tagglife.server", setting)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
    fun aPictureFromTheGalleryIsUploadedAndSent() {
        val chat = open(chatWithAlice())
        awaitJoined()
        PartnerSocket().use { alice ->
            pickPicture(chat)
            // The picture is uploaded and then sent over the socket, and the test waits until the
            // stored IMAGE message is marked sent.
            assertTrue(waitUntil { stored().any { it.messageType == "IMAGE" && it.isMessageSent } })
            val sent = stored().single { it.messageType == "IMAGE" }
            assertEquals(1, sent.chatMedia.mediaUploadStatus)
            // The sent picture is copied under the sent folder, and the server serves it under the
            // chat images path by the same name.
            assertTrue(File(FileIO.getSentFolderAbsolutePath(), sent.chatMedia.mediaUrl).length() > 0)
            assertEquals(200, serverGet("/TaggLife/WS/api/images/chat/images/" + sent.chatMedia.mediaUrl).first)
            val received = alice.received.poll(10, TimeUnit.SECONDS)!!
            assertEquals("IMAGE", received.getString("message_type"))
            // The partner receives the picture by the name it was stored under.
            assertEquals(sent.chatMedia.mediaUrl, received.getJSONObject("media").getString("chat_image"))
            assertTrue(waitUntil { chat.lastRow()?.let { tickOf(it) } == R.drawable.ic_message_read })
            assertEquals(View.GONE, chat.lastRow()!!.findViewById<View>(R.id.mProgressBar).visibility)
        }
    }

    @Test
    fun aFailedUploadMarksThePictureFailed() {
        val chat = open(chatWithAlice())
        awaitJoined()
        // Every request fails, the screen's own first fetch too if it is still on its way.
        withMockServer({ _, _ -> MockResponse().setResponseCode(500) }) {
            pickPicture(chat)
            // Upload status 2 marks the failed picture; the message stays unsent, its tick stays
            // ic_message_sent and no progress bar remains.
            assertTrue(waitUntil { stored().any { it.chatMedia.mediaUploadStatus == 2 } })
            assertFalse(stored().single { it.messageType == "IMAGE" }.isMessageSent)
            assertTrue(waitUntil { chat.lastRow() != null })
            assertEquals(R.drawable.ic_message_sent, tickOf(chat.lastRow()!!))
            assertEquals(View.GONE, chat.lastRow()!!.findViewById<View>(R.id.mProgressBar).visibility)
        }
    }

    @Test
    fun aLiveMessageIsShownAndRead_andInTheBackgroundItIsNotified() {
        val chat = openFromChatsTab()
        awaitJoined()
        PartnerSocket().use { alice ->
            alice.send("Are you there?")
            assertTrue(waitUntil { chat.texts().lastOrNull() == "Are you there?" })
            // A message that arrives while the chat is on screen is stored as read.
            assertTrue(stored().single { it.message == "Are you there?" }.messageRead)

            // With the app in the background, the next message stays unread and is notified
            // instead.
            appInForeground(false)
            alice.send("Still there?")
        }
        val notifications = shadowOf(chat.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The sender's notification is posted under the sender's id (2), together with one under
        // 1001.
        assertTrue(waitUntil { notifications.getNotification(ALICE) != null && notifications.getNotification(1001) != null })
        val notification = notifications.getNotification(ALICE)
        assertEquals("Alice Walker", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Still there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification's lines hold only the message that came while in the background, not
        // the earlier one that was read.
        assertEquals(listOf("Still there?"), notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertFalse(stored().single { it.message == "Still there?" }.messageRead)

        // the tap: splash, then main with the conversation, which opens the chat
        val tap = shadowOf(notification.contentIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().also { screens += it }.get()
        idleFor(3000)
        // The splash forwards to home, which carries the conversation on to the chat screen.
        val toMain = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().also { screens += it }.get()
        // (the home tab asks for the location permission first)
        val toChat = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == ChattingActivity::class.java.name }
        assertEquals(ALICE, toChat.getIntExtra("user_id", 0))
        assertEquals(1, toChat.getIntExtra("conversion_id", 0))
    }

    @Test
    fun aMessageArrivesOnce_overTheScreensOneConnection_whichClosesWithIt() {
        waitUntil(3000) { serverConnections() == 0 } // the connections of earlier tests close
        // The number of connections left open before this test, so only the screen's own
        // connection is counted.
        val before = serverConnections()
        val chat = open(chatWithAlice())
        awaitJoined()
        // A short real-time wait gives a second connection time to join if the screen opened one.
        Thread.sleep(500)
        assertEquals(1, joinedSockets(TESS))
        assertEquals(before + 1, serverConnections())
        PartnerSocket().use { it.send("Once") }
        assertTrue(waitUntil { chat.texts().lastOrNull() == "Once" })
        // The message must show once, not once per socket listener.
        assertEquals(1, chat.texts().count { it == "Once" })
        // Removed from screens so tearDown does not destroy it again; destroying it must close its
        // socket and connection within 3 s.
        screens.removeAt(0).pause().stop().destroy()
        assertTrue(waitUntil(3000) { joinedSockets(TESS) == 0 && serverConnections() == before })
    }

    @Test
    fun aReceivedPictureCanBeDownloadedOrCancelled() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val chat = open(chatWithAlice())
        awaitJoined()
        // Uploads a 64 KiB picture, and the partner sends it by its stored name.
        val first = uploadChatPicture()
        PartnerSocket().use { it.send("", picture = first) }
        // A received picture first shows the download button without a progress bar.
        assertTrue(waitUntil { chat.lastRow()?.findViewById<View>(R.id.tvDownload)?.visibility == View.VISIBLE })
        assertEquals(View.GONE, chat.lastRow()!!.findViewById<View>(R.id.mProgressBar).visibility)

        chat.lastRow()!!.findViewById<View>(R.id.tvDownload).performClick()
        val file = File(FileIO.getAppFolderAbsolutePath(), first)
        // The download must write all 65536 bytes and record progress 100, and the stored download
        // status then reads 3.
        assertTrue(waitUntil { file.length() == 64 * 1024L && stored().last().chatMedia.mediaDownloadProgress == 100 })
        assertEquals(3, stored().last().chatMedia.mediaDownloadStatus)
        assertTrue(waitUntil { chat.lastRow()?.findViewById<View>(R.id.tvDownload)?.visibility == View.GONE })
        assertEquals(View.GONE, chat.lastRow()!!.findViewById<View>(R.id.mProgressBar).visibility)
        // Once downloaded, the button hides and the image is shown fully opaque.
        assertEquals(1f, chat.lastRow()!!.findViewById<View>(R.id.ivImage).alpha)

        val second = uploadChatPicture()
        PartnerSocket().use { it.send("", picture = second) }
        assertTrue(waitUntil { chat.lastRow()?.findViewById<View>(R.id.tvDownload)?.visibility == View.VISIBLE &&
            stored().last().chatMedia.mediaUrl == second })
        val row = chat.lastRow()!!
        // The same row reference is used for the download and for the cancel right after it.
        row.findViewById<View>(R.id.tvDownload).performClick()
        row.findViewById<View>(R.id.tvCancel).performClick()
        idleFor(1000)
        assertTrue(waitUntil { chat.lastRow()?.findViewById<View>(R.id.tvDownload)?.visibility == View.VISIBLE })
        // After the cancel, no partial file is left, the download button comes back and the stored
        // status reads 3 again.
        assertFalse(File(FileIO.getAppFolderAbsolutePath(), second).exists())
        assertEquals(3, stored().last().chatMedia.mediaDownloadStatus)
    }

    @Test
    fun olderPagesLoadAtTheTop_untilAShortPage() {
        // Request bodies are recorded from the server's thread, so the list must be safe to write
        // from there.
        val requests = CopyOnWriteArrayList<JSONObject>()
        // The server's dates are formatted in UTC.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Even ids come from user 2 and odd ids from user 1; message id is created (30 - id)
        // minutes ago, so id 25 is 5 minutes old and id 1 is 29.
        fun message(id: Int) = JSONObject().put("unique_chat_id", "m$id").put("message_id", id).put("conversion_id", 1)
            .put("sender_id", if (id % 2 == 0) ALICE else TESS).put("receiver_id", if (id % 2 == 0) TESS else ALICE)
            .put("message", "Message $id").put("message_type", "TEXT").put("media", JSONObject())
            .put("created_date", utc.format(Date(System.currentTimeMillis() - (30 - id) * 60_000L))).put("is_read", 1)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the message-list service is answered; every other request gets a 404.
                if (request.path?.endsWith("Service=chatmessagelist") != true) return MockResponse().setResponseCode(404)
                val body = JSONObject(request.body.readUtf8()).also { requests += it }
                // the latest page of 20 (none newer than 25), then the 5 older ones
                val ids = if (body.getString("loading_type") == "0") maxOf(6, body.getInt("last_message_id") + 1)..25
                    else 1 until body.getInt("last_message_id")
                return MockResponse().setBody(JSONObject().put("status", 1).put("message", "")
                    .put("chat_list", JSONArray(ids.map { message(it) })).toString())
            }
        }
        server.start()
        val setting = System.getProperty("tagglife.server")
        // The app is pointed at the mock server; finally restores the setting and shuts the server
        // down.
        System.setProperty("tagglife.server", server.url("/").toString())
        try {
            val first = open(chatWithAlice())
            // The first open asks once, with type "0" and last id 0, and shows the 20 returned
            // messages.
            assertTrue(waitUntil { first.list.adapter!!.itemCount == 20 })
            assertEquals("0", requests.single().getString("loading_type"))
            assertEquals(0, requests.single().getInt("last_message_id"))
            // Opened again, the chat asks only for newer messages; that none came says nothing of older ones.
            screens.removeAt(0).pause().stop().destroy()
            val chat = open(chatWithAlice())
            // The second open asks for messages after id 25, gets none and still shows the 20
            // stored ones.
            assertTrue(waitUntil { requests.size == 2 })
            assertEquals(25, requests.last().getInt("last_message_id"))
            assertTrue(waitUntil { chat.list.adapter!!.itemCount == 20 })
            // Scrolling to position 19 brings the newest message, "Message 25", to the bottom.
            chat.list.scrollToPosition(19)
            assertTrue(waitUntil { chat.texts().lastOrNull() == "Message 25" })

            // Scrolling to the top shows the main date header and loads the older page: the
            // request names id 6, the oldest shown, and the list grows to 25.
            chat.list.scrollBy(0, -100_000)
            assertEquals("Today", chat.findViewById<TextView>(R.id.tvMainDateHeader).text.toString())
            assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvMainDateHeader).visibility)
            assertTrue(waitUntil { chat.list.adapter!!.itemCount == 25 })
            assertEquals(6, requests.last().getInt("last_message_id"))

            chat.list.scrollBy(0, -100_000)
            assertTrue(waitUntil { chat.texts().firstOrNull() == "Message 1" })
            // After the short page of 5 and another scroll to the top, no further request goes
            // out, so the types stay "0", "0", "1".
            idleFor(1000)
            assertEquals(listOf("0", "0", "1"), requests.map { it.getString("loading_type") })
        } finally {
            System.setProperty("tagglife.server", setting)
            server.shutdown()
        }
    }
}
