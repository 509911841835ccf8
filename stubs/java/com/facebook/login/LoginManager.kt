// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. registerCallback leaves the callback
// with the caller's CallbackManager; logInWithReadPermissions starts the stand-in FacebookActivity for a
// result, which reaches that callback through the activity's onActivityResult and its CallbackManager.
// The signed-in account comes from the Java system property `facebook.account`. Never any network.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    /** Nothing stays signed in between log-ins here, so there is nothing to clear. */
    fun logOut() {
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(Intent(activity, FacebookActivity::class.java), FacebookActivity.REQUEST_CODE)
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
