/*
 * Checks the hidden-location list screen against a reset server on which the signed-in user starts
 * with one saved place. Places arrive through the Places autocomplete overlay, which is never run:
 * its result is built here and fed back. Edits and deletes go through each row's buttons and a
 * confirming alert, and row texts are read by forcing a measure and layout of the RecyclerView.
 * Two tests cover a delete the server refuses and one made with no network, checking that the row
 * stays and that no dialog other than an AlertDialog is left showing.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.resetServer
import com.app.tagglifedatingapp.signIn
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurityActivity
import com.app.tagglifedatingapp.waitUntil
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationSecurityActivityTest {

    private lateinit var screen: LocationSecurityActivity
    /**
     * A getter, so it follows whichever screen is current; the first test replaces screen and then
     * reads the new one's list.
     */
    private val list get() = screen.findViewById<RecyclerView>(R.id.rvList)

    @Before
    fun openScreen() {
        resetServer()
        signIn()
        screen = Robolectric.buildActivity(LocationSecurityActivity::class.java).setup().get()
        assertTrue(waitUntil { addresses() == listOf("Castro St, Mountain View, CA") })
    }

    private fun addresses(): List<String> {
        // Measuring and laying out at a fixed 1080x1920 on every read turns the adapter's latest
        // data into child views before they are counted; only rows that fit that area become
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // A hidden list reads as empty, so an empty state never shows up as stale rows.
        if (list.visibility != View.VISIBLE) return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvAddress).text.toString() }
    }

    /** Answers the Places overlay the screen opened, as the picked place would come back. */
    private fun pickPlace(name: String, address: String, lat: Double, lng: Double) {
        val overlay = shadowOf(screen).nextStartedActivityForResult
        // Fails unless the last screen started for a result is the Places overlay, matched by its
        // class name.
        assertEquals("com.google.android.libraries.places.widget.AutocompleteActivity", overlay.intent.component!!.className)
        shadowOf(screen).receiveResult(overlay.intent, Activity.RESULT_OK,
                Intent().putExtra(Autocomplete.EXTRA_PLACE, Place("p", name, address, LatLng(lat, lng))))
    }

    private fun alertMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun deleteRow(index: Int) {
        list.getChildAt(index).findViewById<View>(R.id.btnDelete).performClick()
        // Confirms with the alert's positive button; an index past the laid-out children gives a
        // null child and throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun placesAreListedAddedEditedAndDeleted() {
        screen.findViewById<View>(R.id.ivAddLocation).performClick()
        pickPlace("Googleplex", "1600 Amphitheatre Pkwy", 37.422, -122.084)
        // The added place is appended: the list grows to two and the new address is second.
        assertTrue(waitUntil { addresses().size == 2 })
        assertEquals("1600 Amphitheatre Pkwy", addresses()[1])
        assertEquals("Location added successfully.", alertMessage())

        // Edit on the first row opens the overlay again and replaces that row in place rather than
        // adding one.
        list.getChildAt(0).findViewById<View>(R.id.btnEdit).performClick()
        pickPlace("Library", "585 Franklin St", 37.39, -122.08)
        assertTrue(waitUntil { addresses()[0] == "585 Franklin St" })
        assertEquals("Location updated successfully", alertMessage())

        deleteRow(1)
        assertTrue(waitUntil { addresses() == listOf("585 Franklin St") })
        assertEquals("Location deleted successfully.", alertMessage())
        // Any dialog still showing that is not an AlertDialog, such as a progress dialog opened
        // for the call, fails the test.
        assertFalse(ShadowDialog.getShownDialogs().any { it !is AlertDialog && it.isShowing })

        // The server keeps what the screen shows: a fresh screen lists the same.
        screen = Robolectric.buildActivity(LocationSecurityActivity::class.java).setup().get()
        assertTrue(waitUntil { addresses() == listOf("585 Franklin St") })
    }

    @Test
    fun aDeleteTheServerRefusesKeepsTheRowAndSaysSo() {
        // Deleted meanwhile elsewhere: the server no longer has hide_id 1.
        post("deletehidelocation", """{"user_id":"1","hide_id":1}""")
        // The server already dropped this row, so the app's delete of it fails; the row must stay
        // and the failure message appear.
        deleteRow(0)
        assertTrue(waitUntil { alertMessage() == "Failed to delete location." })
        assertEquals(listOf("Castro St, Mountain View, CA"), addresses())
    }

    @Test
    fun anOfflineDeleteSaysSoAndLeavesNoLoaderUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app see no connection; after idleFor(100) the message is
        // searched for in the text of every view in the window.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        deleteRow(0)
        idleFor(100)
        assertTrue(texts(screen.window.decorView).contains("No internet connection."))
        assertFalse(ShadowDialog.getShownDialogs().any { it !is AlertDialog && it.isShowing })
        assertEquals(listOf("Castro St, Mountain View, CA"), addresses())
    }

    /**
     * Depth-first walk collecting each TextView's text, which includes buttons and edit fields
     * since they extend TextView.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun post(service: String, json: String) {
        // Same service path the app requests, built from the tagglife.server property with a
        // trailing slash trimmed so it is not doubled; check throws unless the reply is HTTP 200.
        val url = java.net.URL(System.getProperty("tagglife.server").trimEnd('/') + "/TaggLife/WS/api/Webservice.php?Service=$service")
        (url.openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(json.toByteArray()) }
            check(responseCode == 200)
            disconnect()
        }
    }
}
