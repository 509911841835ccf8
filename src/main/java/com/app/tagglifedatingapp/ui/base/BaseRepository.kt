/*
 * Open base that response repositories extend to inherit ApiStatus.
 */
package com.app.tagglifedatingapp.ui.base

import com.app.tagglifedatingapp.networkadapter.api.ApiStatus

open class BaseRepository : ApiStatus()
