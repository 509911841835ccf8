/*
 * Base fragment that gives each screen its own Realm manager and the app's preferences. It can ask
 * for location and storage permissions and show a guest-login prompt. Its one permission prompt
 * either asks for storage access again or opens the app's settings page. Because it uses the
 * fragment's own requestPermissions and startActivityForResult, the results come back to the
 * fragment's callbacks and not the activity's.
 */
package com.app.tagglifedatingapp.ui.base

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.database.manager.RealmInteractor
import com.app.tagglifedatingapp.database.manager.RealmManager
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.utility.AppConstants

open class BaseFragment : Fragment() {

    protected val realmManager: RealmInteractor = RealmManager()
    protected val preference: PreferenceInterceptor = TaggLifeApplication.instance.preference

    fun requestLocationPermission() {
        // The result reaches this fragment's onRequestPermissionsResult with request code 110.
        requestPermissions(LocationProvider.locationPermissions, 110)
    }

    fun requestStoragePermission() {
        requestPermissions(AppConstants.storagePermission, AppConstants.REQUEST_STORAGE_PERMISSION)
    }

    fun showGuestLoginMessage() {
        // context!! throws if the fragment is not attached when this is called.
        AlertDialog.Builder(context!!)
            .setTitle(R.string.g_login)
            .setMessage(R.string.guest_login_message)
            .setPositiveButton(R.string.login) { _, _ ->
                startActivity(Intent(context!!, LoginActivity::class.java))
                // Does nothing if the fragment has already been detached from its activity.
                activity?.finishAffinity()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .create()
            .show()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun showPermissionMessage(isGotoSetting: Boolean) {
        AlertDialog.Builder(context!!)
            .setTitle(R.string.permission)
            .setMessage(R.string.needs_storage_access_permission)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                if (isGotoSetting) {
                    val intent =
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri =
                        Uri.fromParts("package", context!!.packageName, null)
                    intent.data = uri
                    // The result is delivered to this fragment's onActivityResult.
                    startActivityForResult(intent, AppConstants.REQUEST_PERMISSION_FROM_SETTING)
                } else requestPermissions(AppConstants.storagePermission, AppConstants.REQUEST_STORAGE_PERMISSION)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
