/*
 * Callbacks for passing on a redirect URL, answered with a Boolean, and for hiding the loader.
 */
package com.app.tagglifedatingapp.ui.login.instagramlogin.view

interface InstagramAuthenticationListener {
    fun onRedirect(actualRedirectURL: String): Boolean
    fun onHideLoader()
}
