/*
 * Keeps a socket connection open for chat screens, stores incoming and outgoing chat messages
 * through realmManager, and posts grouped notifications for messages that arrive while the app is
 * in the background. onCreate builds a SocketHandler, registers this activity as its listener and
 * as a process lifecycle observer, and then connects. After that, socket callbacks such as
 * onReceiveMessage and onSendMessage write to realmManager and notify an optional MessagesListener
 * on the UI thread. Subclasses set otherUserId and conversionId for the open chat and send through
 * sendTextMessage or sendImageAsMessage. A foreground flag, flipped by process start and stop
 * events, decides whether incoming messages count as read and whether a notification is posted.
 */
package com.app.tagglifedatingapp.ui.base

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.MediaDetails
import com.app.tagglifedatingapp.socket.io.SocketListener
import com.app.tagglifedatingapp.socket.io.handler.SocketHandler
import com.app.tagglifedatingapp.socket.io.socketconstants.SocketConstants
import com.app.tagglifedatingapp.ui.chatting.view.MessagesListener
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider

import io.socket.client.Socket

import org.json.JSONObject

/**
 * Subclasses must let onCreate run before using any protected helper, because socketHandler is
 * lateinit and is assigned only there.
 */
@SuppressLint("Registered")
open class SocketBaseActivity : BaseActivity(), SocketListener, LifecycleObserver {

    private var TAG = SocketBaseActivity::class.java.simpleName
    private lateinit var socketHandler: SocketHandler
    /**
     * Read once when the activity object is built, so outgoing JSON carries the user id as it was
     * at that moment.
     */
    private val senderId = preference.userId
    /**
     * Optional UI callback, set through setMessageListener; it is told when a message row is
     * written or a send is acknowledged.
     */
    private var messageListener: MessagesListener? = null
    /**
     * Id of the user whose chat is open, set by subclasses; incoming messages from this sender are
     * treated as read, and readMessages reports receipts for this user.
     */
    protected var otherUserId: Int = 0
    protected var conversionId: Int = 0
    /**
     * Runs the delayed readMessages call posted in onAppForeground.
     */
    private val handler = Handler()
    /**
     * Starts true and is then driven by process-wide ON_START and ON_STOP events, not by this
     * activity's own onStop.
     */
    private var appForegroundBackgroundStatus: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is registered before getSocketIoClient connects, so connection callbacks
        // already reach this activity.
        socketHandler = SocketHandler(preference.userId)
        socketHandler.setSocketListener(this)
        // Every instance of this class adds itself, so each one receives the process start and
        // stop events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        getSocketIoClient()
    }

    fun applicationDidEnterBackground() {

        Log.e("SocketBaseActivity","applicationDidEnterBackground:"+isAppIsInBackground(this).toString())

        // The socket is disconnected only when the ActivityManager check finds no foreground
        // process for this package; if that check throws, it returns false and the socket stays
        // up.
        if (isAppIsInBackground(this)) {
            if (socketHandler.socketIO != null) {
                socketHandler.socketIO!!.disconnect()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.v("SocketBaseActivity","onRestart:")
    }

    override fun isSocketConnected(isConnected: Boolean) {
        if (isConnected) {
            Log.v("SocketBaseActivity","Socket Connected ...:")
        } else {
            Logs.printMessages(TAG, "Socket Dis Connected ... ")
        }
    }

    override fun onStop() {
        super.onStop()
        Log.v("SocketBaseActivity","onStop")
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


    override fun onEvent(event: String, vararg response: Any) {

    }

    override fun onReadMessage(vararg response: Any) {

    }

    override fun onSocketConnectionError(vararg response: Any) {

    }

    override fun onJoinedSocket(response: JSONObject) {
        try {
            // optString returns an empty string for a missing key, so only an explicit "success"
            // status is logged.
            if (response.optString("status") == "success") {
                Logs.printMessages(TAG,"onJoinedSocket ---> Socket Connected...")
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * Builds a ChatMessages row from the payload, with defaults for missing keys, and stores it.
     * Messages from the open chat also send a read receipt and refresh the UI. When the app is in
     * the background, notifications are rebuilt for all unread messages. For example, if sender_id
     * 42 arrives while otherUserId is 42 and the app is in the foreground, messageRead is true and
     * readMessages emits a receipt. The same message in the background gets messageRead false and
     * a notification.
     */
    override fun onReceiveMessage(response: JSONObject) {
        try{
            val senderId = response.optInt("sender_id", 0)
            val receivedMessage = ChatMessages()
            receivedMessage.uniqueId = response.optString("unique_chat_id", "")
            receivedMessage.message = response.optString("message", "")
            receivedMessage.messageId = response.optInt("message_id", 0)
            receivedMessage.messageType = response.optString("message_type", "")
            receivedMessage.messageDate = response.optString("created_date", "")
            receivedMessage.receiverId = preference.userId.toInt()
            receivedMessage.senderId = senderId
            receivedMessage.conversionId = response.optInt("conversion_id", 0)
            receivedMessage.setNotMe()

            // Messages from other senders keep the read flag that ChatMessages starts with.
            if (senderId == otherUserId) {
                receivedMessage.messageRead = appForegroundBackgroundStatus
            }
            val media = response.optJSONObject("media")
            // An empty media object such as {} is skipped, and the message keeps its sent
            // message_type.
            if (media != null && media.length() > 0) {
                val chatMedia = MediaDetails()
                chatMedia.mediaUrl = media.optString("chat_image", "")
                // Every attached media is labelled IMAGE here, whatever message_type the payload
                // carried.
                chatMedia.setMediaType("IMAGE")
                receivedMessage.chatMedia = chatMedia
            }
            realmManager.insertOrUpdateMessage(receivedMessage)
            if (senderId == otherUserId) {
                // Runs after the insert, so the local readAllMessages call also covers the row
                // just stored.
                readMessages()
                runOnUiThread { messageListener?.onMessageInsertedToRealm() }
            }
            if (!appForegroundBackgroundStatus) {
                val chatConversion = realmManager.getChatConversion(response.optInt("conversion_id", -1))
                val messagesHashMap = realmManager.getUnreadMessagesForAllUsers()
                // If the conversation is not found, the !! throws and the catch block cancels the
                // realm transaction, so no notification is shown.
                showChatMessagesNotifications(messagesHashMap, chatConversion?.getProfilePic()!!)
            }

        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * The reply to an emitted message; updateMessage receives the whole response, and the listener
     * is told by the same unique_chat_id that sendTextMessage generated.
     */
    override fun onSendMessage(response: JSONObject) {
        Logs.printMessages(TAG, response.toString())
        try {
            val uniqueId = response.optString("unique_chat_id", "")
            realmManager.updateMessage(response)
            runOnUiThread {
                messageListener?.notifyMessageSent(uniqueId)
            }
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, e.message)
        }
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForeground() {
        // The handler posts readMessages 1500 ms later. If the socket is not connected by then, no
        // receipt is emitted, but local messages are still marked read because the flag is true.
        // An exception thrown inside the posted block is not caught by this try.
        appForegroundBackgroundStatus = true
        Logs.printMessages(TAG, "app_status : onAppForeground -- $appForegroundBackgroundStatus")
        try {
            handler.postDelayed({
                readMessages()
            }, 1500)

        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }

    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackground() {
        // While this is false, new messages from the open chat stay unread, readMessages skips the
        // local marking, and onReceiveMessage posts notifications.
        appForegroundBackgroundStatus = false
        Logs.printMessages(TAG, "app_status : onAppBackground -- $appForegroundBackgroundStatus")
    }

    /**
     * For each key, posts one inbox-style notification with the sender id as its notification id,
     * so a newer batch replaces that sender's earlier one. It then posts a group summary under the
     * fixed id mNotificationId, so later loop passes overwrite it. unReadMessage is a running
     * total: with keys for A holding 3 messages and B holding 2, the summary is built first with 3
     * and then with 5, and both times with a map size of 2.
     */
    private fun showChatMessagesNotifications(messagesHashMap: Map<String, List<ChatMessages>>, profileUrl: String) {
        try {
            val mNotificationId = 1001
            val channelId = "channel_id"
            val bundleChannelId = "bundle_channel_id"
            val channelName = "channel_name"
            val channelBundleName = "bundle_channel_name"
            val GROUP_KEY = getString(R.string.app_name) + "CHAT_NOTIFICATION_GROUP"
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both channels are created together whenever the app has fewer than two channels,
                // so the check assumes these two are the app's only channels.
                if (notificationManager.notificationChannels.size < 2) {
                    val newMessageNotificationChannel = NotificationChannel(bundleChannelId, channelBundleName, NotificationManager.IMPORTANCE_LOW)
                    notificationManager.createNotificationChannel(newMessageNotificationChannel)
                    val newMessageNotification = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                    notificationManager.createNotificationChannel(newMessageNotification)
                }
            }
            var unReadMessage = 0
            for (mapKey in messagesHashMap.keys) {
                // the key starts with the sender's user name, followed by "_"
                val messageKeyValue = mapKey.split("_")
                // A name that itself contains an underscore is cut at its first one; for example,
                // the key "ann_lee_5" gives "ann".
                val userName = messageKeyValue[0]
                val messageList = messagesHashMap[mapKey]
                unReadMessage += messageList!!.size
                // An empty list throws here, and the catch ends the loop, so the remaining senders
                // get no notification.
                val firstMessage = messageList[0]
                val conversionId = firstMessage.conversionId
                val senderId = firstMessage.senderId
                val messageCount = getString(R.string.total_unread_message, unReadMessage.toString(), messagesHashMap.size.toString())
                val intent = Intent(this, SplashActivity::class.java)
                intent.putExtra("notification_type", "CHAT_MESSAGE")
                intent.putExtra("user_id", senderId)
                intent.putExtra("user_name", userName)
                intent.putExtra("profile_pic", realmManager.getChatConversion(conversionId)?.getProfilePic() ?: profileUrl)
                intent.putExtra("conversion_id", conversionId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                val pendingIntent = PendingIntent.getActivity(this, senderId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                // The summary goes to the low-importance channel, while the per-sender
                // notification below goes to the high-importance one.
                val notificationBuilder = NotificationCompat.Builder(this, bundleChannelId)
                        .setGroup(GROUP_KEY)
                        .setContentTitle(userName)
                        .setContentText(firstMessage.message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setGroupSummary(true)
                        .setVibrate(longArrayOf(500, 500, 500))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(NotificationCompat.InboxStyle().setSummaryText(messageCount))
                        .setContentIntent(pendingIntent)

                val notificationBuilderCompat = NotificationCompat.Builder(this, channelId)
                        .setGroup(GROUP_KEY)
                        .setContentTitle(userName)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                        .setVibrate(longArrayOf(500, 500, 500))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setColor(ContextCompat.getColor(this, android.R.color.background_light))
                        .setContentText(if (firstMessage.messageType == "IMAGE") "Image" else firstMessage.message)
                        .setGroupSummary(false)

                val inBoxStyle = NotificationCompat.InboxStyle()
                if (messageList.size == 1) {
                    inBoxStyle.setSummaryText("New Message")
                } else {
                    inBoxStyle.setSummaryText(messageList.size.toString() + " New Messages")
                }

                for (message in messageList) {
                    // Each message adds one inbox line; a type outside these four adds an empty
                    // line.
                    val messageText = when(message.messageType){
                        "TEXT" -> message.message
                        "IMAGE" -> "Image"
                        "VIDEO" -> "Video"
                        "DOCUMENT" -> "Document"
                        else -> ""
                    }
                    inBoxStyle.addLine(messageText)
                }
                inBoxStyle.setBigContentTitle(userName)
                inBoxStyle.build()
                notificationBuilderCompat.setStyle(inBoxStyle)

                notificationBuilderCompat.setContentIntent(pendingIntent)

                // The child is posted before the summary, so the group summary always follows at
                // least one child in the group.
                notificationManager.notify(senderId, notificationBuilderCompat.build())
                notificationManager.notify(mNotificationId, notificationBuilder.build())
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    private fun isAppIsInBackground(context: Context): Boolean {
        try{
            Log.v("SocketBaseActivity","isAppIsInBackground:")
        var isInBackground = true
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // KITKAT_WATCH is API 20. Newer systems check whether any foreground process lists this
        // package, and older ones compare the package of the top running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }catch (e: java.lang.Exception){
            Logs.printMessages(TAG, e.message)
        }
        return false
    }

    /**
     * Connects when no socket exists and the shared isSocketConnecting flag is clear, or when a
     * socket exists but is disconnected. It returns the socket read before any connect call.
     */
    private fun getSocketIoClient(): Socket? {
        var socket = socketHandler.socketIO
        if (socket == null && !SocketConstants.IsSocketConnecting) {
            connectSocket()
        } else if (socket != null && !socket.connected()) {
            connectSocket()
        } else {
            Logs.printMessages(TAG, "Socke is already connected")
        }
        return socket
    }

    private fun connectSocket() {
        if (NetworkProvider.isConnected(this)) {
            socketHandler.connectSocket()
        } else {
            // Without network, nothing is attempted and the user only sees a toast; no retry is
            // scheduled here.
            Toast.makeText(this, R.string.no_server_connection, Toast.LENGTH_LONG).show()
        }
    }

    protected fun isSocketConnected(): Boolean {
        val socket = socketHandler.socketIO
        // Reports false when no socket has been created yet.
        return socket?.connected() ?: false
    }

    protected fun setMessageListener(messageListener: MessagesListener) {
        this.messageListener = messageListener
    }

    /**
     * The receipt is emitted only over a connected socket, but local marking depends only on the
     * foreground flag. Offline in the foreground, messages are marked read locally without telling
     * the server.
     */
    protected fun readMessages() {
        val socket = socketHandler.socketIO
        if (socket != null && socket.connected()) {
            val json = JSONObject()
            json.put("receiver_id", otherUserId)
            json.put("conversion_id", conversionId)
            socketHandler.emitReadMessages(json)
        }
        if (appForegroundBackgroundStatus) {
            realmManager.readAllMessages(otherUserId)
        }
    }

    protected fun sendTextMessage(message: String) {
        try {
            val socket = socketHandler.socketIO
            if (socket != null &&  socket.connected()) {
                // The unique id is built from otherUserId and links this local row to the server
                // reply handled in onSendMessage.
                val uniqueId = CommonUtility.getUniqueId(otherUserId.toString())
                val messageJson = JSONObject()
                messageJson.put("sender_id", senderId)
                messageJson.put("receiver_id", otherUserId)
                messageJson.put("message", message)
                messageJson.put("unique_chat_id", uniqueId)
                messageJson.put("message_type", "TEXT")
                messageJson.put("media_name", "")
                messageJson.put("message_type_caption", "")
                messageJson.put("is_testdata", SocketConstants.IS_TEST_DATA)
                val chatMessage = ChatMessages()
                chatMessage.uniqueId = uniqueId
                chatMessage.message = message
                chatMessage.conversionId = conversionId
                chatMessage.senderId = preference.userId.toInt()
                chatMessage.receiverId = otherUserId
                chatMessage.messageType = "TEXT"
                chatMessage.isMessageSent = false

                // The row is written with isMessageSent false before the emit, so it already
                // exists when onSendMessage passes the server reply to updateMessage.
                realmManager.insertOrUpdateMessage(chatMessage)
                socketHandler.emitNewMessage(messageJson)
                // This is called on the caller's thread, unlike the runOnUiThread calls used in
                // the socket callbacks.
                messageListener?.onMessageInsertedToRealm()
            } else {
                // Without a connected socket, nothing is stored; the user only gets an alert.
                CommonUtility.showAlert(this,R.string.send_message, getString(R.string.no_server_connection), false)
            }
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * Unlike sendTextMessage, this writes no row and only emits. The media URL is sent as
     * media_name under the unique id the caller passes in.
     */
    protected fun sendImageAsMessage(uniqueId: String, mediaDetails: MediaDetails) {
        try {
            val socket = socketHandler.socketIO
            if (socket != null && socket.connected()) {
                val messageJson = JSONObject()
                messageJson.put("sender_id", senderId)
                messageJson.put("receiver_id", otherUserId)
                messageJson.put("message", "")
                messageJson.put("unique_chat_id", uniqueId)
                messageJson.put("message_type", "IMAGE")
                messageJson.put("media_name", mediaDetails.mediaUrl)
                messageJson.put("message_type_caption", "")
                messageJson.put("is_testdata", SocketConstants.IS_TEST_DATA)
                socketHandler.emitNewMessage(messageJson)
            } else {
                CommonUtility.showAlert(this,R.string.send_message, getString(R.string.no_server_connection), false)
                // On failure, the media upload status of the row with this unique id is updated,
                // so the caller's record reflects that the send did not go out.
                realmManager.updateMediaUploadStatus(AppConstants.MediaStatus.MediaUploadFailed, uniqueId)
            }
        } catch (e: Exception) {
            realmManager.cancelTransaction()
            Logs.printMessages(TAG, e.message)
        }
    }

    protected fun disconnectSocket() {
        try {
            // Media status is updated before the disconnect, and it runs even when the socket is
            // already down.
            realmManager.updateMediaStatus()
            val socket = socketHandler.socketIO
            if (socket != null && socket.connected()) {
                socket.disconnect()
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }
}
