package com.app.tagglifedatingapp

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The host's part under Robolectric: on a device Firebase's init provider starts FirebaseApp before
 * the application's onCreate; Robolectric creates no providers, so this does it, then runs the app's
 * own onCreate.
 */
class HostApplication : TaggLifeApplication() {
    override fun onCreate() {
        // Robolectric keeps static state between tests in one run: Firebase is started once.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(
            this, FirebaseOptions.Builder()
                .setApplicationId("1:1000000000:android:0000000000000000")
                .setApiKey("host-api-key").setProjectId("tagglife-host").setGcmSenderId("1000000000")
                .build()
        )
        // Material's SnackbarManager outlives a test too: a snackbar still current when an earlier
        // test ended would hold back the next test's snackbars.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
