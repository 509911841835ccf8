// Stand-in for Google Maps' com.google.android.gms.maps.MapView (Maps needs the Play services app).
// getMapAsync hands the callback this view's stand-in GoogleMap on the main looper, as the real view
// does once the map is ready. Instead of tiles it draws a plain background and the visible markers
// placed around the camera target (Web Mercator scale at the camera zoom).
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap { invalidate() }

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(229, 227, 223))
    }

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onDestroy() {
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val camera = map.cameraPosition
        val pixelsPerDegree = 256.0 * Math.pow(2.0, camera.zoom.toDouble()) / 360.0 * resources.displayMetrics.density
        for (marker in map.markers) {
            val bitmap = marker.icon?.bitmap
            if (!marker.isVisible || bitmap == null) continue
            val x = width / 2 + (marker.position.longitude - camera.target.longitude) * pixelsPerDegree
            val y = height / 2 - (mercatorY(marker.position.latitude) - mercatorY(camera.target.latitude)) * pixelsPerDegree
            canvas.drawBitmap(bitmap, (x - bitmap.width / 2).toFloat(), (y - bitmap.height).toFloat(), null)
        }
    }

    private fun mercatorY(latitude: Double): Double =
            Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)))
}
