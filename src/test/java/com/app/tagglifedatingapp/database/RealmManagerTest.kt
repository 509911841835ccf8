/*
 * Checks RealmManager against a chat store that is emptied before every test, with user 1 signed
 * in. received() builds a message as the server would send it, and insertOrUpdateMessageFromJson
 * stores it; the first test then follows per-sender unread counts through readAllMessages and a
 * resend of an already read message. The second test stores two outgoing messages built in code
 * and applies socket acks to them through updateMessage. An ack with ids marks its message sent,
 * and an ack with status "error" leaves the message unsent with its picture's upload status at 2.
 */
package com.app.tagglifedatingapp.database

import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    private lateinit var realmManager: RealmManager

    /**
     * Signs in as user 1 before the manager is built, then clears the database, so no test sees
     * messages left by an earlier one.
     */
    @Before
    fun emptyStore() {
        signIn("1")
        realmManager = RealmManager()
        realmManager.clearDatabase()
    }

    /**
     * Every message goes from `from` to user 1 and is unread. message_id is the low 16 bits of the
     * id's hash, so the same uniqueId always gives the same message_id, which lets the resend of
     * "a1" below match the stored row.
     */
    private fun received(uniqueId: String, from: Int, date: String) = JSONObject()
        .put("unique_chat_id", uniqueId).put("message_id", uniqueId.hashCode() and 0xffff).put("conversion_id", 7)
        .put("sender_id", from).put("receiver_id", 1).put("message", "hi").put("message_type", "TEXT")
        .put("created_date", date).put("is_read", 0)

    @Test
    fun unreadMessagesAreCountedPerSenderUntilRead() {
        realmManager.insertOrUpdateMessageFromJson(received("a1", 2, "2026-01-01 10:00:00"))
        realmManager.insertOrUpdateMessageFromJson(received("a2", 2, "2026-01-01 10:01:00"))
        realmManager.insertOrUpdateMessageFromJson(received("b1", 3, "2026-01-01 10:02:00"))
        val unread = realmManager.getUnreadMessages(2)
        assertEquals(2, unread.size)
        // Unread messages are grouped under a key built from the sender id: senders 2 and 3 give
        // two keys, and sender 2's key holds both of its messages.
        assertEquals(setOf("App User_2", "App User_3"), realmManager.getUnreadMessagesForAllUsers().keys)
        assertEquals(2, realmManager.getUnreadMessagesForAllUsers()["App User_2"]!!.size)

        realmManager.readAllMessages(2)
        // The list fetched before the read is checked again without a new query and is now empty,
        // so getUnreadMessages returns a result that follows the store.
        assertEquals(0, unread.size)
        assertEquals(setOf("App User_3"), realmManager.getUnreadMessagesForAllUsers().keys)
        // a read message stays read when the server sends it again
        realmManager.insertOrUpdateMessageFromJson(received("a1", 2, "2026-01-01 10:00:00"))
        assertEquals(0, realmManager.getUnreadMessages(2).size)
    }

    @Test
    fun theSocketAckMarksTheSentMessageOrItsPictureFailed() {
        // Both messages are outgoing from user 1 to user 2 and have no server ids until an ack
        // arrives.
        val text = ChatMessages().apply { uniqueId = "t1"; senderId = 1; receiverId = 2; messageType = "TEXT" }
        val picture = ChatMessages().apply { uniqueId = "p1"; senderId = 1; receiverId = 2; messageType = "IMAGE" }
        realmManager.insertOrUpdateMessage(text)
        realmManager.insertOrUpdateMessage(picture)

        // A successful ack carries the server's message_id and conversion_id, and both are copied
        // onto the stored message.
        realmManager.updateMessage(JSONObject().put("unique_chat_id", "t1").put("message_id", 40).put("conversion_id", 9))
        // A failed ack carries only status "error", with no ids.
        realmManager.updateMessage(JSONObject().put("unique_chat_id", "p1").put("status", "error"))

        val sent = realmManager.getChatMessage("t1")!!
        assertTrue(sent.isMessageSent)
        assertEquals(40, sent.messageId)
        assertEquals(9, sent.conversionId)
        val failed = realmManager.getChatMessage("p1")!!
        assertFalse(failed.isMessageSent)
        assertEquals(2, failed.chatMedia.mediaUploadStatus)
        // The conversation lookup for users 2 and 1 returns both messages, the sent one and the
        // failed one alike.
        assertEquals(listOf("t1", "p1").toSet(), realmManager.getChatMessages(2, 1).map { it.uniqueId }.toSet())
    }
}
