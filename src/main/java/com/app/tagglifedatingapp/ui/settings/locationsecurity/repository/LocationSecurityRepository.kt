/*
 * Wraps the response's "details" object, whose "hide_location" field holds a single location;
 * missing values come back as a fresh default Location instead of null.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity.repository

import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class LocationSecurityRepository(
    @SerializedName("details")
    private val myLocation: MyLocation?
) : BaseRepository() {

    fun getMyLocation() = myLocation ?: MyLocation(Location())

    data class MyLocation(
        @SerializedName("hide_location")
        private val location: Location?
    ) {
        fun getLocation() = location ?: Location()
    }

}
