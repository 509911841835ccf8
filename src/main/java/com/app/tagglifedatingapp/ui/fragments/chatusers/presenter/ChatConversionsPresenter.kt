/*
 * Drives the chat conversation list, whose adapter is backed by a Realm query of conversations
 * that a network request refreshes. loadChatUsers first redraws the cached rows and then posts the
 * user id to the server. A reply with status 1 is saved to Realm, and the view gets the same query
 * results. Any other reply gives the view an empty list or an error message. The adapter is built
 * with this presenter, which also offers Realm lookups for last messages and unread counts.
 */
package com.app.tagglifedatingapp.ui.fragments.chatusers.presenter

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.ChatUsersAdapter
import com.app.tagglifedatingapp.database.manager.RealmInteractor
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.fragments.chatusers.repository.ChatUserRepository
import com.app.tagglifedatingapp.ui.fragments.chatusers.view.ChatInteractor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.gson.JsonObject

import io.realm.RealmResults

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatConversionsPresenter @Throws(Exception::class) constructor(
    private val realmManager: RealmInteractor,
    private val view: ChatInteractor
) {

    private val TAG = ChatConversionsPresenter::class.java.simpleName
    private val preference: PreferenceInterceptor = TaggLifeApplication.instance.preference
    private val apiInterface: ApiInterface = TaggLifeApplication.instance.apiClient
    /**
     * Queried once at construction and shared by the adapter and every onSuccess call, so saved
     * conversations appear through this one instance.
     */
    private val chatUsersResults: RealmResults<ChatUser> = realmManager.getChatConversions()
    private val chatUsersAdapter = ChatUsersAdapter(this, chatUsersResults)
    /**
     * The conversations request in flight; the screen cancels it when its view goes.
     */
    private var conversionsCall: Call<ChatUserRepository>? = null

    /**
     * Saves to Realm before the redraw so that the shared results already hold the server's list
     * when the adapter and the view read them.
     */
    private fun notifyAdapter(response: ChatUserRepository) {
        realmManager.saveConversations(response.getChatUsersList())
        chatUsersAdapter.notifyDataSetChanged()
        view.onSuccess(chatUsersResults)
    }

    private fun getChatConversions() {
        // When there is no connection the view is told and the loader is never shown, so nothing
        // needs hiding.
        if (!NetworkProvider.isConnected(view.myContext)) {
            view.noConnection()
            return
        }

        val body = JsonObject()
        body.addProperty("user_id", preference.userId)
        view.onShowLoader()
        val call = apiInterface.getChatUsersList(body)
        // Kept so that cancelChatConversions can stop this request; a later load replaces the
        // reference.
        conversionsCall = call
        call.enqueue(object : Callback<ChatUserRepository> {
            override fun onResponse(call: Call<ChatUserRepository>, apiResponse: Response<ChatUserRepository>) {
                if (apiResponse.isSuccessful) {
                    val responseData = apiResponse.body()!!
                    // A status other than 1 is shown as no conversations rather than as an error,
                    // and the old Realm rows stay untouched.
                    if (responseData.status == 1) {
                        notifyAdapter(responseData)
                    } else {
                        view.onSuccess(ArrayList<ChatUser>())
                    }
                } else {
                    // On an HTTP error the response message is used first, then the generic
                    // string, then empty text.
                    view.onFailed(
                        apiResponse.message() ?: view.myContext.getString(R.string.something_wrong) ?: ""
                    )
                }
                view.onHideLoader()
            }

            override fun onFailure(call: Call<ChatUserRepository>, throwable: Throwable) {
                // A request cancelled with its screen has no screen left to report to.
                if (call.isCanceled) return
                view.onHideLoader()
                call.cancel()
                view.onFailed(view.myContext.getString(R.string.no_server_connection))
                Logs.printMessages(TAG, throwable.message)
            }
        })
    }

    /**
     * Does nothing if no request has started. A cancelled request's onFailure returns early
     * without touching the view.
     */
    fun cancelChatConversions() {
        conversionsCall?.cancel()
    }

    fun getAdapter(): ChatUsersAdapter {
        return chatUsersAdapter
    }

    @Throws(Exception::class)
    fun getLastMessageOfUser(userId: Int): ChatMessages? {
        return realmManager.getLastMessageOfUser(userId)
    }

    @Throws(Exception::class)
    fun getUnreadMessagesCount(otherUserId: Int): Int {
        // A null query result counts as 0 unread messages.
        return realmManager.getUnreadMessages(otherUserId)?.size ?: 0
    }

    /**
     * Redraws from cached rows first so the list shows before the network reply arrives.
     */
    fun loadChatUsers() {
        chatUsersAdapter.notifyDataSetChanged()
        getChatConversions()
    }

    fun gotoChattingPage(chatUser: ChatUser) {
        view.startChatting(chatUser.getUserId(), chatUser.getUserName(), chatUser.getProfilePic(), chatUser.getConversionId())
    }

    /**
     * Refreshes rows from Realm without a request, and tells the view only when at least one
     * conversation is cached.
     */
    fun updateChatConversions() {
        chatUsersAdapter.notifyDataSetChanged()
        if (chatUsersResults.size > 0) {
            view.onSuccess(chatUsersResults)
        }
    }

    @Throws(Exception::class)
    fun updateChatConversion(conversionId: Int) {
        val chatConversion = realmManager.getChatConversion(conversionId)
        chatConversion?.let {
            val index = chatUsersResults.indexOf(it)
            if (index >= 0) {
                chatUsersAdapter.notifyItemChanged(index)
            }
        }
    }

}
