/*
 * Sets up app-wide services when the process starts and keeps them reachable through a static
 * instance. onCreate stores that instance first, then starts crash reporting, turns on push
 * auto-init, prepares the Realm database, takes the Retrofit API client, routes Glide image
 * loading through the same OkHttp client, and builds the preference and location helpers. The
 * lateinit fields exist only after onCreate has run; reading them earlier throws.
 */
package com.app.tagglifedatingapp

import android.app.Application
import android.content.Context
import com.app.tagglifedatingapp.database.configuration.RealmConfig
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.networkadapter.retrofit.RetrofitClient
import com.app.tagglifedatingapp.preferences.MyPreferenceManager
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.crashlytics.android.Crashlytics
import com.google.android.libraries.places.api.Places
import com.google.firebase.messaging.FirebaseMessaging
import io.fabric.sdk.android.Fabric
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream

open class TaggLifeApplication : Application() {

    private val TAG = TaggLifeApplication::class.java.simpleName
    lateinit var apiClient: ApiInterface
        private set
    lateinit var preference: PreferenceInterceptor
        private set
    lateinit var locationProvider: LocationProvider
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before the rest of setup so that getInstance works from this point on.
        instance = this

        Fabric.with(this, Crashlytics())

        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        RealmConfig.getInstance(this)
        // The `!!` throws if RetrofitClient has no client, which stops startup here.
        apiClient = RetrofitClient.apiClient!!
        // Images load through the same OkHttp client, so the server setting applies to them too.
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(RetrofitClient.okHttpClient))
        preference = MyPreferenceManager(this)
        locationProvider = LocationProvider(this)

        // Initializing Places happens at most once per process.
        if (!Places.isInitialized()) {
            Places.initialize(this, "YOUR_PLACES_API_KEY")
        }
    }

    companion object {

        /**
         * Renaming the getter to instance() on the JVM keeps it from clashing with the companion's
         * own getInstance function.
         */
        @get:JvmName("instance")
        lateinit var instance: TaggLifeApplication
            private set

        fun getInstance() = instance
    }
}
