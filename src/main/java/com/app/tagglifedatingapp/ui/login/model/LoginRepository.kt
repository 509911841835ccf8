/*
 * Holds the signed-in user, which Gson reads from the response's "details" field, on top of
 * BaseRepository.
 */
package com.app.tagglifedatingapp.ui.login.model

import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class LoginRepository(
        @SerializedName(value = "details")
        val userDetails: Users
) : BaseRepository()
