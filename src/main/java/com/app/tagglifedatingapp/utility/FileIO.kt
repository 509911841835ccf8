package com.app.tagglifedatingapp.utility

import android.os.Environment
import java.io.File

/**
 * Chat picture files: received pictures are kept in the app folder on external storage, pictures
 * sent from this device in its "Sent" sub-folder. Folder paths end with a separator.
 */
object FileIO {

    private const val APP_FOLDER = "TaggLife"
    private const val SENT_FOLDER = "Sent"

    fun getAppFolderAbsolutePath(): String = folder(File(Environment.getExternalStorageDirectory(), APP_FOLDER))

    fun getSentFolderAbsolutePath(): String = folder(File(getAppFolderAbsolutePath(), SENT_FOLDER))

    fun deleteChatImageFile(fileName: String) {
        if (fileName.isNotEmpty()) deleteFile(File(getAppFolderAbsolutePath(), fileName))
    }

    fun renameFile(oldName: String, newName: String) {
        val folder = getSentFolderAbsolutePath()
        File(folder, oldName).renameTo(File(folder, newName))
    }

    fun deleteFile(file: File) {
        if (file.exists()) file.deleteRecursively()
    }

    private fun folder(folder: File): String {
        if (!folder.exists()) folder.mkdirs()
        return folder.absolutePath + File.separator
    }
}
