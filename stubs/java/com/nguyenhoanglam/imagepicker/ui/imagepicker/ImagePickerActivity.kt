// Stand-in for the image picker library's screen, com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
// (not served). It asks the system for images (ACTION_GET_CONTENT), copies each one into a file in the
// cache, and returns them as an ArrayList<Image> under "ImagePickerImages" with RESULT_OK; nothing picked
// gives RESULT_CANCELED. Under Robolectric a test sets the result of the caller itself.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.nguyenhoanglam.imagepicker.model.Image
import java.io.File

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val request = Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra(EXTRA_MULTIPLE_MODE, true))
            startActivityForResult(request, REQUEST_CONTENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uris = mutableListOf<Uri>()
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else data?.data?.let { uris.add(it) }
        val images = ArrayList<Image>()
        if (resultCode == RESULT_OK) {
            uris.forEachIndexed { i, uri -> copyToCache(i, uri)?.let { images.add(it) } }
        }
        if (images.isEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_IMAGES, images))
        }
        finish()
    }

    private fun copyToCache(index: Int, uri: Uri): Image? = try {
        val dir = File(cacheDir, "imagepicker").apply { mkdirs() }
        val file = File(dir, "image_${System.currentTimeMillis()}_$index.jpg")
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        Image(index.toLong(), file.name, file.absolutePath)
    } catch (e: Exception) {
        null
    }

    companion object {
        const val EXTRA_IMAGES = "ImagePickerImages"
        internal const val EXTRA_MULTIPLE_MODE = "ImagePickerMultipleMode"
        private const val REQUEST_CONTENT = 1
    }
}
