/*
 * Loads the current user's notifications through the API client and offers a way to accept or
 * decline a tag request from one of them. Notifications go into a list that the adapter also
 * holds. Results go to the view through onSuccess and onFailed, labelled "noficationlist" for the
 * list load and "tagaccept" for a request update. Progress for a single row is reported through
 * OnPositionUpdate. Those row callbacks happen only once setonPositionUpdate has been called,
 * because every use of the listener is a safe call.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.notification.presenter

import android.os.Handler
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.NotificationListAdapter
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository.NotificationModel
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.view.NotificationInteractor
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationPresenter(private val view: NotificationInteractor) {

    private val TAG = NotificationPresenter::class.java.simpleName
    private val preference = TaggLifeApplication.getInstance().preference
    private val apiInterface = TaggLifeApplication.getInstance().apiClient
    /**
     * This is the same list instance the adapter below is built with, so clearing and refilling
     * it, then calling notifyDataSetChanged, changes the shown rows without giving the adapter a
     * new list.
     */
    private val notificationsList = ArrayList<NotificationModel>()
    private val notificationAdapter = NotificationListAdapter(this, notificationsList)

    fun getAdapter() = notificationAdapter

    /**
     * Cleared at the start of every updateRequestStatus call and set again only when a connection
     * exists, so it stays null after an offline attempt.
     */
    private var notificationModel: NotificationModel? = null

    private var onPositionUpdate: OnPositionUpdate? = null
    fun setonPositionUpdate(onPositionUpdate: OnPositionUpdate) {
        this.onPositionUpdate = onPositionUpdate
    }

    /**
     * When offline, this calls view.noConnection and sends nothing; otherwise it waits 500 ms and
     * then posts a body holding only user_id.
     */
    fun getNotifications() {
        if (NetworkProvider.isConnected(view.myContext)) {
            // The list is requested after a short delay
            Handler().postDelayed({
                val jsonObject = JsonObject()
                jsonObject.addProperty("user_id", preference.userId)

                // The loader is shown inside the delayed block, so it appears only once the 500 ms
                // have passed.
                view.onShowLoader()
                apiInterface.getNotificationsList(jsonObject)
                        .enqueue(object : Callback<NotificationRepository> {
                            override fun onResponse(call: Call<NotificationRepository>, response: Response<NotificationRepository>) {
                                if (response.isSuccessful) {
                                    val notificationResponse = response.body()!!
                                    // The list is cleared on every successful HTTP response, so a
                                    // body status other than 1 passes an empty list to onSuccess,
                                    // which the activity shows as its message view.
                                    notificationsList.clear()
                                    if (notificationResponse.status == 1) {
                                        notificationsList.addAll(notificationResponse.getNotificationsList())
                                        notificationAdapter.notifyDataSetChanged()
                                    }
                                    view.onSuccess(notificationsList, "noficationlist")

                                } else {
                                    // An HTTP error reports the response message to onFailed,
                                    // falling back to the something_wrong string.
                                    view.onFailed(response.message() ?: view.myContext.getString(R.string.something_wrong), "noficationlist")
                                }
                                // The loader is hidden after both the success branch and the HTTP
                                // error branch.
                                view.onHideLoader()
                            }

                            // On a network failure the loader is hidden before the
                            // no_server_connection message is reported.
                            override fun onFailure(call: Call<NotificationRepository>, t: Throwable) {
                                view.onHideLoader()
                                call.cancel()
                                view.onFailed(view.myContext.getString(R.string.no_server_connection), "noficationlist")
                                Logs.printMessages(TAG, t.message)
                            }
                        })
            }, 500)
        } else {
            view.noConnection()
        }
    }

    /**
     * The row loader is switched on before the request and switched off in each callback, together
     * with the type the row should now show.
     */
    fun updateRequestStatus(notificationModel: NotificationModel, status: String) {
        this.notificationModel = null
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("user_id", preference.userId)
            jsonObject.addProperty("other_user_id", notificationModel.requestSenderId)
            // 1 accepts the request, 2 declines it
            jsonObject.addProperty("request_status", if (status == "REQUEST_ACCEPT") 1 else 2)

            this.notificationModel = notificationModel
            // indexOf depends on NotificationModel equality and gives -1 when the model is not in
            // the list; that -1 is still passed on to the listener.
            val position = notificationsList.indexOf(notificationModel)

            onPositionUpdate?.updateLoaderVisibility(position, true, notificationModel.nType ?: "")

            apiInterface.updateTagRequest(jsonObject)
                    .enqueue(object : Callback<BaseRepository> {
                        override fun onResponse(call: Call<BaseRepository>, response: Response<BaseRepository>) {
                            // For example, status "REQUEST_ACCEPT" with a body status of 1 gives
                            // newType "REQUEST_ACCEPT". A body status of 0 gives back the model's
                            // existing nType, or "" when nType is null, and onFailed is not called
                            // in that case.
                            val newType = if (response.isSuccessful) {
                                val apiResponse = response.body()!!
                                if (apiResponse.status == 1) status else notificationModel.nType ?: ""
                            } else {
                                view.onFailed(response.message() ?: view.myContext.getString(R.string.something_wrong), "tagaccept")
                                notificationModel.nType ?: ""
                            }

                            if (newType == "REQUEST_ACCEPT") {
                                // Only a result of "REQUEST_ACCEPT" sends the broadcast, with the
                                // sender id converted to an Int.
                                CommonUtility.tagRequestAcceptedBroadcast(view.myContext, notificationModel.requestSenderId.toInt())
                            }

                            onPositionUpdate?.updateLoaderVisibility(position, false, newType)
                        }

                        // A network failure turns the row loader off with the row's unchanged type
                        // and reports no_server_connection under "tagaccept".
                        override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                            onPositionUpdate?.updateLoaderVisibility(position, false, notificationModel.nType ?: "")
                            view.onFailed(view.myContext.getString(R.string.no_server_connection), "tagaccept")
                            call.cancel()
                            Logs.printMessages(TAG, t.message)
                        }
                    })

        } else {
            view.noConnection()
        }
    }

    /**
     * position is the row's index in the list and can be -1; visibility is true while the request
     * is pending; status is the type the row should display.
     */
    interface OnPositionUpdate {
        fun updateLoaderVisibility(position: Int, visibility: Boolean, status: String)
    }
}
