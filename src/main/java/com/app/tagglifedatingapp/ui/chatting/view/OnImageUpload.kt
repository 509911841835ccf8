/*
 * Result callbacks for an upload: success carries the message's unique id and the returned media
 * details, failure carries only error text.
 */
package com.app.tagglifedatingapp.ui.chatting.view

import com.app.tagglifedatingapp.models.MediaDetails

interface OnImageUpload {
    fun onUploadSuccessful(uniqueId:String,mediaDetails: MediaDetails)
    fun onUploadFail(
        errorMessage:String)
}
