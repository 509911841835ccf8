/*
 * Holds chat users that Gson reads from the "details" field, and getChatUsersList returns an empty
 * ArrayList when that field is missing or null.
 */
package com.app.tagglifedatingapp.ui.fragments.chatusers.repository

import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class ChatUserRepository(
        @SerializedName(value = "details")
        private val chatUsersList: List<ChatUser>?
) : BaseRepository() {
    fun getChatUsersList(): List<ChatUser> = chatUsersList ?: ArrayList()
}
