package com.app.tagglifedatingapp.database.manager

import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.ChatUser
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONObject

/**
 * The local chat store: conversations (ChatUser) and their messages (ChatMessages, found by unique id).
 * Results are live: they follow later writes. Download status: 0 running, 3 done or idle, 4 failed. Upload status:
 * 0 running, 1 sent, 2 failed.
 */
interface RealmInteractor {

    /** The Realm behind the live results; whoever holds this interactor closes it when done. */
    fun getRealm(): Realm

    /** Conversations, most recently changed first. */
    fun getChatConversions(): RealmResults<ChatUser>

    fun getChatConversion(conversionId: Int): ChatUser?

    fun saveConversations(chatUsers: List<ChatUser>)

    /** Stores the conversation described by ChatUser keys (the chat push). */
    fun saveConversation(json: JSONObject)

    /** All messages between the two users, oldest first. */
    fun getChatMessages(otherUserId: Int, userId: Int): RealmResults<ChatMessages>

    /** The newest [count] messages between the two users, oldest first. */
    fun getPreviousMessages(otherUserId: Int, userId: Int, count: Int): RealmResults<ChatMessages>

    fun getChatMessage(uniqueId: String): ChatMessages?

    /** The newest message sent to or by [userId]. */
    fun getLastMessageOfUser(userId: Int): ChatMessages?

    /** Messages from [otherUserId] not read yet. */
    fun getUnreadMessages(otherUserId: Int): RealmResults<ChatMessages>

    /** Unread received messages by sender, oldest first, keyed "<sender's name>_<sender id>". */
    fun getUnreadMessagesForAllUsers(): Map<String, List<ChatMessages>>

    fun insertOrUpdateMessage(message: ChatMessages)

    /** Stores messages the server sent (chat_list). */
    fun insertOrUpdateMessages(messages: List<ChatMessages>)

    /** Stores a message described by the server's message keys (the chat push). */
    fun insertOrUpdateMessageFromJson(json: JSONObject)

    /** Applies the server's answer to a sent message (the SendNewMessage ack), found by its unique_chat_id. */
    fun updateMessage(socketAck: JSONObject)

    /** Marks every message from [otherUserId] read. */
    fun readAllMessages(otherUserId: Int)

    fun updateMediaName(mediaName: String, uniqueId: String)

    fun updateMediaUploadStatus(status: Int, uniqueId: String)

    fun updateDownloadStatus(status: Int, uniqueId: String)

    fun updateDownloadProgress(progress: Int, uniqueId: String)

    /** Marks uploads and downloads still shown as running as failed: nothing runs them any more. */
    fun updateMediaStatus()

    /** Cancels a write left open on the calling thread. */
    fun cancelTransaction()

    /** Deletes everything stored (sign-out). */
    fun clearDatabase()
}
