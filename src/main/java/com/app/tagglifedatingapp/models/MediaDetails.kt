/*
 * Realm-stored state of one chat media item: its id, upload and download status, download
 * progress, local path, type and remote URL. The constructor sets both statuses to 3 and all
 * strings to "", and getMediaType and mediaUrl return "" when their backing field is null.
 */
package com.app.tagglifedatingapp.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class MediaDetails : RealmObject{

    var media_id: String = ""
    var mediaUploadStatus:Int=0
    var mediaDownloadStatus:Int=0
    var mediaDownloadProgress:Int=0
    var mediaPath:String=""
    private var type:String?=null
    private var chat_image: String? = null

    constructor()
    {
        media_id =""
        mediaUploadStatus=3
        mediaDownloadStatus=3
        mediaPath  = ""
        type   = ""
        chat_image  =""
    }

    fun getMediaType():String{
        return type ?: ""
    }
    fun setMediaType(mediaType:String)
    {
        type=mediaType
    }

    /**
     * A public property whose value is stored in the private chat_image field.
     */
    var mediaUrl: String get() {
        return chat_image ?: ""
    }
    set(mediaUrl:String)
    {
        chat_image=mediaUrl
    }


}
