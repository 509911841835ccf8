/*
 * Holds one tag entry that Gson fills from JSON and Android passes between screens as a
 * Parcelable; nullable status and date fields stay private and are read through getters that fall
 * back to 0 or an empty string.
 */
package com.app.tagglifedatingapp.ui.fragments.receivedtags.model

import android.os.Parcelable
import android.view.View
import com.app.tagglifedatingapp.models.Users
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SentReceiverTag(
        val id: Int = 0,
        var isShowLoader: Int = View.GONE,
        private var status: Int? = 0,
        private var meet_status: Int? = 0,
        @SerializedName("user_info")
        val userInfo: Users? = null,
        @SerializedName("created_date")
        private val notificationDate: String? = ""
) : Parcelable {
    /**
     * A null date, possible if the JSON gives null, comes back as an empty string.
     */
    fun getNotificationDate(): String {
        return notificationDate ?: ""
    }

    fun getStatus(): Int {
        return status ?: 0
    }

    fun getMeetStatus(): Int {
        return meet_status ?: 0
    }


    fun setStatus(status: Int) {
        this.status = status

    }

    fun setMeetStatus(status: Int) {
        this.meet_status = status

    }
}
