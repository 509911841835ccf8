// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (Maps needs the Play services app):
// there is nothing to initialise; 0 is ConnectionResult.SUCCESS.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    @JvmStatic
    fun initialize(context: Context): Int = 0
}
