/*
 * Shows the sign-in page from presenter.getAuthUri() in a web view and hands the result back to
 * the activity that started it. The activity has two roles. It is the listener given to
 * InstagramWebViewClient, and redirect URLs reaching onRedirect are forwarded to
 * presenter.checkRedirectUri. It is also the view given to InstaviewPresenter, which reports back
 * through onSuccess or onFailed. On success the JSON response goes back as a string extra and the
 * screen closes. On failure the message is only logged, so the page stays open.
 */
package com.app.tagglifedatingapp.ui.login.instagramlogin.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.ProgressBar
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.login.instagramlogin.other.InstagramWebViewClient
import com.app.tagglifedatingapp.ui.login.instagramlogin.presenter.InstaviewPresenter
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.utility.Logs
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_instagram.*

class InstagramLoginActivity : BaseActivity(), InstagramAuthenticationListener, InstagramView {
    private val TAG = InstagramLoginActivity::class.java.simpleName
    private lateinit var webViewClient: InstagramWebViewClient
    private lateinit var presenter: InstaviewPresenter

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instagram)

        // Both objects must exist before the web view is set up, because loadUrl below reads the
        // URI from the presenter and the client calls back into this activity.
        presenter = InstaviewPresenter(this, this)
        webViewClient = InstagramWebViewClient(this)

        webview.settings.javaScriptEnabled = true
        webview.webViewClient = webViewClient
        webview.webChromeClient = WebChromeClient()
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webview.loadUrl(presenter.getAuthUri())

        progressDialog.setMessage(R.string.login_message)

    }

    // The Boolean comes straight from presenter.checkRedirectUri, so that method alone decides how
    // each redirect URL is treated.
    override fun onRedirect(actualRedirectURL: String): Boolean {
        return presenter.checkRedirectUri(actualRedirectURL)
    }

    override fun onShowLoader(tag: String) {
        progressDialog.show()
    }

    // Hides both the inline progress bar and the progress dialog.
    override fun onHideLoader() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        progressDialog.hide()
    }

    // Cache and history are cleared before closing. The caller reads the response JSON from the
    // "details" extra when the result code is 1122.
    override fun onSuccess(apiResponse: JsonObject, tag: String) {
        webview.clearCache(true)
        webview.clearHistory()
        val resultIntent = Intent()
        resultIntent.putExtra("details", apiResponse.toString())
        setResult(LoginPresenter.REQUEST_INSTAGRAM_LOGIN, resultIntent)
        finish()
    }

    override fun onFailed(message: String, tag: String) {
        Logs.printMessages(TAG, message)
    }

    override fun onHideLoader(tag: String) = onHideLoader()

    override val myContext: Context get() = this
}
