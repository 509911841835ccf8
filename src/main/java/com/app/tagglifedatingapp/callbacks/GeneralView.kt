package com.app.tagglifedatingapp.callbacks

import android.content.Context
import android.widget.Toast
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement

/**
 * Members every view shares with its presenter: the context to work in, the loader and the
 * offline notice. Views without an own offline message get a toast; views without an
 * advertisement slot ignore adverts.
 */
interface GeneralView {

    val myContext: Context

    fun noConnection() {
        Toast.makeText(myContext, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
    }

    /**
     * The tag tells views with more than one loader which request is running.
     */
    fun onShowLoader(tag: String = "")

    fun onHideLoader(tag: String = "")

    fun onLoadAdvertisement(advertisement: Advertisement) {
        // Only screens with an advertisement banner override this.
    }
}
