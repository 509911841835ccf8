/*
 * Joins an ApiCallback for a ChatUser list with GeneralView, and adds startChatting, which
 * ChatsUsers implements to open one conversation.
 */
package com.app.tagglifedatingapp.ui.fragments.chatusers.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface ChatInteractor:ApiCallback<List<ChatUser>>,GeneralView {
    fun startChatting(userId: Int, userName: String, profilePic: String, conversionId: Int)
}
