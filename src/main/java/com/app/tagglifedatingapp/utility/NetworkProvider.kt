/*
 * Asks the system connectivity service for its active network and reports whether that network is
 * connected.
 */
package com.app.tagglifedatingapp.utility

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network.
 */
object NetworkProvider {

    fun isConnected(context: Context): Boolean {
        // A missing service or no active network gives false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
