// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. The signed-in account comes from the
// Java system property `facebook.account` (see com.facebook.FacebookAccount). logInWithReadPermissions
// shows no Facebook screen: on the main looper it hands the callback registered last an onSuccess with
// an AccessToken for that account, or onCancel when the property is unset. Never any network.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAccount
import com.facebook.FacebookCallback

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    /** Nothing stays signed in between log-ins here, so there is nothing to clear. */
    fun logOut() {
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        Handler(Looper.getMainLooper()).post {
            val callback = callback ?: return@post
            val account = FacebookAccount.read()
            if (account == null) {
                callback.onCancel()
            } else {
                val token = AccessToken("stand-in-token-" + account.getString("id"), account.getString("id"))
                callback.onSuccess(LoginResult(token))
            }
        }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
