package com.app.tagglifedatingapp.ui.login.instagramlogin.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback
import com.google.gson.JsonObject

/**
* Instagram login screen view
*/
interface InstagramView : ApiCallback<JsonObject>, GeneralView
