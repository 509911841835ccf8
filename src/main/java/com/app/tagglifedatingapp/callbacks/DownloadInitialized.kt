package com.app.tagglifedatingapp.callbacks

import android.content.Context

/**
 * Told by DownloadManager how a chat file download at an adapter position goes; a progress of
 * 100 means the file is complete.
 */
interface DownloadInitialized {

    fun getMyContext(): Context

    fun onDownloadStarted(mPosition: Int)

    fun onProgressUpdate(mPosition: Int, progress: Int)

    fun onDownloadFailed(mPosition: Int, messages: String)
}
