/*
 * Base activity that every screen can extend. On create it makes the progress dialog and clears
 * all of the app's notifications. It listens for the meet-request broadcast only while it is in
 * the foreground, and it closes its Realm when destroyed. It also offers a guest-login prompt and
 * storage and camera permission prompts; these either ask again through the system dialog or send
 * the user to the app's settings page.
 */
package com.app.tagglifedatingapp.ui.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.broadcasts.MeetBroadcastReceiver
import com.app.tagglifedatingapp.custom.ProgressDialog
import com.app.tagglifedatingapp.database.manager.RealmInteractor
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.Logs

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {


    private val TAG = BaseActivity::class.java.simpleName
    /**
     * Set in onCreate, so subclasses must call super.onCreate before using it, or access throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var progressDialog: ProgressDialog
    /**
     * The same instance is registered in onResume and unregistered in onPause.
     */
    private var meetUserReceiver = MeetBroadcastReceiver()
    /**
     * Read when the activity is built, so TaggLifeApplication.instance must already be set.
     */
    protected val preference: PreferenceInterceptor = TaggLifeApplication.instance.preference
    /**
     * Each activity gets its own manager, and its Realm is closed in onDestroy.
     */
    protected val realmManager: RealmInteractor = RealmManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        // Clears every notification the app has posted when any subclass screen is created; a
        // failure is only logged.
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        } catch (ex: Exception) {
            Logs.printMessages(TAG, ex.message)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on resume and removed on pause, so meet-request broadcasts are handled only
        // while this screen is in the foreground.
        registerReceiver(meetUserReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.MEET_REQUEST"))
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the onResume registration, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(meetUserReceiver)
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, while the activity is still fully alive.
        realmManager.getRealm().close()
        super.onDestroy()
    }

    fun showGuestLoginMessage() {
        AlertDialog.Builder(this)
            .setTitle(R.string.g_login)
            .setMessage(R.string.guest_login_message)
            .setPositiveButton(R.string.login) { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java))
                // Also finishes the activities below this one in the task, so Back does not return
                // to the guest screens.
                finishAffinity()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    fun requestStoragePermission() {
        // The result arrives in onRequestPermissionsResult with REQUEST_STORAGE_PERMISSION as its
        // request code.
        ActivityCompat.requestPermissions(this, AppConstants.storagePermission, AppConstants.REQUEST_STORAGE_PERMISSION)
    }

    fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, AppConstants.cameraPermission, AppConstants.REQUEST_CAMERA_PERMISSION)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun showStoragePermissionMessage(isGotoSetting: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission)
            .setMessage(R.string.needs_storage_access_permission)
            .setPositiveButton(R.string.mContinue) { dialog, _ ->
                dialog.dismiss()
                if (isGotoSetting) {
                    val intent =
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri =
                        Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    // The result returns through onActivityResult with
                    // REQUEST_PERMISSION_FROM_SETTING; nothing here checks whether access was
                    // granted.
                    startActivityForResult(intent, AppConstants.REQUEST_PERMISSION_FROM_SETTING)
                } else {
                    requestStoragePermission()
                }
            }
            .setNegativeButton(R.string.not_now) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun showCameraPermissionMessage(isGotoSetting: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission)
            .setMessage(R.string.needs_camera_access_permission)
            .setPositiveButton(R.string.mContinue) { dialog, _ ->
                dialog.dismiss()
                if (isGotoSetting) {
                    val intent =
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri =
                        Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, AppConstants.REQUEST_PERMISSION_FROM_SETTING)
                } else {
                    requestCameraPermission()
                }
            }
            .setNegativeButton(R.string.not_now) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
