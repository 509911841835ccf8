/*
 * Integer codes for chat media kinds and message states, each chain counting up from 1, so IMAGE,
 * VIDEO and AUDIO are 1, 2 and 3.
 */
package com.app.tagglifedatingapp.ui.chatting.chatconstants

object ChatConstants {

    object MediaType {
        const val IMAGE = 1
        const val VIDEO = IMAGE + 1
        const val AUDIO = VIDEO + 1
    }

    object MessageType {
        /**
         * Upload states 1 to 3 chain from StatusUpload, and the later states take literal values 4
         * to 10 that must not repeat them.
         */
        const val StatusUpload = 1
        const val StatusUploading = StatusUpload + 1
        const val StatusUploadFail = StatusUploading + 1

        // Upload / Download
        const val StatusUploadedNotDelievered = 4
        const val StatusDelivered = 5
        const val StatusDownloadMedia = 6
        const val StatusDownload = 7
        const val StatusDownloading = 8
        const val StatusDownloaded = 9
        const val StatusDownloadFail = 10
    }


}
