package com.app.tagglifedatingapp.utility

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Environment
import android.util.Base64
import android.widget.ImageView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.networkadapter.apiconstants.ApiConstants
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Picture work: compressing picked pictures for upload, base64 for the profile picture, circular
 * map markers, and loading server pictures (a bare file name is taken from the server's image
 * folder) into image views with Glide.
 */
object ImageProcessor {

    private const val MAX_SIDE = 1280
    private const val JPEG_QUALITY = 80

    /**
     * Scales the picture down to at most 1280 px a side and writes it to targetPath as JPEG.
     */
    fun compressImage(sourcePath: String, targetPath: String) {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(sourcePath, bounds)
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        // Decode at no less than twice the final size, then scale smoothly.
        while (bounds.outWidth / options.inSampleSize > MAX_SIDE * 2 || bounds.outHeight / options.inSampleSize > MAX_SIDE * 2) {
            options.inSampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeFile(sourcePath, options) ?: return
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
        val target = File(targetPath)
        target.parentFile?.mkdirs()
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    /**
     * Compresses into the "temp" file at the root of external storage and returns its path.
     */
    fun compressImage(sourcePath: String): String {
        val targetPath = File(Environment.getExternalStorageDirectory().path, "temp").path
        compressImage(sourcePath, targetPath)
        return targetPath
    }

    fun getBase64String(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    fun getResizedBitmap(src: Bitmap, width: Int, height: Int): Bitmap? {
        if (width <= 0 || height <= 0) return null
        return Bitmap.createScaledBitmap(src, width, height, true)
    }

    fun getCircularBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
        return output
    }

    fun loadProfilePic(view: ImageView, url: String) {
        Glide.with(view).load(imageUrl(ApiConstants.USER_IMAGE_LOADER, url)).apply(options()).into(view)
    }

    fun loadResizedProfilePic(view: ImageView, url: String, sizePx: Int) {
        var options = options()
        if (sizePx > 0) options = options.override(sizePx)
        Glide.with(view).load(imageUrl(ApiConstants.USER_IMAGE_LOADER, url)).apply(options).into(view)
    }

    fun loadThumbnailFromUrl(url: String, view: ImageView?) {
        if (view == null) return
        Glide.with(view).load(imageUrl(ApiConstants.CHAT_IMAGE_LOADER, url)).apply(options()).into(view)
    }

    fun loadThumbnailFromFile(file: File, view: ImageView) {
        Glide.with(view).load(file).apply(options()).into(view)
    }

    private fun options(): RequestOptions =
        (AppConstants.requestOptions?.clone() ?: RequestOptions())
            .error(R.drawable.ic_place_holder)
            .placeholder(R.drawable.ic_place_holder)

    // A bare file name lives in the given server image folder; the server setting applies to both.
    private fun imageUrl(folder: String, url: String): String =
        RetrofitClient.resolve(if (url.contains("http")) url else folder + url)
}
