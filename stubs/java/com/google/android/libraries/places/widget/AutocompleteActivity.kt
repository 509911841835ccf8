// Stand-in for Google Places' autocomplete screen, com.google.android.libraries.places.widget.AutocompleteActivity
// (the served Places versions lack it). A search field: the text is looked up with the platform Geocoder,
// and the first match comes back as a Place (only the fields asked for are filled) under
// Autocomplete.EXTRA_PLACE with RESULT_OK. Back gives RESULT_CANCELED. Under Robolectric a test sets the
// result of the caller itself.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

class AutocompleteActivity : Activity() {
    private lateinit var query: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        query = EditText(this)
        query.hint = "Search"
        val search = Button(this)
        search.text = "Search"
        search.setOnClickListener { search() }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(query)
        layout.addView(search)
        setContentView(layout)
    }

    private fun search() {
        val address = try {
            Geocoder(this).getFromLocationName(query.text.toString(), 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
            query.error = "No place found"
            return
        }
        val fields = intent.getStringArrayExtra(Autocomplete.EXTRA_FIELDS).orEmpty().map { Place.Field.valueOf(it) }
        val latLng = LatLng(address.latitude, address.longitude)
        val place = Place(
                if (Place.Field.ID in fields) "${latLng.latitude},${latLng.longitude}" else null,
                if (Place.Field.NAME in fields) address.featureName else null,
                if (Place.Field.ADDRESS in fields) address.getAddressLine(0) else null,
                if (Place.Field.LAT_LNG in fields) latLng else null)
        setResult(RESULT_OK, Intent().putExtra(Autocomplete.EXTRA_PLACE, place))
        finish()
    }
}
