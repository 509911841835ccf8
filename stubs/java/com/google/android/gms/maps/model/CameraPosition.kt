// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (Maps needs the Play services app).
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(target: LatLng): Builder = apply { this.target = target }

        fun zoom(zoom: Float): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target!!, zoom)
    }
}
