/*
 * Gson maps the JSON keys address, hide_id, latitude and longitude onto these properties, with
 * hide_id becoming hideId.
 */
package com.app.tagglifedatingapp.models

import com.google.gson.annotations.SerializedName

data class Location(
    //{"address":"","hide_id":0,"latitude":0.0,"longitude":0.0}

    @SerializedName("address")
    var address:String?="",
    @SerializedName("hide_id")
    val hideId:Int=0,
    @SerializedName("latitude")
    val latitude:Double=0.0,
    @SerializedName("longitude")
    val longitude:Double=0.0

)
