/*
 * The chat screen's contract: API callbacks, general view actions, a storage permission check,
 * scrolling to the last list position and its RecyclerView.
 */
package com.app.tagglifedatingapp.ui.chatting.view

import androidx.recyclerview.widget.RecyclerView

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface ChatView : ApiCallback<Any>, GeneralView {
    fun isStoragePermissionGranted():Boolean
    fun scrollToLastPosition()
    val chatListView:RecyclerView
}
