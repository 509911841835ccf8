/*
 * Holds the "details" object of a request-listing response under its Gson field names and always
 * hands callers a non-null RequestedData and a non-null tag list, putting empty ones in place of
 * absent fields.
 */
package com.app.tagglifedatingapp.ui.fragments.receivedtags.repository

import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag
import com.google.gson.annotations.SerializedName

class SentReceiverTagRepository(@field:SerializedName("details") private val requestedData: RequestedData?) : BaseRepository() {

    fun getRequestedData(): RequestedData {
        return requestedData ?: RequestedData(null)
    }

    inner class RequestedData(@field:SerializedName("request_listing") private val sentReceiverTagList: List<SentReceiverTag>?) {

        /**
         * A missing "request_listing" yields a fresh empty list on each read, so callers never
         * need a null check.
         */
        val receiverTagList: List<SentReceiverTag>
            get() = sentReceiverTagList ?: ArrayList()
    }
}
