// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (Maps needs the Play services app).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate = CameraUpdate(cameraPosition)
}
