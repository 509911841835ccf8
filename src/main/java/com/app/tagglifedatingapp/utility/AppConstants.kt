/*
 * Holds app-wide values in one singleton: request codes, permission sets, broadcast action
 * strings, notification type keys and numeric status codes. Most are compile-time constants.
 * requestOptions is assigned at runtime by the splash screen, and viewHeightWidth is computed once
 * from ScreenDimensions when the object first initializes.
 */
package com.app.tagglifedatingapp.utility

import android.Manifest
import android.graphics.BlurMaskFilter
import com.bumptech.glide.request.RequestOptions

object AppConstants {



    /**
     * Request codes used to match activity results and permission callbacks; every code in this
     * object is a different number.
     */
    const val REQUEST_CHAT_MESSAGING = 108
    const val REQUEST_PERMISSION_FROM_SETTING = 111
    const val REQUEST_STORAGE_PERMISSION = 120
    const val REQUEST_CAMERA_PERMISSION = 121
    const val PAGE_TYPE = "page_type"
    const val DEVICE_TYPE = "android"
    const val GET_CHAT_MESSAGES_API_LIMIT = 20

    /**
     * Both storage permissions are requested together as one array.
     */
    val storagePermission =
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    val cameraPermission =
        arrayOf(
            Manifest.permission.CAMERA
        )



    /**
     * Measured in milliseconds, so 20000 is 20 seconds.
     */
    const val MeetRequestResponseTime = 20000L

    const val ADD_PLACE_TO_HIDE = 131
    const val EDIT_PLACE_TO_HIDE = 134
    /**
     * Null until SplashActivity.onCreate assigns it, so anything that reads it earlier gets null.
     */
    var requestOptions: RequestOptions? = null

    /**
     * Shared blur filter with radius 20 and NORMAL style.
     */
    val blurText = BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL);
    /**
     * Evaluated once, on the first access to AppConstants, so ScreenDimensions must be filled
     * first; a 2000 px screen height gives 240.
     */
    val viewHeightWidth = (ScreenDimensions.screenHeight * 0.12).toInt()

    const val REQUEST_TAG_STATUS_UPDATE = 135
    const val UPDATE_PROFILE_CONSTANT = 130
    const val UPDATE_DATE_OF_BIRTH = 132
    const val MEET_USER_REQUEST = 140
    const val SELECT_FRIENDS_CATEGORY = 141

    object BroadcastType {
        const val TAG_REQUEST = "com.app.tagglifedatingapp.BroadcastType.TagRequest"
        const val TAG_REQUEST_ACCEPTED = "com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted"
        const val CHAT_MESSAGE = "com.app.tagglifedatingapp.BroadcastType.CHAT_MESSAGE"
        const val MEET_USER = "com.app.tagglifedatingapp.BroadcastType.MeetUserSuccess"
        const val MEET_REQUEST = "com.app.tagglifedatingapp.BroadcastType.MEET_REQUEST"
        const val MEET_REQUEST_ACCEPTED = "com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT"
        const val MEET_REQUEST_CANCEL = "com.app.tagglifedatingapp.BroadcastType.MEET_CANCEL"
    }

    object MeetStatus {
        const val MEET_REQUEST_PENDING = 0
        const val MEET_ACCEPTED = 1
        const val MEET_CANCELED = 2
    }

    /**
     * Values of the notification_type extra that SplashActivity matches when it routes
     * notifications.
     */
    object NotificationType {
        const val ChatMessage = "CHAT_MESSAGE"
        const val TagRequestAcceptedNotification = "REQUEST_ACCEPT"
        const val TagNotification = "SEND_REQUEST"
        const val MeetRequest = "MEET_REQUEST"
        const val MeetRequestAccepted = "MEET_ACCEPT"
        const val MeetRequestCancel = "MEET_CANCEL"

    }

    /**
     * Download codes reuse 0 and 2 from the upload codes, so a stored value alone does not tell
     * which direction it describes.
     */
    object MediaStatus {
        const val MediaUploading = 0
        const val MediaUploadSuccess = 1
        const val MediaUploadFailed = 2
        const val Unknown = 3
        const val MediaDownloading = 0
        const val MediaDownloadInProgress = 2
        const val MediaDownloadFailed = 4
    }

    object MessageType {
        const val TEXT = "TEXT"
        const val IMAGE = "IMAGE"
        const val DOCUMENT = "DOCUMENT"
        const val VIDEO = "VIDEO"
    }

    object TagStatus {
        const val TAG_USER = 0
        const val TAG_REQUEST_ACCEPTED = 1
        const val TAG_REQUEST_PENDING = 2
    }

    object Badge {
        const val Courtesy =  "Courtesy"
        const val Respect = "Respect"
        const val Kindness = "Kindness"
    }

}
