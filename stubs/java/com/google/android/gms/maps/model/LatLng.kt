// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (Maps needs the Play services app).
package com.google.android.gms.maps.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable
