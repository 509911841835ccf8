package com.app.tagglifedatingapp.models

import com.app.tagglifedatingapp.utility.CommonUtility
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Realm-persisted chat message; unique_chat_id is the primary key, so saving a message again with the same id
 * replaces the stored one. Gson fills it from the server's message JSON (chat_list, the chat push) by the
 * serialized names below.
 */
@RealmClass
open class ChatMessages : RealmObject() {

    @PrimaryKey
    @SerializedName("unique_chat_id")
    var uniqueId: String = ""
    @SerializedName("message_id")
    var messageId: Int = 0
    @SerializedName("conversion_id")
    var conversionId: Int = 0
    @SerializedName("sender_id")
    var senderId: Int = 0
    @SerializedName("receiver_id")
    var receiverId: Int = 0
    var message: String = ""
    @SerializedName("message_type")
    var messageType: String = ""
    @SerializedName("media")
    var chatMedia: MediaDetails = MediaDetails()
    /**
     * UTC, yyyy-MM-dd HH:mm:ss, as the server writes it. A message built on this device is stamped now until the
     * server's date replaces it, so it sorts and shows as the newest one.
     */
    @SerializedName("created_date")
    var createdDate: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * 1 once read. The server sends is_read as 0/1.
     */
    @SerializedName("is_read")
    var readStatus: Int = 0
    /**
     * 1 for a message this user sent, 0 for a received one.
     */
    var isMe: Int = 1
    var isMessageSent: Boolean = false

    /**
     * The same value as createdDate, under the name the socket handler writes.
     */
    var messageDate: String
        get() = createdDate
        set(value) {
            createdDate = value
        }

    var messageRead: Boolean
        get() = readStatus == 1
        set(value) {
            readStatus = if (value) 1 else 0
        }

    fun setNotMe() {
        isMe = 0
    }

    /**
     * The message's local date in [format], e.g. "MM/dd/yyyy", used to group messages by day.
     */
    fun getDateHeader(format: String): String = CommonUtility.gmtOrUtcToLocalDate(format, createdDate)
}
