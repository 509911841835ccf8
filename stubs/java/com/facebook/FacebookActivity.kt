// Stand-in for the Facebook SDK's sign-in screen, com.facebook.FacebookActivity. It shows nothing: it
// finishes at once with RESULT_OK and the id of the stand-in account (FacebookAccount) under EXTRA_ID, or
// RESULT_CANCELED when there is none. Under Robolectric a test hands that result to the caller itself.
package com.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class FacebookActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = FacebookAccount.read()
        if (account == null) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ID, account.getString("id")))
        }
        finish()
    }

    companion object {
        const val REQUEST_CODE = 0xface
        internal const val EXTRA_ID = "facebook/account_id"
    }
}
