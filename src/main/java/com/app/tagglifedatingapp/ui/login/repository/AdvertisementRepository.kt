/*
 * Maps a Gson "details" object and exposes its first advertisement, falling back to empty default
 * objects whenever the response omits the object or its list.
 */
package com.app.tagglifedatingapp.ui.login.repository

import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class AdvertisementRepository(

        @SerializedName("details")
        private val myAdvertisement: MyAdvertisement?
) : BaseRepository() {

    val advertisementDetails: MyAdvertisement
        get() = myAdvertisement ?: MyAdvertisement()


    data class MyAdvertisement(

            @SerializedName("advertisement")
            private val advertisementList: List<Advertisement>? = ArrayList()
    ) {
        val advertisement: Advertisement
            get() {
                // A null or empty list yields a new default Advertisement instead of failing on
                // index 0.
                return if (advertisementList != null && advertisementList.size > 0) {
                    advertisementList.get(0)
                } else {
                    Advertisement()
                }
            }

    }
}
