/*
 * Turns Firebase Cloud Messaging traffic into app actions: it stores each new device token and
 * converts incoming data messages into system notifications or in-app broadcasts.
 * onMessageReceived acts only for a logged-in, non-guest user. It parses the JSON string under the
 * "data" key and dispatches on its notification_type to one prepare method per type. Tag requests
 * and acceptances go through showNotification, which posts one alert per message on a single app
 * channel. Chat messages are first written to Realm, then every unread message is re-read and
 * shown as one grouped notification per sender plus a shared summary, while meet events only send
 * broadcasts.
 */
package com.app.tagglifedatingapp.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.database.manager.RealmInteractor
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.random.Random

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = MyFirebaseMessagingService::class.java.simpleName!!
    /**
     * Read once when the service object is built, so TaggLifeApplication.instance must already be
     * set by then; every handler below checks its login type and notification toggles.
     */
    private val preference = TaggLifeApplication.instance.preference

    /**
     * Called by Firebase when a registration token is issued or rotated; saving it in preferences
     * lets other code read the current token from there.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.e("VKA122", token!!)
        preference.deviceToken = token.toString()
    }

    /**
     * Only data payloads are used: the "data" entry must hold a JSON object string with a
     * notification_type field. Nothing happens when loginType is LOGIN_AS_GUEST or 0, and any
     * exception thrown while handling is logged and the message is dropped.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        try {

            Logs.printMessages(TAG, "e aaviii, e e aavviiiiiiii ...");
            if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST && preference.loginType != 0) {
                val dataJson = remoteMessage?.data?.get("data")
                val notificationData = remoteMessage?.data?.toString().orEmpty()
                Logs.printMessages(TAG, notificationData)

                if (dataJson != null) {
                    // JSONObject throws on a string that is not valid JSON; the outer catch logs
                    // it.
                    val jsonObject = JSONObject(dataJson)
                    Logs.printMessages(
                        TAG,
                        "--------------------" + jsonObject.optString("notification_type")
                    );
                    val notificationType = jsonObject.optString("notification_type")
                    // Unrecognised types are ignored. Tag and chat types honour the user's
                    // notification toggles, while the three meet types are handled regardless of
                    // them.
                    when (notificationType) {
                        "SEND_REQUEST" -> {
                            if (preference.isTagNotificationEnabled) {
                                prepareTagNotification(jsonObject)
                            }
                        }
                        "REQUEST_ACCEPT" -> {
                            if (preference.isTagNotificationEnabled) {
                                prepareTagRequestAcceptedNotification(jsonObject)
                            }
                        }
                        "CHAT_MESSAGE" -> {
                            if (preference.isMessagesNotificationEnabled) {
                                prepareChatMessageNotification(jsonObject)
                            }
                        }
                        "MEET_REQUEST" -> {
                            // A missing user_info still sends the broadcast, built from an empty
                            // object so every field takes its default.
                            prepareMeetRequestData(jsonObject.optJSONObject("user_info") ?: JSONObject())
                        }
                        "MEET_ACCEPT" -> {
                            prepareMeetRequestAcceptedNotification(jsonObject)
                        }
                        "MEET_CANCEL" -> {
                            prepareMeetRequestCanceledNotification(jsonObject)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * Builds the title as "first last" from user_info with empty defaults, so a payload with only
     * first_name "Ann" is titled "Ann " (trailing space). The sender's user_id, 0 when absent,
     * goes into the tap intent from CommonUtility; showNotification later reads that intent's
     * user_id extra as its PendingIntent request code.
     */
    private fun prepareTagNotification(jsonObject: JSONObject) {
        try {
            val userInfoJson = jsonObject.optJSONObject("user_info")
            if (userInfoJson != null) {
                val userFName = userInfoJson.optString("first_name", "")
                val userLName = userInfoJson.optString("last_name", "")
                val userName = "$userFName $userLName"
                val body = getString(R.string.tag_request_notification_message, userName)
                showNotification(
                    userName, body, CommonUtility.createNotificationIntent(
                        this,
                        "com.app.tagglifedatingapp.BroadcastType.TagRequest",
                        userInfoJson.optInt("user_id", 0)
                    )
                )
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, "Tag_Notification -- ${e.message}")
        }
    }

    /**
     * Same flow as prepareTagNotification but with the accepted-message string and "App User"
     * defaults. A payload with only first_name "Ann" is therefore titled "Ann App User".
     */
    private fun prepareTagRequestAcceptedNotification(jsonObject: JSONObject) {
        try {
            val userInfoJson = jsonObject.optJSONObject("user_info")
            if (userInfoJson != null) {
                val userFName = userInfoJson.optString("first_name", "App User")
                val userLName = userInfoJson.optString("last_name", "App User")
                val userName = "$userFName $userLName"
                val body = getString(R.string.tag_request_accepted_notification_message, userName)
                showNotification(
                    userName, body, CommonUtility.createNotificationIntent(
                        this,
                        "com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted",
                        userInfoJson.optInt("user_id", 0)
                    )
                )
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, "Tag_Notification -- ${e.message}")
        }
    }

    /**
     * Sends a broadcast with the MEET_REQUEST action instead of a notification, for whatever
     * receiver is registered for that action. Unlike the tag flows, user_id travels here as a
     * String extra. Example: first_name " Ann " and no last_name give firstName "Ann", lastName ""
     * and "Ann ", which the final trim turns into user_name "Ann".
     */
    private fun prepareMeetRequestData(jsonObject: JSONObject?) {
        val firstName = jsonObject?.optString("first_name", "App User")?.trim()
        val lastName = jsonObject?.optString("last_name", "")?.trim()
        val userName = "${firstName.orEmpty()} $lastName"
        val userImageUrl =  jsonObject?.optString("profile_pic", "")?.trim()
        val intent = Intent("com.app.tagglifedatingapp.BroadcastType.MEET_REQUEST")
        intent.putExtra(
            "user_id", jsonObject?.optString("user_id", "")?.trim()
        )
        intent.putExtra("user_name", userName.trim())
        intent.putExtra("profile_pic", userImageUrl)
        sendBroadcast(intent)
    }

    private fun prepareMeetRequestAcceptedNotification(jsonObject: JSONObject) {
        try {
            val userInfoJson = jsonObject.optJSONObject("user_info")
            if (userInfoJson != null) {
                // No notification is shown: createNotificationIntent sends the local broadcast that
                // the waiting meet screen and profile listen for, and the returned Intent is unused.
                CommonUtility.createNotificationIntent(
                    this,
                    "com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT",
                    userInfoJson.optInt("user_id", 0)
                )
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, "Tag_Notification -- ${e.message}")
        }
    }

    /**
     * Mirrors the meet-accept handler with the MEET_CANCEL action: no notification is posted, and
     * the returned Intent is dropped.
     */
    private fun prepareMeetRequestCanceledNotification(jsonObject: JSONObject) {
        try {
            val userInfoJson = jsonObject.optJSONObject("user_info")
            if (userInfoJson != null) {
                CommonUtility.createNotificationIntent(
                    this,
                    "com.app.tagglifedatingapp.BroadcastType.MEET_CANCEL",
                    userInfoJson.optInt("user_id", 0)
                )
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, "Tag_Notification -- ${e.message}")
        }
    }

    /**
     * Persists the incoming chat message, then redraws every chat notification from the database,
     * so the notifications show all unread messages and not only this one. A new RealmManager is
     * made for each call and its Realm is closed at the end.
     */
    private fun prepareChatMessageNotification(jsonObject: JSONObject) {
        val realmInteractor: RealmInteractor = RealmManager()
        try {
            val chatConversion =
                realmInteractor.getChatConversion(jsonObject.optInt("conversion_id", 0))
            // The conversation is stored only when its conversion_id (0 when missing) is not yet
            // known. Saving it before the message lets later lookups find it, such as the profile
            // picture read in showChatMessagesNotifications.
            if (chatConversion == null) {
                realmInteractor.saveConversation(jsonObject)
            }
            realmInteractor.insertOrUpdateMessageFromJson(jsonObject)
            val unReadMessages = realmInteractor.getUnreadMessagesForAllUsers()
            showChatMessagesNotifications(unReadMessages, realmInteractor)
        } catch (e: Exception) {
            // Called on any failure in the steps above, before the Realm is closed below.
            realmInteractor.cancelTransaction()
            Logs.printMessages(TAG, e.message)
        }
        // Sits outside the try/catch, so it also runs after a logged failure. It must stay after
        // showChatMessagesNotifications, which still reads through realmInteractor.
        realmInteractor.getRealm().close()
    }

    /**
     * Posts one alert for the tag flows. On Android O and later the channel id is always the app
     * name, so every call targets the same channel. Re-creating it passes the current title and
     * body as name and description, with the same high importance each time.
     */
    private fun showNotification(title: String, body: String, intent: Intent) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    getString(R.string.app_name),
                    title,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = body
                channel.enableVibration(true)
                channel.enableLights(true)
                channel.setShowBadge(false)
                channel.lightColor = Color.RED
                channel.lockscreenVisibility =
                    NotificationCompat.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(
                    this,
                    getString(R.string.app_name)
                )
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(Color.TRANSPARENT)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH)
            }
            // The sender's id as request code keeps each sender's tap intent (and its extras) apart;
            // FLAG_ONE_SHOT means the tap intent can fire once.
            val pendingIntent = PendingIntent.getActivity(
                this, intent.getIntExtra("user_id", 0), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setSound(
                RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION
                )
            )
            // The pattern alternates wait and vibrate, each lasting 500 ms.
            notificationBuilder.setVibrate(longArrayOf(500, 500, 500, 500))
            notificationBuilder.setLights(4, 500, 500)
            notificationBuilder.setSound(soundUri)
            notificationBuilder.setSound(soundUri)
            // A fresh random id keeps each alert separate instead of replacing the previous one;
            // only an equal random id would replace an earlier alert.
            notificationManager.notify(Random.nextInt(), notificationBuilder.build())
        } catch (e: Exception) {
            println("TAG --> ${e.message}")
        }
    }

    /**
     * Rebuilds the chat notifications from unreadMessages. Each key identifies one sender, and
     * each list must be non-empty because its first element is read. Every sender gets a
     * high-importance notification with id senderId, so a new message replaces that sender's
     * earlier one. All of them share GROUP_KEY and one summary notification with id 1001.
     */
    private fun showChatMessagesNotifications(
        unreadMessages: Map<String, List<ChatMessages>>,
        realmInteractor: RealmInteractor
    ) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannels = notificationManager.notificationChannels
                // Creates the low-importance summary channel and the high-importance message
                // channel when fewer than two channels exist for the app.
                if (notificationChannels.size < 2) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            "bundle_channel_id", "bundle_channel_name", NotificationManager.IMPORTANCE_LOW
                        )
                    )
                    val messageChannel = NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH)
                    notificationManager.createNotificationChannel(messageChannel)
                }
            }
            val GROUP_KEY = getString(R.string.app_name) + "JANE_DOE"

            // Running total across senders. With senders holding 2 and 3 unread messages, the
            // summary text is built first with 2 and then with 5 messages, each time with 2
            // conversations, and the last posted version stays.
            var totalMessages = 0
            for (entry in unreadMessages.entries) {
                // The key starts with the sender's name, followed by "_"
                val userName = entry.key.split("_")[0]
                val userMessages = unreadMessages[entry.key]!!
                val userMessagesSize = userMessages.size
                totalMessages += userMessagesSize

                // The sender, conversation and preview text all come from the first message in the
                // sender's list.
                val firstMessage = userMessages[0]
                val conversionId = firstMessage.conversionId
                val senderId = firstMessage.senderId

                val totalUnReadMessagesTitle = getString(
                    R.string.total_unread_message,
                    "$totalMessages",
                    "${unreadMessages.size}"
                )

                // Tapping opens SplashActivity with the routing extras for this chat. CLEAR_TOP
                // with SINGLE_TOP reuses an instance already on top instead of stacking a new one.
                // profile_pic is null when the conversation is not stored.
                val splashActivityIntent = Intent(this, SplashActivity::class.java).apply {
                    putExtra("notification_type", "CHAT_MESSAGE")
                    putExtra("user_id", senderId)
                    putExtra("user_name", userName)
                    putExtra("profile_pic", realmInteractor.getChatConversion(conversionId)?.getProfilePic())
                    putExtra("conversion_id", conversionId)
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                // The sender's id as request code gives each sender's notification its own
                // PendingIntent; the summary opens the conversation of the last sender processed.
                val pendingIntent = PendingIntent.getActivity(this, senderId, splashActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                // The summary goes on the quiet bundle channel and is re-posted on every pass
                // under id 1001. The last sender's name, first message and tap intent are what
                // remain visible.
                val summaryNotification = NotificationCompat.Builder(this, "bundle_channel_id")
                    .setGroup(GROUP_KEY).setContentTitle(userName)
                    .setContentText(firstMessage.message).setSmallIcon(R.mipmap.ic_launcher)
                    .setGroupSummary(true)
                    .setVibrate(longArrayOf(500, 500, 500))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(NotificationCompat.InboxStyle().setSummaryText(totalUnReadMessagesTitle))
                    .setContentIntent(pendingIntent)
                    .build()


                // The per-sender notification shows "Image" as its preview for an IMAGE first
                // message, and the message text otherwise.
                val builder = NotificationCompat.Builder(this, "channel_id").setGroup(GROUP_KEY)
                    .setContentTitle(userName).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            this.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setVibrate(longArrayOf(500, 500, 500)).setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(this, android.R.color.background_light))
                    .setContentText(
                        if (firstMessage.messageType == "IMAGE") "Image" else firstMessage.message
                    )
                    .setGroupSummary(false)

                val inboxStyle = NotificationCompat.InboxStyle()
                // One message gives "New Message", and three give "3 New Messages".
                if (userMessagesSize == 1) {
                    inboxStyle.setSummaryText("New Message")
                } else {
                    inboxStyle.setSummaryText("$userMessagesSize New Messages")
                }
                for (message in userMessages) {
                    // Types outside the four listed add an empty line, so each message still gets
                    // one row in the expanded view.
                    val line = when (message.messageType) {
                        "TEXT" -> message.message
                        "IMAGE" -> "Image"
                        "VIDEO" -> "Video"
                        "DOCUMENT" -> "Document"
                        else -> ""
                    }
                    inboxStyle.addLine(line)
                }
                inboxStyle.setBigContentTitle(userName)
                inboxStyle.build()
                builder.setStyle(inboxStyle)
                builder.setContentIntent(pendingIntent)
                // Using senderId as the id means a later run for the same sender replaces this
                // notification rather than adding a new one.
                notificationManager.notify(senderId, builder.build())

                notificationManager.notify(1001, summaryNotification)
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }
}
