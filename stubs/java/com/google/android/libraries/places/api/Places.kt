// Stand-in for Google Places' com.google.android.libraries.places.api.Places (the served Places versions
// lack Autocomplete). It only remembers that it was initialised; no key is checked, nothing is sent.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var initialized = false

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
