// Stand-in for Google Places' com.google.android.libraries.places.api.model.Place (the served Places
// versions lack Autocomplete): a place whose fields are null unless they were asked for.
package com.google.android.libraries.places.api.model

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.parcel.Parcelize

@Parcelize
class Place(val id: String?, val name: String?, val address: String?, val latLng: LatLng?) : Parcelable {

    enum class Field { ID, NAME, ADDRESS, LAT_LNG }
}
