// Stand-in for the image picker library's com.nguyenhoanglam.imagepicker.model.Image (not served):
// a picked image and the path of its file.
package com.nguyenhoanglam.imagepicker.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Image(val id: Long, val name: String, val path: String) : Parcelable
