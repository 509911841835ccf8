package com.app.tagglifedatingapp.ui.fragments.home

import android.Manifest
import android.content.Context
import android.graphics.BlurMaskFilter
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.fragments.home.presenter.HomeViewPresenter
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.app.tagglifedatingapp.waitUntil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Test helpers for the Home tab: a device with a position, MainActivity signed in as Tess, the map and the list rows. */
object HomeScreen {
    const val TESS_PIC = "https://203.0.113.10/TaggLife/WS/api/images/user/profile_image/user_1.png"

    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Fresh server and session (Tess, as her sign-in saves it); the singleton presenter of an earlier test is dropped. */
    fun prepare(userId: String = "1", loginType: Int = 1) {
        resetServer()
        signIn(userId, loginType)
        if (loginType != 3) TaggLifeApplication.instance.preference.profilePic = TESS_PIC
        ScreenDimensions.getScreenDimensions(app)
        AppConstants.requestOptions = RequestOptions()
        HomeViewPresenter.getInstance().onDestroy()
        Glide.get(app).clearMemory()
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Switches GPS as the device's settings do (the LocationManager shadow then broadcasts PROVIDERS_CHANGED). */
    fun setGps(on: Boolean) = shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /** The device reports a GPS position, as it would to every location listener. */
    fun moveDeviceTo(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(locationManager).simulateLocation(location)
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Permission granted, GPS on, the device at [latitude], [longitude] (Tess's place): MainActivity
     * once Home's map holds [markers] markers (the own one and the nearby users'; null: any number).
     */
    fun openHome(latitude: Double = 37.42, longitude: Double = -122.08, markers: Int? = 5): MainActivity {
        grantLocation()
        setGps(true)
        moveDeviceTo(latitude, longitude)
        val main = start()
        idleFor(3000)
        val ready = waitUntil { (markers == null || map(main).markers.size == markers) && !isShown(main, R.id.progressBar) }
        assertTrue("markers: " + map(main).markers.map { it.tag }, ready)
        return main
    }

    fun isShown(main: MainActivity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    fun snackbarText(main: MainActivity): String? = main.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** A user as the stand-in server stores it and shows it to [self] (its getuserprofile answer). */
    fun serverUser(id: Int, self: Int = id): JSONObject {
        val url = URL(System.getProperty("tagglife.server").trimEnd('/') + "/TaggLife/WS/api/Webservice.php?Service=getuserprofile")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"user_id\":$id,\"self_user_id\":$self}".toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("details")
    }

    fun home(main: MainActivity): View = main.findViewById(R.id.homeLayout)

    /** The map the Home tab's MapView hands out (the Maps stand-in records markers and camera). */
    fun map(main: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        main.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        shadowOf(main.mainLooper).idle()
        return map!!
    }

    fun markerOf(map: GoogleMap, userId: Int): Marker? = map.markers.lastOrNull { it.tag == userId }

    fun visibleMarkerIds(map: GoogleMap): Set<Any?> = map.markers.filter { it.isVisible }.map { it.tag }.toSet()

    /** The list's rows as laid out on screen (the list must be switched on). */
    fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.rvUsers)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun name(row: View): String = row.findViewById<TextView>(R.id.tvUserName).text.toString()

    fun isBlurred(row: View): Boolean = row.findViewById<TextView>(R.id.tvUserName).paint.maskFilter is BlurMaskFilter
}
