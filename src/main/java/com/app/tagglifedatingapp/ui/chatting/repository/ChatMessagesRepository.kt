/*
 * Chat history response that Gson fills from the chat_list JSON field and that inherits ApiStatus
 * through BaseRepository.
 */
package com.app.tagglifedatingapp.ui.chatting.repository

import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class ChatMessagesRepository(
    @SerializedName("chat_list")
    private var chatMessagesList: List<ChatMessages>?
) : BaseRepository() {

    /**
     * Returns an empty list when chat_list was absent or null, so readers never get null.
     */
    val messagesList: List<ChatMessages> get() = chatMessagesList ?: ArrayList()
}
