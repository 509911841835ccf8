// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Maps needs the Play services app):
// a marker of the stand-in GoogleMap; remove() takes it off that map's marker list.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, position: LatLng,
                                  val title: String?, val icon: BitmapDescriptor?) {
    var tag: Any? = null

    var position: LatLng = position
        set(value) {
            field = value
            map.changed()
        }

    var isVisible: Boolean = true
        set(value) {
            field = value
            map.changed()
        }

    fun remove() {
        map.remove(this)
    }
}
