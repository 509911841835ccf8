// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (Maps needs the Play services app).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
