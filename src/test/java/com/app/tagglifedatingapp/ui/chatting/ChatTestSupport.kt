package com.app.tagglifedatingapp.ui.chatting

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.fragments.chatusers.view.ChatsUsers
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.app.tagglifedatingapp.waitUntil
import com.google.android.material.tabs.TabLayout
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Shared by the chat tests (ui/chatting, ui/fragments/chatusers): the stand-in server as the other
// user sees it, the process lifecycle, and the screens as Tess (seeded user 1) reaches them.

internal const val TESS = 1
internal const val ALICE = 2

private val http = OkHttpClient()

internal fun serverUrl(path: String) = System.getProperty("tagglife.server").trimEnd('/') + path

/** A REST call to the stand-in server, as another client would make it. */
internal fun callService(service: String, body: JSONObject): JSONObject = JSONObject(http.newCall(
    Request.Builder().url(serverUrl("/TaggLife/WS/api/Webservice.php?Service=$service"))
        .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
).execute().body()!!.string())

/** Uploads a picture as a chat file (uploadchatfile) and gives the name the server stored it under. */
internal fun uploadChatPicture(bytes: ByteArray = ByteArray(64 * 1024) { it.toByte() }): String {
    val part = MultipartBody.Part.createFormData("chat_media", "picture.jpg",
        RequestBody.create(MediaType.parse("image/*"), bytes))
    val answer = JSONObject(http.newCall(Request.Builder()
        .url(serverUrl("/TaggLife/WS/api/Webservice.php?Service=uploadchatfile"))
        .post(MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()).build()
    ).execute().body()!!.string())
    return answer.getJSONObject("media").getString("chat_image")
}

internal fun serverGet(path: String): Pair<Int, ByteArray> =
    http.newCall(Request.Builder().url(serverUrl(path)).build()).execute().use { it.code() to it.body()!!.bytes() }

/** How many chat sockets of [userId] have joined on the server. */
internal fun joinedSockets(userId: Int): Int =
    JSONObject(String(serverGet("/__sockets?user_id=$userId").second)).getInt("count")

/** How many socket.io connections the server has open, joined or not. */
internal fun serverConnections(): Int = JSONObject(String(serverGet("/__sockets").second)).getInt("connections")

/** Waits in real time, without running the main looper, until the screen's socket has joined. */
internal fun awaitJoined(userId: Int = TESS) {
    val end = System.currentTimeMillis() + 10_000
    while (joinedSockets(userId) == 0) {
        check(System.currentTimeMillis() < end) { "the chat socket never joined" }
        Thread.sleep(50)
    }
}

/** Another user's chat client (Alice by default) on a socket of its own. */
internal class PartnerSocket(private val userId: Int = ALICE) : Closeable {
    val received = LinkedBlockingQueue<JSONObject>()
    private val socket: Socket = IO.socket(serverUrl("/"), IO.Options().apply { forceNew = true })

    init {
        val joined = CountDownLatch(1)
        socket.on(Socket.EVENT_CONNECT) {
            socket.emit("JoinSocket", JSONObject().put("id", userId.toString()), Ack { joined.countDown() })
        }
        socket.on("ReceiveMessage") { received.add(JSONObject(it[0].toString())) }
        socket.connect()
        check(joined.await(10, TimeUnit.SECONDS)) { "the partner's socket never joined" }
    }

    /** Sends a text, or a picture stored by [uploadChatPicture], and gives the server's ack. */
    fun send(text: String, picture: String = "", to: Int = TESS): JSONObject {
        val ack = LinkedBlockingQueue<JSONObject>()
        socket.emit("SendNewMessage", JSONObject().put("sender_id", userId.toString()).put("receiver_id", to)
            .put("message", text).put("unique_chat_id", "partner-" + System.nanoTime())
            .put("message_type", if (picture.isEmpty()) "TEXT" else "IMAGE").put("media_name", picture)
            .put("message_type_caption", "").put("is_testdata", 1), Ack { ack.add(JSONObject(it[0].toString())) })
        return ack.poll(10, TimeUnit.SECONDS)!!
    }

    override fun close() {
        socket.disconnect()
    }
}

/** The process comes to the foreground (ON_START) or goes to the background (ON_STOP). */
internal fun appInForeground(foreground: Boolean) =
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
        .handleLifecycleEvent(if (foreground) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)

/** Tess signed in on a device with an empty chat store, the app in the foreground, the server's seed. */
internal fun freshStart() {
    resetServer()
    signIn("1")
    RealmManager().clearDatabase()
    ScreenDimensions.getScreenDimensions(RuntimeEnvironment.getApplication())
    appInForeground(true)
}

/** Closes the screens a test opened (their sockets with them) and puts the app in the background. */
internal fun closeAll(screens: List<ActivityController<out Activity>>) {
    screens.reversed().forEach { it.pause().stop().destroy() }
    appInForeground(false)
}

internal fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Selects the Chats tab and gives its list. */
internal fun chatsList(main: MainActivity): RecyclerView {
    main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
    val chats = main.supportFragmentManager.fragments.first { it is ChatsUsers }
    return chats.requireView().findViewById(R.id.rvList)
}

internal fun RecyclerView.row(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

/** Taps the first conversation of the Chats tab and gives the intent it starts. */
internal fun tapFirstConversation(main: MainActivity): Intent {
    val list = chatsList(main)
    check(waitUntil { list.row(0) != null })
    list.row(0)!!.findViewById<View>(R.id.llChatUser).performClick()
    return shadowOf(main).nextStartedActivity
}

/** The chat with Alice as the profile screen opens it: no conversation id yet. */
internal fun chatWithAlice(): ActivityController<ChattingActivity> = Robolectric.buildActivity(
    ChattingActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), ChattingActivity::class.java)
        .putExtra("user_id", ALICE).putExtra("user_name", "Alice Walker").putExtra("profile_pic", "user_2.png")
).setup()
