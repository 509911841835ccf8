/*
 * Holds users from the "details" field; getUsersList turns a null list into an empty ArrayList,
 * and the constructor default is also an empty list.
 */
package com.app.tagglifedatingapp.ui.fragments.home.model

import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

data class UsersRepository(
        @SerializedName(value = "details")
        private var usersList: List<Users>? = ArrayList()

) : BaseRepository() {
    fun getUsersList(): List<Users> = usersList ?: ArrayList()
}
