// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: where the camera is to go.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val position: CameraPosition)
