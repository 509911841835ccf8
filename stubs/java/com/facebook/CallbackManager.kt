// Stand-in for the Facebook SDK's com.facebook.CallbackManager. It keeps the callback that LoginManager
// registers with it; the activity that signs in passes its results on to onActivityResult, which hands the
// answer of the stand-in FacebookActivity (the account's id, or a cancel) to that callback.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginResult

class CallbackManager private constructor() {
    internal var callback: FacebookCallback<LoginResult>? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != FacebookActivity.REQUEST_CODE) return false
        val id = data?.getStringExtra(FacebookActivity.EXTRA_ID)
        if (resultCode == Activity.RESULT_OK && id != null) {
            callback?.onSuccess(LoginResult(AccessToken("stand-in-token-$id", id)))
        } else {
            callback?.onCancel()
        }
        return true
    }

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
