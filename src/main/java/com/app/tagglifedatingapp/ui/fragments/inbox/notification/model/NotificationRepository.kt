/*
 * Gson-mapped response that holds a list of notifications under the key "details", plus type
 * constants for tag requests and chat messages. Each NotificationModel is Parcelable so it can be
 * passed between screens. Its getters turn null JSON fields into empty strings, or "0" for the
 * sender id, so callers never handle null.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.notification.model

import android.os.Parcelable
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

class NotificationRepository(
    @SerializedName("details")
    private val notificationsList: List<NotificationModel>?
) : BaseRepository() {

    companion object {
        /**
         * Expected values of nType.
         */
        const val SEND_TAG_REQUEST = "SEND_REQUEST"
        const val TAG_REQUEST_ACCEPT = "REQUEST_ACCEPT"
        const val TAG_REQUEST_DECLINE = "REQUEST_DECLINE"
        const val CHAT_MESSAGE = "CHAT_MESSAGE"
    }

    @Parcelize
    data class NotificationModel(
        val id: Int = -1,

        var isShowLoader: Boolean = false,

        @SerializedName("notification_type")
        var nType: String? = "",

        @SerializedName("sender_id")
        private val senderId: String? = "",

        @SerializedName("receiver_id")
        private val receiverId: String? = "",

        @SerializedName("sender_first_name")
        private val firstName: String? = "",

        @SerializedName("sender_last_name")
        private val lastName: String? = "",

        @SerializedName("sender_profile_pic")
        private var profilePic: String? = "",

        @SerializedName("created_date")
        private val createdDate: String? = "",

        @SerializedName("status")
        private var requestStatus: String? = ""
    ) : Parcelable {

        val requestSenderId: String get() {
            // Falls back to "0", not empty, when sender_id is missing.
            return senderId ?: "0"
        }

        fun getFirstName(): String {
            return firstName ?: ""
        }

        fun getLastName(): String {
            return lastName ?: ""
        }

        fun getUserName(): String {
            // Trims each part and joins them with one space: "Ann " and a null last name give "Ann
            // " with a trailing space.
            return getFirstName().trim() + " " + getLastName().trim()
        }

        fun getProfilePic(): String {
            return profilePic ?: ""
        }

        val requestedDate: String get() {
            return createdDate ?: ""
        }

        fun getRequestStatus(): String {
            return requestStatus ?: ""
        }

        fun setRequestStatus(requestStatus: String) {
            // Mutates this object, so every list holding it sees the new status.
            this.requestStatus = requestStatus
        }
    }

    fun getNotificationsList(): List<NotificationModel> {
        // A missing "details" key yields a new empty list, not null.
        return notificationsList ?: arrayListOf()
    }
}
