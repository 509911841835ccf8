/*
 * Holds the friend category list that Gson fills from the response's "details" field and returns
 * it with a missing list swapped for an empty one.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile.repository

import com.app.tagglifedatingapp.models.FriendCategory
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class FriendsCategoryRepository(
    @SerializedName("details")
    private val friendsCategoryList: MutableList<FriendCategory>? = mutableListOf()
) : BaseRepository() {

    fun getFriendsCategories(): MutableList<FriendCategory> {
        return friendsCategoryList ?: mutableListOf()
    }
}
