package com.app.tagglifedatingapp.models

import com.google.gson.annotations.SerializedName

/**
 * One entry of listofadvertisment; "1" in is_display means the banner is shown.
 */
class Advertisement {

    @SerializedName("is_display")
    private var display: String = ""

    fun isDisplay(): String = display
}
