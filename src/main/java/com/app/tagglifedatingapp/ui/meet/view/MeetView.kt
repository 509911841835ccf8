/*
 * Combines API result callbacks and general view callbacks, and adds a loader-restart hook.
 */
package com.app.tagglifedatingapp.ui.meet.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface MeetView : ApiCallback<String>, GeneralView {
    fun onRestartLoader()
}
