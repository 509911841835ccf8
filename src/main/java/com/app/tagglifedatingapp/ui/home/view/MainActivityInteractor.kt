/*
 * Combines the BaseRepository API result callbacks with the general view contract that
 * MainActivity implements.
 */
package com.app.tagglifedatingapp.ui.home.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.app.tagglifedatingapp.ui.base.BaseRepository

interface MainActivityInteractor : ApiCallback<BaseRepository>, GeneralView {

}
