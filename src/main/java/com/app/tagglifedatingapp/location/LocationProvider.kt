package com.app.tagglifedatingapp.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

/**
 * The device position from the platform LocationManager. Updates are requested as soon as a
 * location permission is granted (at creation or on a later refreshLocation), the last known
 * position is kept in latitude/longitude (0.0 until one is known), and every registered listener
 * is told of each new position with its address.
 *
 * Listeners are held weakly, so a presenter that is gone stops being told without unregistering.
 */
class LocationProvider(private val context: Context) : LocationListener {

    companion object {
        val locationPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        private const val MIN_TIME_MS = 10_000L
        private const val MIN_DISTANCE_M = 10f
    }

    interface OnUpdateLocation {
        fun onLocationUpdate(latitude: Double, longitude: Double, address: String)
    }

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners: MutableSet<OnUpdateLocation> =
        Collections.newSetFromMap(WeakHashMap<OnUpdateLocation, Boolean>())
    private var isUpdating = false
    private var lastLocation: Location? = null

    var latitude: Double = 0.0
        private set
    var longitude: Double = 0.0
        private set

    init {
        refreshLocation()
    }

    fun setOnLocationUpdateListener(listener: OnUpdateLocation) {
        listeners.add(listener)
    }

    /**
     * Starts the updates if the permission has been granted since, and takes the newest last
     * known position of the providers.
     */
    @SuppressLint("MissingPermission")
    fun refreshLocation() {
        if (!hasPermission()) return
        if (!isUpdating) {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (provider !in locationManager.allProviders) continue
                try {
                    locationManager.requestLocationUpdates(
                        provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper()
                    )
                    isUpdating = true
                } catch (e: SecurityException) {
                    // Only coarse access: the GPS provider refuses, the network one serves.
                }
            }
        }
        for (provider in locationManager.allProviders) {
            val location = try {
                locationManager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            } ?: continue
            if (lastLocation == null || location.time > lastLocation!!.time) setLocation(location)
        }
    }

    fun isGpsEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * The first address line of the current position, or null when the geocoder has none.
     */
    fun getAddressLine(context: Context): String? {
        if (!Geocoder.isPresent()) return null
        return try {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
                ?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }
    }

    override fun onLocationChanged(location: Location) {
        setLocation(location)
        val address = getAddressLine(context) ?: ""
        for (listener in listeners.toList()) {
            listener.onLocationUpdate(latitude, longitude, address)
        }
    }

    // Declared for devices before API 30, where these three have no default body; a provider
    // switched on or off needs nothing here, its next position arrives in onLocationChanged.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    private fun setLocation(location: Location) {
        lastLocation = location
        latitude = location.latitude
        longitude = location.longitude
    }

    private fun hasPermission(): Boolean = locationPermissions.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
