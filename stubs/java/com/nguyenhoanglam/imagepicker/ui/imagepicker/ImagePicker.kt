// Stand-in for the image picker library's com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
// (not served): start() opens the stand-in ImagePickerActivity for result with request code 100
// (RC_PICK_IMAGES); the picked images come back as an ArrayList<Image> under "ImagePickerImages".
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker private constructor(private val activity: Activity) {
    private var multipleMode = true

    fun setMultipleMode(multipleMode: Boolean): ImagePicker = apply { this.multipleMode = multipleMode }

    fun start() {
        val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(ImagePickerActivity.EXTRA_MULTIPLE_MODE, multipleMode)
        activity.startActivityForResult(intent, RC_PICK_IMAGES)
    }

    companion object {
        const val RC_PICK_IMAGES = 100

        @JvmStatic
        fun with(activity: Activity): ImagePicker = ImagePicker(activity)
    }
}
