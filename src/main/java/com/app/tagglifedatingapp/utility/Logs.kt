package com.app.tagglifedatingapp.utility

import android.util.Log

/**
 * Debug logging for the whole app; a null message is logged as "null".
 */
object Logs {

    fun printMessages(tag: String, message: String?) {
        Log.d(tag, message ?: "null")
    }
}
