/*
 * Holds users from the "details" field along with an "availability_status" string, and each getter
 * replaces a null value with a fallback.
 */
package com.app.tagglifedatingapp.ui.fragments.home.repository

import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

data class UsersRepository(

        @SerializedName(value = "availability_status")
        private var availabilityStatus: String?,

        @SerializedName(value = "details")
        private var usersList: List<Users>?
) : BaseRepository() {


    /**
     * A missing or null status is returned as "1".
     */
    fun getAvailabilityStatus(): String = availabilityStatus ?: "1"
    fun getUsersList(): List<Users> = usersList ?: ArrayList()
}
