package com.app.tagglifedatingapp

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone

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
        // Stand-in data is dated minutes or hours before now, and screens label it by local day:
        // the local clock is kept near noon so that a run just after midnight labels it alike.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((24 - LocalTime.now(ZoneOffset.UTC).hour) % 24 - 12)))
        super.onCreate()
    }
}
