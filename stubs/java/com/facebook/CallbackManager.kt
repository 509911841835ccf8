// Stand-in for the Facebook SDK's com.facebook.CallbackManager. The stand-in LoginManager delivers the
// sign-in result itself, on the main looper, to the callback registered with it, so no activity result
// is ever pending for onActivityResult to handle.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
