/*
 * View contract that receives location lists from API calls, with general view callbacks and an
 * edit-location request.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface LocationSecurity : ApiCallback<MutableList<Location>>,
    GeneralView {

    fun onEditLocation()
}
