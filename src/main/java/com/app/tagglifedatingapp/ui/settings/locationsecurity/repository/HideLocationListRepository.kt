/*
 * Wraps the response's "details" object, whose "hide_location" array holds locations; both getters
 * replace a missing value with an empty one, so callers never receive null.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity.repository

import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class HideLocationListRepository(
    @SerializedName("details")
    private val hideLocation : HideLocation?
) : BaseRepository(){

    fun getHideLocation() = hideLocation ?: HideLocation(mutableListOf())

    data class HideLocation(
        @SerializedName("hide_location")
        private val locationList : MutableList<Location>?
    ){
        fun getLocationList() = locationList ?: mutableListOf()
    }

}
