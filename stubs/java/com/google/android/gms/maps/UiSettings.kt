// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (Maps needs the Play services app).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomGesturesEnabled = true
    var isMyLocationButtonEnabled = true
}
