/*
 * Holds a process-wide connecting flag that SocketHandler writes, plus constant JSON key names and
 * online/offline codes.
 */
package com.app.tagglifedatingapp.socket.io.socketconstants

object SocketConstants {

    /**
     * Set true when SocketHandler starts building a socket and false only after it connects.
     */
    var IsSocketConnecting = false

    const val IS_TEST_DATA = 1

    object Parameters {
        const val SenderId = "sender_id"
        const val ReceiverId = "receiver_id"
        const val Message = "message"
        const val CreatedDate = "created_date"
        const val UniqueId = "unique_chat_id"
        const val IsTestData = "is_testdata"
        const val ConversionId = "conversion_id"
        const val MessageType = "message_type"
        const val MessageTypeCaption = "message_type_caption"
        const val MediaName = "media_name"
        const val MessageId = "message_id"
    }

    object IsOnline {
        const val Online = 1
        const val Offline = 2
    }
}
