/*
 * Base for parsed replies, holding the shared status code and message.
 */
package com.app.tagglifedatingapp.networkadapter.api

import com.google.gson.annotations.SerializedName

abstract class ApiStatus {
    @SerializedName("status")
    var status = 0

    @SerializedName("message")
    var message = ""
}
