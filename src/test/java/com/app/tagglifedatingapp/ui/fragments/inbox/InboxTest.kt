package com.app.tagglifedatingapp.ui.fragments.inbox

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.fragments.inbox.view.Inbox
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.app.tagglifedatingapp.waitUntil
import com.bumptech.glide.request.RequestOptions
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// --- helpers for the Inbox tests ---------------------------------------------------------------

/** Signs in the seeded user (1 = Tess) on a fresh server, with what the splash would have set. */
internal fun freshSession(userId: String = "1", loginType: Int = 1) {
    resetServer()
    signIn(userId, loginType)
    TaggLifeApplication.instance.preference.setShowWelcomePopup()
    ScreenDimensions.getScreenDimensions(TaggLifeApplication.instance)
    AppConstants.requestOptions = RequestOptions()
}

/** Opens the Inbox tab of the main screen and taps [button]; returns the screen it starts, if any. */
@Suppress("UNCHECKED_CAST")
internal fun openFromInbox(button: Int): Activity? {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.navigateToPage(2)
    val inbox = main.supportFragmentManager.fragments.first { it is Inbox }
    while (shadowOf(main).nextStartedActivity != null) Unit // what the main screen itself started
    inbox.requireView().findViewById<View>(button).performClick()
    val next = shadowOf(main).nextStartedActivity ?: return null
    val screen = Class.forName(next.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(screen, next).setup().get()
}

/** A request to the stand-in server, as another user's app would send it. */
internal fun post(service: String, body: String): String {
    val url = java.net.URL(System.getProperty("tagglife.server").trimEnd('/') +
            "/TaggLife/WS/api/Webservice.php?Service=$service")
    return (url.openConnection() as java.net.HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toByteArray()) }
        inputStream.bufferedReader().use { it.readText() }.also { disconnect() }
    }
}

/** Points the app at a MockWebServer that answers each service with [answer] for the time of [block]. */
internal fun <T> withMockServer(answer: (service: String, body: String) -> MockResponse, block: () -> T): T {
    val server = MockWebServer()
    server.setDispatcher(object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            answer(request.requestUrl.queryParameter("Service") ?: "", request.body.readUtf8())
    })
    server.start()
    val setting = System.getProperty("tagglife.server")
    System.setProperty("tagglife.server", server.url("/").toString())
    try {
        return block()
    } finally {
        System.setProperty("tagglife.server", setting)
        server.shutdown()
    }
}

internal fun json(body: String) = MockResponse().setBody(body)

/** The list's row views, in order, once laid out. */
internal fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The row whose user name is [name], or null. */
internal fun row(list: RecyclerView, name: String): View? =
    rows(list).firstOrNull { it.findViewById<TextView>(R.id.tvUserName).text.toString() == name }

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Every text shown under [view] (a snackbar's message among them). */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Records the user ids of the app-wide "tag request accepted" broadcasts. */
internal fun acceptedBroadcasts(): MutableList<Int> {
    val ids = mutableListOf<Int>()
    LocalBroadcastManager.getInstance(TaggLifeApplication.instance).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ids.add(intent.getIntExtra("user_id", -1))
        }
    }, IntentFilter(AppConstants.BroadcastType.TAG_REQUEST_ACCEPTED))
    return ids
}

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    @Test
    fun aGuestIsRefusedEachInboxScreenWithTheGuestDialog() {
        freshSession("0", 3)
        for (button in listOf(R.id.btnNotification, R.id.btnTagManagement, R.id.btnMeetManagement)) {
            assertNull(openFromInbox(button))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(TaggLifeApplication.instance.getString(R.string.guest_login_message),
                shadowOf(dialog).message.toString())
            dialog.dismiss()
        }
    }
}
