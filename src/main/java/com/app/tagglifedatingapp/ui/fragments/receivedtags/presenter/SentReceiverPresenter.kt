/*
 * Loads a user's sent or received requests into one list and sends status changes for a single
 * row. Whether the list is sent or received comes from isReceive, and whether it holds tags or
 * meet requests comes from comparing pageName with the simple names of two activities. The
 * presenter is itself the Retrofit callback for list loads, and the list it fills is the one
 * handed to the adapter, so every change is followed by an adapter notification.
 * updateRequestStatus remembers the chosen row in a shared field and reports VISIBLE to the
 * optional listener before it sends anything. Each request callback then reports GONE with a
 * status code, so the listener should be set before updates begin.
 */
package com.app.tagglifedatingapp.ui.fragments.receivedtags.presenter

import android.content.Context
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.SentReceiverAdapter
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.meetrequestmanagement.view.MeetRequestManagementActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag
import com.app.tagglifedatingapp.ui.fragments.receivedtags.repository.SentReceiverTagRepository
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceiverView
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SentReceiverPresenter(
    private val view: ReceiverView, private val isReceive: Boolean,
    private val pageName: String
) : Callback<SentReceiverTagRepository> {

    /**
     * Log tag passed to every Logs.printMessages call in this class.
     */
    private val TAG = SentReceiverPresenter::class.java.simpleName
    private val preference: PreferenceInterceptor = TaggLifeApplication.instance.preference
    private val apiInterface: ApiInterface = TaggLifeApplication.instance.apiClient
    /**
     * Rows are added only by successful list loads and removed only by a successful decline
     * (status 2) of a tag request; nothing here clears the list.
     */
    private val requestsList: MutableList<SentReceiverTag> = ArrayList()
    /**
     * Built in init from this presenter, the shared list and both constructor flags, so the
     * adapter works on the same list object this class changes.
     */
    private var adapter: SentReceiverAdapter
    private var onNotificationUpdate: OnReceiverNotificationUpdate? = null
    /**
     * Row of the latest updateRequestStatus call. It is reset to null first and set again only
     * when a connection exists; each update callback copies it when created.
     */
    private var sentReceiverTag: SentReceiverTag? = null

    init {
        adapter = SentReceiverAdapter(
            this,
            requestsList,
            isReceive,
            pageName
        )
    }

    /**
     * Optional; every call on the listener is guarded by a null check or a safe call.
     */
    fun setOnReceiverNotificationListener(onNotificationUpdate: OnReceiverNotificationUpdate) {
        this.onNotificationUpdate = onNotificationUpdate
    }

    /**
     * List-load failure: the loader is hidden before the no-connection message is shown.
     */
    override fun onFailure(call: Call<SentReceiverTagRepository>, t: Throwable) {
        view.onHideLoader()
        call.cancel()
        view.onFailed(view.myContext.getString(R.string.no_server_connection))
        Logs.printMessages(TAG, t.message)
    }

    /**
     * Handles both list endpoints; the tag "taguserrequestlisting" lets the view tell this result
     * apart from the action results below.
     */
    override fun onResponse(
        call: Call<SentReceiverTagRepository>,
        response: Response<SentReceiverTagRepository>
    ) {
        try {
            // body() is checked here so the !! below cannot throw on an empty body.
            if (response.isSuccessful && response.body() != null) {
                val repository = response.body()
                // When status is not 1, onSuccess still runs, passing the list unchanged.
                if (repository!!.status == 1) {
                    requestsList.addAll(
                        repository.getRequestedData().receiverTagList
                    )
                    adapter.notifyDataSetChanged()
                }
                view.onSuccess(requestsList, "taguserrequestlisting")
            } else {
                // The Elvis fallback gives a localized message when the response carries none.
                view.onFailed(response.message() ?: view.myContext.getString(R.string.something_wrong))
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
            view.onFailed(view.myContext.getString(R.string.something_wrong))
        }
        // Placed after the try/catch so the loader is hidden on success, on failure and after an
        // exception.
        view.onHideLoader()
    }

    /**
     * visibility is View.VISIBLE when a row's request starts and View.GONE when it ends; status is
     * the code each callback chooses, for example 0 after a network failure on a meet request.
     */
    interface OnReceiverNotificationUpdate {
        fun notificationUpdate(position: Int, visibility: Int, status: Int)
    }

    /**
     * A getter, so every read builds a new JsonObject holding only the current user id.
     */
    private val params: JsonObject
        get() = JsonObject().apply {
            addProperty("user_id", preference.userId)
        }

    /**
     * If pageName matches neither activity name, no call is enqueued.
     */
    private fun getReceivedTagsList() {
        if (NetworkProvider.isConnected(view.myContext)) {
            view.onShowLoader()
            if (pageName == TagManagementActivity::class.java.simpleName) {
                apiInterface.getReceivedTags(params).enqueue(this)
            } else if (pageName == MeetRequestManagementActivity::class.java.simpleName) {
                apiInterface.getReceivedMeetRequests(params).enqueue(this)
            }
        } else {
            view.noConnection()
        }
    }

    /**
     * Mirrors getReceivedTagsList with the sent endpoints.
     */
    private fun getSentTagList() {
        if (NetworkProvider.isConnected(view.myContext)) {
            view.onShowLoader()
            if (pageName == TagManagementActivity::class.java.simpleName) {
                apiInterface.getSentTags(params).enqueue(this)
            } else if (pageName == MeetRequestManagementActivity::class.java.simpleName) {
                apiInterface.getSentMeetRequests(params).enqueue(this)
            }
        } else {
            view.noConnection()
        }
    }

    /*
     * update tag request
     * */
    private fun updateTagRequestStatus(
        params: JsonObject,
        position: Int,
        status: Int,
        otherUserId: Int
    ) {
        // The position argument is not used in here; the row is looked up again with rowPosition
        // each time it is needed.
        apiInterface.updateTagRequest(params).enqueue(object : Callback<BaseRepository> {
            // The row this request is for, and its place in the list once the answer arrives:
            // a later update replaces the shared field, and a removed row moves the rows below it.
            private val row = sentReceiverTag!!
            // Re-runs indexOf on every read and gives -1 once the row is no longer in the list.
            private val rowPosition get() = requestsList.indexOf(row)

            override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                if (onNotificationUpdate != null) {
                    // On failure the row's own current status is sent back along with View.GONE.
                    onNotificationUpdate!!.notificationUpdate(rowPosition, View.GONE, row.getStatus())
                }
                view.onFailed(view.myContext.getString(R.string.no_server_connection), "tagaccept")
                call.cancel()
                Logs.printMessages(TAG, t.message)
            }

            override fun onResponse(call: Call<BaseRepository>, response: Response<BaseRepository>) {
                // Stays 2 unless the server reports status 1; after a successful update it becomes
                // 1 for a removal, otherwise the requested status.
                var statusNotiUpdate = 2
                if (response.isSuccessful) {
                    val repository = response.body()!!
                    if (repository.status == 1) {
                        // A status of 2 removes the row from the list instead of updating it.
                        if (status == 2) {
                            // Read before removeAt because once the row has been removed, indexOf
                            // returns -1.
                            val removedPosition = rowPosition
                            requestsList.removeAt(removedPosition)
                            adapter.notifyItemRemoved(removedPosition)
                            statusNotiUpdate = 1
                        } else {
                            if (status == 1) {
                                // Only an accepted request (status 1) sends the broadcast carrying
                                // the other user's id.
                                CommonUtility.tagRequestAcceptedBroadcast(
                                    view.myContext,
                                    otherUserId
                                )
                            }
                            statusNotiUpdate = status
                            view.onSuccess(ArrayList(), "tagaccept")
                        }
                    } else {
                        view.onFailed(repository.message, "tagaccept")
                    }
                } else {
                    view.onFailed(
                        response.message() ?: view.myContext.getString(R.string.something_wrong),
                        "tagaccept"
                    )
                }

                // The listener is told unless the row was removed above.
                if (status == 1 || statusNotiUpdate == 2) {
                    // Traced: status 1 always notifies; a successful status 2 sets 1 and skips; a
                    // successful status 3 sets 3 and also skips; any failed response leaves 2 and
                    // notifies.
                    if (onNotificationUpdate != null) {
                        onNotificationUpdate!!.notificationUpdate(
                            rowPosition,
                            View.GONE,
                            statusNotiUpdate
                        )
                    }
                }
            }
        })
    }

    /*
     * accept meet request
     * */
    private fun acceptMeetRequest(position: Int, otherUserId: Int) {
        // Sends the current location and device details along with the meet user's id.
        val locationProvider = TaggLifeApplication.instance.locationProvider
        val params = JsonObject()
        params.addProperty("user_id", preference.userId)
        params.addProperty("meet_user_id", otherUserId)
        params.addProperty("latitude", locationProvider.latitude)
        params.addProperty("longitude", locationProvider.longitude)
        params.addProperty("device_token", preference.deviceToken)
        params.addProperty("device_type", "android")

        // the device token is left out of the logged request
        val loggedParams = JsonObject()
        // Copies every entry except the device token into a second object that is used only for
        // the log line.
        params.entrySet().filter { it.key != "device_token" }.forEach { loggedParams.add(it.key, it.value) }
        Logs.printMessages(TAG, loggedParams.toString())
        apiInterface.acceptMeetRequest(params).enqueue(object : Callback<BaseRepository> {
            // The row this request is for; a later accept replaces the shared field.
            private val row = sentReceiverTag

            override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                call.cancel()
                Logs.printMessages(TAG, t.message)
                if (onNotificationUpdate != null) {
                    // Status 0 marks a network failure, as distinct from 2 for a rejected or
                    // failed response.
                    onNotificationUpdate!!.notificationUpdate(position, View.GONE, 0)
                }
            }

            override fun onResponse(call: Call<BaseRepository>, response: Response<BaseRepository>) {
                // 2 means not accepted and 1 means accepted; an exception in the try block leaves
                // it at 2 and still reaches the listener call below.
                var acceptProgress = 2
                try {
                    if (response.isSuccessful) {
                        val repository = response.body()!!
                        if (repository.status == 1) {
                            acceptProgress = 1
                            view.onSuccess(ArrayList(), "acceptmeetrequest")
                            // The view hears about the accepted user only if the row and its
                            // userInfo are both present.
                            if (row != null && row.userInfo != null) {
                                view.onAcceptMeetRequest(row.userInfo!!)
                            }
                        } else {
                            view.onFailed(repository.message, "acceptmeetrequest")
                        }
                    } else {
                        view.onFailed(
                            response.message() ?: view.myContext.getString(R.string.something_wrong),
                            "acceptmeetrequest"
                        )
                    }
                } catch (e: Exception) {
                    Logs.printMessages(TAG, e.message)
                }
                // Uses the index taken when the request was made; if the list has changed since,
                // the index is not looked up again.
                onNotificationUpdate?.notificationUpdate(position, View.GONE, acceptProgress)
            }
        })
    }

    /*
     * cancel meet request
     * */
    private fun cancelMeetRequest(position: Int, otherUserId: Int) {
        // Same shape as acceptMeetRequest but without location fields.
        val params = JsonObject()
        params.addProperty("user_id", preference.userId)
        params.addProperty("meet_user_id", otherUserId)
        params.addProperty("device_type", "android")
        params.addProperty("device_token", preference.deviceToken)

        apiInterface.cancelMeetRequest(params).enqueue(object : Callback<BaseRepository> {
            override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                call.cancel()
                Logs.printMessages(TAG, t.message)
                if (onNotificationUpdate != null) {
                    onNotificationUpdate!!.notificationUpdate(position, View.GONE, 0)
                }
            }

            override fun onResponse(call: Call<BaseRepository>, response: Response<BaseRepository>) {
                // Uses the same codes as acceptProgress: 1 for success, 2 for anything else, and 0
                // from onFailure.
                var statusProgress = 2
                try {
                    if (response.isSuccessful) {
                        val repository = response.body()!!
                        if (repository.status == 1) {
                            statusProgress = 1
                            view.onSuccess(ArrayList(), "cancelmeetrequest")
                        } else {
                            view.onFailed(repository.message, "cancelmeetrequest")
                        }
                    } else {
                        view.onFailed(
                            response.message() ?: view.myContext.getString(R.string.something_wrong),
                            "cancelmeetrequest"
                        )
                    }
                } catch (e: Exception) {
                    Logs.printMessages(TAG, e.message)
                }
                onNotificationUpdate?.notificationUpdate(position, View.GONE, statusProgress)
            }
        })
    }

    fun getAdapter(): SentReceiverAdapter {
        return adapter
    }

    /**
     * Single entry point for loading; isReceive chooses between the received and sent lists.
     */
    fun getRequestsData() {
        if (isReceive) getReceivedTagsList() else getSentTagList()
    }

    fun updateRequestStatus(sentReceiverTag: SentReceiverTag, requestStatus: Int) {
        // Cleared first so that, when offline, no older row stays stored.
        this.sentReceiverTag = null
        if (NetworkProvider.isConnected(view.myContext)) {
            this.sentReceiverTag = sentReceiverTag
            // The position is taken from the list at the time of the request. Meet callbacks later
            // use that same index; tag callbacks find their row again.
            val position = requestsList.indexOf(sentReceiverTag)
            onNotificationUpdate?.notificationUpdate(position, View.VISIBLE, sentReceiverTag.getStatus())
            if (pageName == TagManagementActivity::class.java.simpleName) {
                val params = JsonObject()
                params.addProperty("user_id", preference.userId)
                // A missing userInfo sends 0 as the other user's id.
                params.addProperty("other_user_id", sentReceiverTag.userInfo?.userId ?: 0)
                params.addProperty("request_status", requestStatus)
                params.addProperty("device_type", "android")
                params.addProperty("device_token", preference.deviceToken)
                updateTagRequestStatus(
                    params,
                    position,
                    requestStatus,
                    sentReceiverTag.userInfo?.userId ?: 0
                )
            } else if (pageName == MeetRequestManagementActivity::class.java.simpleName) {
                // On the meet page, 1 accepts and 2 cancels; any other value sends no request
                // after the VISIBLE notice.
                if (requestStatus == 1) {
                    acceptMeetRequest(position,sentReceiverTag.userInfo?.userId ?: 0)
                } else if (requestStatus == 2) {
                    cancelMeetRequest(position,sentReceiverTag.userInfo?.userId ?: 0)
                }
            }
        } else {
            view.noConnection()
        }
    }


    /*
   * give review to user
   * */
    fun giveReviewToUser(context: Context, userId: Int, reviewStatus: Int) {
        if (NetworkProvider.isConnected(context)) {
            val params = JsonObject()
            // user_id is the user being reviewed; rated_by_user_id is the signed-in user taken
            // from preferences.
            params.addProperty("user_id", userId)
            params.addProperty("rated_by_user_id", preference.userId)
            params.addProperty("review_status", reviewStatus)
            params.addProperty("device_type", "android")
            params.addProperty("device_token", preference.deviceToken)
            apiInterface.giveReviewToUser(params).enqueue(object : Callback<BaseRepository> {
                override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                    call.cancel()
                    Logs.printMessages(TAG, t.message)
                }

                override fun onResponse(
                    call: Call<BaseRepository>,
                    response: Response<BaseRepository>
                ) {
                    try {
                        if (response.isSuccessful) {
                            val repository = response.body()!!
                            if (repository.status == 1) {
                                view.onSuccess(ArrayList(), "givereviewuser")
                            } else {
                                view.onFailed(repository.message, "givereviewuser")
                            }
                        }
                    } catch (e: Exception) {
                        Logs.printMessages(TAG, e.message)
                        view.onFailed("", "givereviewuser")
                    }
                }
            })
        }
    }
}
