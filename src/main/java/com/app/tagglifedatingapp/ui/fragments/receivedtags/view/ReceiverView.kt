/*
 * Joins the API callback for a SentReceiverTag list with GeneralView, routes noConnection and
 * onLoadAdvertisement to GeneralView's defaults, and adds an empty default hook for an accepted
 * meet request.
 */
package com.app.tagglifedatingapp.ui.fragments.receivedtags.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag

interface ReceiverView : ApiCallback<List<SentReceiverTag>>, GeneralView {
    override fun noConnection() {
        super<GeneralView>.noConnection()
    }

    override fun onLoadAdvertisement(advertisement: Advertisement) {
        super<GeneralView>.onLoadAdvertisement(advertisement)
    }

    fun onAcceptMeetRequest(user: Users) {}
}
