/*
 * Routes each settings button to its own screen, to a web page or to logout. Every click lands in
 * onClick, which checks preference.loginType before opening the profile, location and notification
 * screens, and sends a login type of 3 to showGuestLoginMessage instead. Logout for other login
 * types needs a network connection and a confirmation dialog. After that, logoutUser clears the
 * Realm database and preferences and restarts at LoginActivity. The edit-profile screen is started
 * for a result, which onActivityResult passes back up to this activity's caller.
 */
package com.app.tagglifedatingapp.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.ui.settings.editprofile.EditProfileActivity
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurityActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider

/**
 * Settings screen: invite friends, edit profile, notification and location security settings,
 * privacy policy, terms and conditions and logout.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Log tag taken from the class name, used when printing caught exceptions.
     */
    private val TAG = SettingsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar()
        initViews()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.btnInviteFriends -> {
                startActivity(Intent(this, InviteFriendsActivity::class.java))
            }
            R.id.btnEditProfile -> {
                if (preference.loginType !=LoginPresenter.LOGIN_AS_GUEST)
                    // Started with request code 130 so its reply reaches onActivityResult; the
                    // other screens are started without expecting a result.
                    startActivityForResult(Intent(this, EditProfileActivity::class.java), AppConstants.UPDATE_PROFILE_CONSTANT)
                else
                    showGuestLoginMessage()
            }
            R.id.btnLocationSecurity -> {
                if (preference.loginType !=LoginPresenter.LOGIN_AS_GUEST)
                    startActivity(Intent(this, LocationSecurityActivity::class.java))
                else
                    showGuestLoginMessage()
            }
            R.id.btnNotificationSettings -> {
                if (preference.loginType !=LoginPresenter.LOGIN_AS_GUEST)
                    startActivity(Intent(this, NotificationSettingActivity::class.java))
                else
                    showGuestLoginMessage()

            }

            R.id.btnTermsCondition -> {
                loadUrl(getString(R.string.terms_and_conditions_url))
            }
            R.id.btnPrivacyPolicy -> {
                loadUrl(getString(R.string.privacy_policy_url))
            }

            R.id.btnLogout -> {
                // Login type 3 skips both the connectivity check and the confirmation dialog and
                // goes straight to logoutUser. Any other type needs a connection first; otherwise
                // a snackbar is shown on layoutSettings and nothing else happens.
                if (preference.loginType !=LoginPresenter.LOGIN_AS_GUEST) {
                    if (NetworkProvider.isConnected(this)) {
                        showLogoutPopup()
                    } else {
                        CommonUtility.showMessageInSnackbar(findViewById<CoordinatorLayout>(R.id.layoutSettings),R.string.no_internet_connection)
                    }
                }
                else logoutUser()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches on resultCode, not requestCode: a non-null result with code 130 is forwarded
        // unchanged through setResult(130, data) and this screen closes, so its caller receives
        // the edit-profile data directly. A null intent or any other code leaves this screen open.
        if (data != null) {
            when (resultCode) {
                AppConstants.UPDATE_PROFILE_CONSTANT -> {
                    setResult(AppConstants.UPDATE_PROFILE_CONSTANT, data)
                    finish()
                }
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar))
        findViewById<Toolbar>(R.id.toolBar).findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvToolbarText).setText(R.string.settings)
    }

    private fun initViews() {
        findViewById<Button>(R.id.btnInviteFriends).setOnClickListener(this)
        findViewById<Button>(R.id.btnEditProfile).setOnClickListener(this)
        findViewById<Button>(R.id.btnNotificationSettings).setOnClickListener(this)
        findViewById<Button>(R.id.btnLocationSecurity).setOnClickListener(this)
        findViewById<Button>(R.id.btnTermsCondition).setOnClickListener(this)
        findViewById<Button>(R.id.btnPrivacyPolicy).setOnClickListener(this)
        findViewById<Button>(R.id.btnLogout).setOnClickListener(this)

    }

    /**
     * method that show popup to logout from application
     */
    private fun showLogoutPopup() {
        AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout) { dialog, id ->
                    dialog?.dismiss()
                    // Only the positive button logs out; cancel just dismisses the dialog and
                    // leaves all data in place.
                    logoutUser()
                }
                .setNegativeButton(android.R.string.cancel,
                        { dialog, _ ->
                            dialog?.dismiss()
                        })
                .create().show()
    }

    /**
     * method that resets the database and preference to login again
     */
    private fun logoutUser() {
        try {
            // Data is wiped before LoginActivity starts. If either clear throws, the exception is
            // logged, no navigation happens and the user stays on this screen.
            realmManager.clearDatabase()
            preference.clearPreference()
            startActivity(Intent(this, LoginActivity::class.java))
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity, so Back from the login screen does not return to them.
            finishAffinity()

        } catch (ex: Exception) {
            Logs.printMessages(TAG, ex.message)
        }
    }

    /**
     * method that loads any url in browser
     */
    private fun loadUrl(urlString: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlString)
            // When no app can open the URL the click does nothing visible, and any exception from
            // parsing or starting the intent is only logged.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } catch (ex: Exception) {
            Logs.printMessages(TAG, ex.message)
        }
    }

}
