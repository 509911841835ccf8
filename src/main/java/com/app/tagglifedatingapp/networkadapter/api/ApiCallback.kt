/*
 * Callback contract for reporting an API call's parsed result or failure message.
 */
package com.app.tagglifedatingapp.networkadapter.api

interface ApiCallback<ResponseType> {

    fun onSuccess(apiResponse: ResponseType, tag: String = "")

    fun onFailed(message: String, tag: String = "")

}
