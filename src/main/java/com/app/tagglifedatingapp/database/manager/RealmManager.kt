package com.app.tagglifedatingapp.database.manager

import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.models.MediaDetails
import com.app.tagglifedatingapp.utility.AppConstants
import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import org.json.JSONObject

/**
 * RealmInteractor on the default Realm (RealmConfig). A Realm instance may be used only on the thread that opened
 * it. The manager's own instance is opened on the thread that builds the manager (the main thread for activities and
 * fragments) and backs the live results. Writes, and reads asked for on another thread (socket callbacks), use that
 * thread's own instance; such a read hands back copies, since managed objects end with their instance.
 */
class RealmManager : RealmInteractor {

    private val realm: Realm = Realm.getDefaultInstance()
    private val realmThread: Thread = Thread.currentThread()

    override fun getRealm(): Realm = realm

    override fun getChatConversions(): RealmResults<ChatUser> =
        realm.where(ChatUser::class.java).sort("modified_date", Sort.DESCENDING).findAll()

    override fun getChatConversion(conversionId: Int): ChatUser? = readFirst {
        it.where(ChatUser::class.java).equalTo("conversion_id", conversionId).findFirst()
    }

    override fun saveConversations(chatUsers: List<ChatUser>) = write { it.copyToRealmOrUpdate(chatUsers) }

    override fun saveConversation(json: JSONObject) {
        val chatUser = Gson().fromJson(json.toString(), ChatUser::class.java)
        write { it.copyToRealmOrUpdate(chatUser) }
    }

    override fun getChatMessages(otherUserId: Int, userId: Int): RealmResults<ChatMessages> =
        conversation(realm, otherUserId, userId).sort(BY_DATE, OLDEST_FIRST).findAll()

    override fun getPreviousMessages(otherUserId: Int, userId: Int, count: Int): RealmResults<ChatMessages> =
        conversation(realm, otherUserId, userId).sort(BY_DATE, NEWEST_FIRST).limit(count.toLong())
            .sort(BY_DATE, OLDEST_FIRST).findAll()

    override fun getChatMessage(uniqueId: String): ChatMessages? = readFirst { message(it, uniqueId) }

    override fun getLastMessageOfUser(userId: Int): ChatMessages? = readFirst {
        it.where(ChatMessages::class.java).equalTo("senderId", userId).or().equalTo("receiverId", userId)
            .sort(BY_DATE, NEWEST_FIRST).findFirst()
    }

    override fun getUnreadMessages(otherUserId: Int): RealmResults<ChatMessages> =
        realm.where(ChatMessages::class.java).equalTo("senderId", otherUserId).equalTo("readStatus", 0).findAll()

    override fun getUnreadMessagesForAllUsers(): Map<String, List<ChatMessages>> = onCallingThread { realm ->
        val unread = realm.where(ChatMessages::class.java).equalTo("isMe", 0).equalTo("readStatus", 0)
            .sort(BY_DATE, OLDEST_FIRST).findAll()
        realm.copyFromRealm(unread).groupBy { it.senderId }.mapKeys { (senderId, _) ->
            val sender = realm.where(ChatUser::class.java).equalTo("other_user_id", senderId).findFirst()
            (sender?.getUserName() ?: "App User") + "_" + senderId
        }
    }

    override fun insertOrUpdateMessage(message: ChatMessages) = write { saveMessage(it, message) }

    override fun insertOrUpdateMessages(messages: List<ChatMessages>) {
        val userId = userId()
        write { realm -> messages.forEach { saveMessage(realm, fromServer(it, userId)) } }
    }

    override fun insertOrUpdateMessageFromJson(json: JSONObject) {
        val message = Gson().fromJson(json.toString(), ChatMessages::class.java)
        write { saveMessage(it, fromServer(message, userId())) }
    }

    /**
     * An ack that carries the stored message's id means the server has the message: its id, conversation and date
     * are taken and it is marked sent (a picture's upload too). Any other ack marks a picture's upload failed.
     */
    override fun updateMessage(socketAck: JSONObject) = write { realm ->
        val message = message(realm, socketAck.optString("unique_chat_id")) ?: return@write
        val isImage = message.messageType == "IMAGE"
        if (socketAck.optInt("message_id", 0) <= 0) {
            if (isImage) message.chatMedia.mediaUploadStatus = AppConstants.MediaStatus.MediaUploadFailed
            return@write
        }
        message.messageId = socketAck.optInt("message_id")
        message.conversionId = socketAck.optInt("conversion_id", message.conversionId)
        message.createdDate = socketAck.optString("created_date", message.createdDate)
        message.isMessageSent = true
        if (isImage) message.chatMedia.mediaUploadStatus = AppConstants.MediaStatus.MediaUploadSuccess
    }

    override fun readAllMessages(otherUserId: Int) = write { realm ->
        realm.where(ChatMessages::class.java).equalTo("senderId", otherUserId).equalTo("readStatus", 0).findAll()
            .forEach { it.messageRead = true }
    }

    override fun updateMediaName(mediaName: String, uniqueId: String) =
        updateMedia(uniqueId) { it.mediaUrl = mediaName }

    override fun updateMediaUploadStatus(status: Int, uniqueId: String) =
        updateMedia(uniqueId) { it.mediaUploadStatus = status }

    override fun updateDownloadStatus(status: Int, uniqueId: String) =
        updateMedia(uniqueId) { it.mediaDownloadStatus = status }

    override fun updateDownloadProgress(progress: Int, uniqueId: String) =
        updateMedia(uniqueId) { it.mediaDownloadProgress = progress }

    override fun updateMediaStatus() = write { realm ->
        realm.where(MediaDetails::class.java).equalTo("mediaUploadStatus", AppConstants.MediaStatus.MediaUploading).findAll()
            .forEach { it.mediaUploadStatus = AppConstants.MediaStatus.MediaUploadFailed }
        realm.where(MediaDetails::class.java).equalTo("mediaDownloadStatus", AppConstants.MediaStatus.MediaDownloading).or().equalTo("mediaDownloadStatus", AppConstants.MediaStatus.MediaDownloadInProgress)
            .findAll().forEach {
                it.mediaDownloadStatus = AppConstants.MediaStatus.MediaDownloadFailed
                it.mediaDownloadProgress = 0
            }
    }

    override fun cancelTransaction() = onCallingThread { if (it.isInTransaction) it.cancelTransaction() }

    override fun clearDatabase() = write { it.deleteAll() }

    /**
     * Stores [message] over any stored one with its unique id, keeping what only this device knows of it: that it
     * was read, and where its picture's download stands. A message without a conversation id takes that of the
     * conversation with its other user.
     */
    private fun saveMessage(realm: Realm, message: ChatMessages) {
        message(realm, message.uniqueId)?.let { stored ->
            if (stored.messageRead) message.messageRead = true
            message.chatMedia.mediaPath = stored.chatMedia.mediaPath
            message.chatMedia.mediaDownloadStatus = stored.chatMedia.mediaDownloadStatus
            message.chatMedia.mediaDownloadProgress = stored.chatMedia.mediaDownloadProgress
        }
        if (message.conversionId == 0) {
            val otherUserId = if (message.isMe == 1) message.receiverId else message.senderId
            val conversation = realm.where(ChatUser::class.java).equalTo("other_user_id", otherUserId).findFirst()
            message.conversionId = conversation?.getConversionId() ?: 0
        }
        realm.copyToRealmOrUpdate(message)
    }

    /** A message the server sent is sent; one whose sender is not this user was received. */
    private fun fromServer(message: ChatMessages, userId: Int): ChatMessages {
        if (message.senderId != userId) message.setNotMe()
        message.isMessageSent = true
        if (message.chatMedia.mediaUrl.isNotEmpty()) message.chatMedia.mediaUploadStatus = AppConstants.MediaStatus.MediaUploadSuccess
        return message
    }

    private fun updateMedia(uniqueId: String, update: (MediaDetails) -> Unit) = write { realm ->
        message(realm, uniqueId)?.let { update(it.chatMedia) }
    }

    /** Messages between the two users, either way. */
    private fun conversation(realm: Realm, otherUserId: Int, userId: Int): RealmQuery<ChatMessages> =
        realm.where(ChatMessages::class.java)
            .beginGroup().equalTo("senderId", otherUserId).equalTo("receiverId", userId).endGroup()
            .or()
            .beginGroup().equalTo("senderId", userId).equalTo("receiverId", otherUserId).endGroup()

    private fun message(realm: Realm, uniqueId: String): ChatMessages? =
        realm.where(ChatMessages::class.java).equalTo("uniqueId", uniqueId).findFirst()

    private fun userId(): Int = TaggLifeApplication.instance.preference.userId.toIntOrNull() ?: 0

    /** Runs [transaction] in a write on the calling thread's Realm. */
    private fun write(transaction: Realm.Transaction) =
        Realm.getDefaultInstance().use { it.executeTransaction(transaction) }

    private fun <T> onCallingThread(block: (Realm) -> T): T =
        if (Thread.currentThread() === realmThread) block(realm) else Realm.getDefaultInstance().use(block)

    private fun <E : RealmObject> readFirst(query: (Realm) -> E?): E? =
        if (Thread.currentThread() === realmThread) {
            query(realm)
        } else {
            Realm.getDefaultInstance().use { threadRealm -> query(threadRealm)?.let { threadRealm.copyFromRealm(it) } }
        }

    private companion object {
        val BY_DATE = arrayOf("createdDate", "messageId")
        val OLDEST_FIRST = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        val NEWEST_FIRST = arrayOf(Sort.DESCENDING, Sort.DESCENDING)
    }
}
