package com.app.tagglifedatingapp.ui.login.instagramlogin.presenter

import android.content.Context
import android.net.Uri
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.networkadapter.apiconstants.ApiConstants
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.app.tagglifedatingapp.ui.login.instagramlogin.view.InstagramView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instagram sign-in (implicit flow): builds the authorisation URL, catches the redirect that
 * carries "#access_token=", keeps the token and asks "users/self" for the account, which goes back
 * to the view as the whole JSON answer.
 */
class InstaviewPresenter(private val context: Context, private val view: InstagramView) {

    private val preference = TaggLifeApplication.instance.preference
    private val apiInterface = TaggLifeApplication.instance.apiClient

    fun getAuthUri(): String = RetrofitClient.resolve(
        Uri.parse(ApiConstants.Instagram.INSTAGRAM_AUTHENTICATION_URL).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("response_type", "token")
            .build().toString()
    )

    /**
     * True when the web view must not load the URL: the redirect back to the app, with or
     * without a token (a refusal comes back as "?error=...").
     */
    fun checkRedirectUri(url: String): Boolean {
        if (!url.startsWith(REDIRECT_URI)) return false
        val token = Uri.parse(url).fragment
            ?.split("&")
            ?.firstOrNull { it.startsWith("access_token=") }
            ?.substringAfter("=")
        if (token.isNullOrEmpty()) {
            view.onFailed(Uri.parse(url).getQueryParameter("error_description")
                ?: context.getString(R.string.something_wrong), "users/self")
        } else {
            preference.setAccessTokenInsta(token)
            getUserDetails(token)
        }
        return true
    }

    private fun getUserDetails(token: String) {
        view.onShowLoader("users/self")
        apiInterface.getInstagramUserDetails(token).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                view.onHideLoader("users/self")
                view.onFailed(context.getString(R.string.no_server_connection), "users/self")
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                view.onHideLoader("users/self")
                val body = response.body()
                if (response.isSuccessful && body != null && body.has("data")) {
                    view.onSuccess(body, "users/self")
                } else {
                    view.onFailed(response.message().ifEmpty { context.getString(R.string.something_wrong) }, "users/self")
                }
            }
        })
    }

    companion object {
        private const val CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID"
        private const val REDIRECT_URI = "http://localhost/tagglife/instagram"
    }
}
