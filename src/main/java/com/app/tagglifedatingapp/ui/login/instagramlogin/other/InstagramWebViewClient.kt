package com.app.tagglifedatingapp.ui.login.instagramlogin.other

import android.webkit.WebView
import android.webkit.WebViewClient
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.app.tagglifedatingapp.ui.login.instagramlogin.view.InstagramAuthenticationListener

/**
 * Hands every URL the sign-in page navigates to over to the listener, which decides whether the
 * web view stops there (the redirect with the token); other Instagram URLs follow the server
 * setting. The listener hides its loader whenever a page has finished.
 */
class InstagramWebViewClient(private val listener: InstagramAuthenticationListener) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (listener.onRedirect(url)) return true
        val resolved = RetrofitClient.resolve(url)
        if (resolved == url) return false
        view.loadUrl(resolved)
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onHideLoader()
    }
}
