// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Maps needs the Play services app).
// It draws no tiles: it records the markers (`markers`), the camera and the settings, and its MapView
// draws the visible markers around the camera target. clickMarker stands in for a tap on a marker.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val onChange: () -> Unit) {
    private val markerList = mutableListOf<Marker>()
    private var markerClickListener: OnMarkerClickListener? = null

    /** The markers on the map, oldest first. */
    val markers: List<Marker>
        get() = markerList.toList()

    val uiSettings = UiSettings()

    var isMyLocationEnabled = false

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position ?: LatLng(0.0, 0.0), options.title, options.icon)
        markerList.add(marker)
        onChange()
        return marker
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
        onChange()
    }

    /** Moves the camera at once: there is nothing to animate. */
    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun clear() {
        markerList.clear()
        onChange()
    }

    /** Stand-in for a user's tap on a marker: returns what the click listener returned. */
    fun clickMarker(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    internal fun remove(marker: Marker) {
        markerList.remove(marker)
        onChange()
    }

    internal fun changed() = onChange()
}
