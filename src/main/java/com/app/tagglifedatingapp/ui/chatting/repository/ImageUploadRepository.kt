/*
 * Upload response model that maps the media JSON field onto MediaDetails.
 */
package com.app.tagglifedatingapp.ui.chatting.repository

import com.app.tagglifedatingapp.models.MediaDetails
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.google.gson.annotations.SerializedName

class ImageUploadRepository(
    @SerializedName("media")
    private val mediaDetailsValue: MediaDetails?
) : BaseRepository() {

    /**
     * Falls back to a new default MediaDetails when media is missing, and builds a fresh one on
     * each such read.
     */
    val mediaDetails: MediaDetails get() = mediaDetailsValue ?: MediaDetails()
}
