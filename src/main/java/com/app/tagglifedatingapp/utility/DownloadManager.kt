package com.app.tagglifedatingapp.utility

import android.annotation.SuppressLint
import android.os.AsyncTask
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.callbacks.DownloadInitialized
import com.app.tagglifedatingapp.networkadapter.apiconstants.ApiConstants
import okhttp3.ResponseBody
import retrofit2.Call
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads a received chat file into the app folder, under its own name, and reports to the
 * listener: started, progress (100 only once the file is complete) or failure. Deleting the file
 * while it downloads (a cancel) stops the download without a report.
 */
object DownloadManager {

    fun downloadFile(listener: DownloadInitialized, position: Int, imageName: String, fileType: String) {
        listener.onDownloadStarted(position)
        // Only pictures are downloaded; a bare name lives in the server's chat image folder.
        val url = if (imageName.contains("http")) imageName else ApiConstants.CHAT_IMAGE_LOADER + imageName
        val call = TaggLifeApplication.instance.apiClient.downloadImage(url)
        // The empty file stands for the running download from the start, so a cancel (which
        // deletes it) is seen even before the first bytes arrive.
        val target = File(FileIO.getAppFolderAbsolutePath(), imageName)
        target.createNewFile()
        FileDownload(listener, position, target, listener.getMyContext().getString(R.string.something_wrong))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call)
    }

    @SuppressLint("StaticFieldLeak")
    private class FileDownload(
        private val listener: DownloadInitialized,
        private val position: Int,
        private val target: File,
        private val errorMessage: String
    ) : AsyncTask<Call<ResponseBody>, Int, String?>() {

        @Volatile
        private var cancelled = false

        // Returns null when the file is complete, otherwise the failure message.
        override fun doInBackground(vararg calls: Call<ResponseBody>): String? {
            try {
                val response = calls[0].execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) return response.message().ifEmpty { errorMessage }
                val total = body.contentLength()
                var done = 0L
                var lastProgress = -1
                if (!target.exists()) {
                    cancelled = true
                    return null
                }
                body.byteStream().use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            if (!target.exists()) {
                                cancelled = true
                                return null
                            }
                            output.write(buffer, 0, read)
                            done += read
                            val progress = if (total > 0) (done * 99 / total).toInt() else 0
                            if (progress != lastProgress) {
                                lastProgress = progress
                                publishProgress(progress)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                return null
            } catch (e: Exception) {
                Logs.printMessages("DownloadManager", e.message)
                return e.message ?: errorMessage
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            if (!cancelled) listener.onProgressUpdate(position, values[0] ?: 0)
        }

        override fun onPostExecute(result: String?) {
            when {
                cancelled -> Unit
                result == null -> listener.onProgressUpdate(position, 100)
                else -> listener.onDownloadFailed(position, result)
            }
        }
    }
}
