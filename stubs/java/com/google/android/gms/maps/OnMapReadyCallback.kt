// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Java there: the map is nullable).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
