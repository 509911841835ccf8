package com.app.tagglifedatingapp.networkadapter.retrofit

import android.os.Handler
import android.os.Looper
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.networkadapter.apiconstants.ApiConstants
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the one Retrofit client of the app. Every endpoint of ApiInterface is an absolute URL
 * except the Instagram "users/self", so the base URL is Instagram's.
 *
 * The server setting (system property "tagglife.server", e.g. http://127.0.0.1:3000) is read here
 * and nowhere else: when it is set, requests to the backend host 203.0.113.10 (any port), to
 * api.instagram.com or to graph.facebook.com (profile pictures) go to that scheme, host and port
 * instead, path and query kept. The OkHttp client applies it to every call, and resolve() gives
 * the same rewrite to Glide, the socket and the Instagram sign-in page.
 */
object RetrofitClient {

    private const val SERVER_SETTING = "tagglife.server"
    private val rewrittenHosts = setOf("203.0.113.10", "api.instagram.com", "graph.facebook.com")

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(resolve(request.url())).build())
        }
        .build()

    val apiClient: ApiInterface? = Retrofit.Builder()
        .baseUrl(ApiConstants.Instagram.INSTAGRAM_BASE_URL)
        .client(okHttpClient)
        // As on a device: callbacks run on the main thread.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiInterface::class.java)

    /**
     * The URL as the server setting wants it; any other URL comes back unchanged.
     */
    fun resolve(url: String): String {
        val httpUrl = HttpUrl.parse(url) ?: return url
        val resolved = resolve(httpUrl)
        return if (resolved === httpUrl) url else resolved.toString()
    }

    private fun resolve(url: HttpUrl): HttpUrl {
        val server = System.getProperty(SERVER_SETTING)?.trim()?.let { HttpUrl.parse(it) } ?: return url
        if (url.host() !in rewrittenHosts) return url
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
    }
}
