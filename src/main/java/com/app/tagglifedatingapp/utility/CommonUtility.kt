package com.app.tagglifedatingapp.utility

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.splash.SplashActivity
import com.app.tagglifedatingapp.ui.userinfo.UserInformationActivity
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Helpers shared by the screens: dates, messages and dialogs, permissions, the gallery and camera,
 * opening a profile or a chat, and the local broadcasts for tag and meet events.
 */
object CommonUtility {

    /**
     * Re-formats a date; an unparsable date gives "".
     */
    fun changeDateFormat(fromPattern: String, toPattern: String, date: String): String {
        return try {
            val parsed = SimpleDateFormat(fromPattern, Locale.US).parse(date) ?: return ""
            SimpleDateFormat(toPattern, Locale.US).format(parsed)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Turns a server date ("yyyy-MM-dd HH:mm:ss", UTC) into local time in the given pattern; an
     * unparsable date gives "".
     */
    fun gmtOrUtcToLocalDate(pattern: String, date: String): String {
        return try {
            val serverFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            serverFormat.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = serverFormat.parse(date) ?: return ""
            val localFormat = SimpleDateFormat(pattern, Locale.US)
            localFormat.timeZone = TimeZone.getDefault()
            localFormat.format(parsed)
        } catch (e: Exception) {
            ""
        }
    }

    fun showMessageInSnackbar(view: View, @StringRes message: Int) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    fun showMessageInSnackbar(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * An alert with one OK button; with finishOnOk the OK also closes the calling activity.
     */
    fun showAlert(context: Context, @StringRes title: Int, message: String, finishOnOk: Boolean) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                if (finishOnOk && context is Activity) context.finish()
            }
            .show()
    }

    /**
     * The meet outcome popup: picture, prefix and message; the close icon and the button dismiss it.
     */
    fun showMeetStatusPopup(context: Context, @DrawableRes image: Int, @StringRes prefix: Int, @StringRes message: Int) {
        val dialog = Dialog(context, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.location_meet_failed_dialog)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)
        dialog.window?.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        dialog.findViewById<ImageView>(R.id.ivImage).setImageResource(image)
        dialog.findViewById<TextView>(R.id.tvPrefix).setText(prefix)
        dialog.findViewById<TextView>(R.id.tvStatusMessage).setText(message)
        dialog.findViewById<ImageView>(R.id.ivDismiss).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btnFailed).setOnClickListener { dialog.dismiss() }
    }

    fun showSuccessFullDialog(context: Context, message: String) {
        val dialog = Dialog(context, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tagged_successsull)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)
        dialog.window?.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        dialog.findViewById<TextView>(R.id.tvMessage).text = message
        dialog.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btnOK).setOnClickListener { dialog.dismiss() }
    }

    /**
     * Opens the profile of the user; the screen answers with result 135 and the updated user.
     */
    fun showUserDetails(activity: Activity, user: Users) {
        val intent = Intent(activity, UserInformationActivity::class.java)
        intent.putExtra("details", user)
        activity.startActivityForResult(intent, AppConstants.REQUEST_TAG_STATUS_UPDATE)
    }

    fun startChatting(context: Context, userId: Int, userName: String, profilePic: String, conversionId: Int) {
        val intent = Intent(context, ChattingActivity::class.java)
        intent.putExtra("user_id", userId)
        intent.putExtra("user_name", userName)
        intent.putExtra("profile_pic", profilePic)
        intent.putExtra("conversion_id", conversionId)
        context.startActivity(intent)
    }

    /**
     * Tells the open screens about a tag or meet event (a local broadcast of the action with the
     * Int "user_id"), and returns the intent a notification of it opens: the splash screen with the
     * matching "notification_type" and the user id.
     */
    fun createNotificationIntent(context: Context, action: String, userId: Int): Intent {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action).putExtra("user_id", userId))

        val notificationType = when (action) {
            AppConstants.BroadcastType.TAG_REQUEST -> AppConstants.NotificationType.TagNotification
            AppConstants.BroadcastType.TAG_REQUEST_ACCEPTED -> AppConstants.NotificationType.TagRequestAcceptedNotification
            AppConstants.BroadcastType.MEET_REQUEST -> AppConstants.NotificationType.MeetRequest
            AppConstants.BroadcastType.MEET_REQUEST_ACCEPTED -> AppConstants.NotificationType.MeetRequestAccepted
            AppConstants.BroadcastType.MEET_REQUEST_CANCEL -> AppConstants.NotificationType.MeetRequestCancel
            else -> action
        }
        val intent = Intent(context, SplashActivity::class.java)
        intent.putExtra("notification_type", notificationType)
        intent.putExtra("user_id", userId)
        return intent
    }

    fun tagRequestAcceptedBroadcast(context: Context, userId: Int) {
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(AppConstants.BroadcastType.TAG_REQUEST_ACCEPTED).putExtra("user_id", userId))
    }

    fun getCustomMarker(position: LatLng, icon: Bitmap): MarkerOptions =
        MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(icon))

    /**
     * A new id on every call, led by the seed (the other user's id).
     */
    fun getUniqueId(seed: String): String =
        seed + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "")

    fun checkStoragePermission(context: Context): Boolean = isGranted(context, AppConstants.storagePermission)

    fun checkCameraPermission(context: Context): Boolean = isGranted(context, AppConstants.cameraPermission)

    fun checkLocationPermission(context: Context): Boolean = isGranted(context, LocationProvider.locationPermissions)

    /**
     * The image picker; the picked images come back to the activity with request code 100 under
     * "ImagePickerImages".
     */
    fun openGallery(activity: Activity) {
        ImagePicker.with(activity).setMultipleMode(true).start()
    }

    /**
     * The camera app, answering under the gallery's request code 100.
     */
    fun startCamera(activity: Activity) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, ImagePicker.RC_PICK_IMAGES)
        }
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun isGranted(context: Context, permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
