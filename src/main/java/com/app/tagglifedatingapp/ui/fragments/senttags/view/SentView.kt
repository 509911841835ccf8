/*
 * Combines the API callback, typed on BaseRepository, with the general view callbacks to form the
 * view contract taken by SentPresenter.
 */
package com.app.tagglifedatingapp.ui.fragments.senttags.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.app.tagglifedatingapp.ui.base.BaseRepository

interface SentView : ApiCallback<BaseRepository>, GeneralView {}
