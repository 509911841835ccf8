// Stand-in for Google Places' com.google.android.libraries.places.widget.Autocomplete (the served Places
// versions lack it). IntentBuilder makes the intent for the stand-in AutocompleteActivity, which hands the
// chosen Place back in its result intent under EXTRA_PLACE; getPlaceFromIntent reads it from there.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {
    const val EXTRA_PLACE = "places/selected_place"
    internal const val EXTRA_FIELDS = "places/fields"

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place? = intent.getParcelableExtra(EXTRA_PLACE)

    class IntentBuilder(mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {

        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
                .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
    }
}
