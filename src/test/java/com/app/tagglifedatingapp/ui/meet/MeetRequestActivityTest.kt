/*
 * Robolectric tests of the meet-request screen, with shared helpers from the userinfo tests for
 * sign-in, server calls, pushes and dialogs. setUp signs in, sets a profile picture, grants
 * location permission and simulates a GPS fix at a fixed point. The tests then send a meet request
 * through the notes dialog, have the server accept or cancel it, and feed the resulting push back
 * to the app. They also cover a request the server refuses and one abandoned before it is sent.
 */
package com.app.tagglifedatingapp.ui.meet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.ui.meet.view.MeetRequestActivity
import com.app.tagglifedatingapp.ui.userinfo.isShown
import com.app.tagglifedatingapp.ui.userinfo.listUser
import com.app.tagglifedatingapp.ui.userinfo.openProfile
import com.app.tagglifedatingapp.ui.userinfo.pushesTo
import com.app.tagglifedatingapp.ui.userinfo.receivePush
import com.app.tagglifedatingapp.ui.userinfo.serverCall
import com.app.tagglifedatingapp.ui.userinfo.shownDialog
import com.app.tagglifedatingapp.ui.userinfo.snackbarText
import com.app.tagglifedatingapp.ui.userinfo.startAsTess
import com.app.tagglifedatingapp.waitUntil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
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

@RunWith(RobolectricTestRunner::class)
class MeetRequestActivityTest {

    /**
     * The simulated device location. Both the camera target and the own marker are compared
     * against it.
     */
    private val here = LatLng(37.4201, -122.0801)

    @Before
    fun setUp() {
        startAsTess()
        // A picture is set so the own marker is drawn from it. Another test clears it to reach the
        // placeholder path.
        TaggLifeApplication.instance.preference.profilePic =
            "https://203.0.113.10/TaggLife/WS/api/images/user/profile_image/user_1.png"
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted up front, so the screen can read the simulated fix
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = here.latitude
                longitude = here.longitude
                // The fix is stamped with the current time as it is fed to the location manager.
                time = System.currentTimeMillis()
            })
    }

    private fun MeetRequestActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        // getMapAsync delivers the map through a callback, which only runs once idleFor lets
        // posted work run. map!! fails if the callback never came.
        findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idleFor(0)
        return map!!
    }

    /** The meet screen with its notes dialog answered: the request is on its way. */
    private fun sendMeetRequest() {
        // Gives the notes dialog time to appear before its button is looked up. The wait
        // afterwards lets the request go out.
        idleFor(350)
        shownDialog(R.id.btnTagged)!!.findViewById<Button>(R.id.btnTagged).performClick()
        idleFor(1000)
    }

    private fun openMeet(userId: Int) = Robolectric.buildActivity(MeetRequestActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MeetRequestActivity::class.java).putExtra("user_id", userId)).setup().get()

    @Test
    fun meetAUser_theAcceptArrivesAsAPush_andTheProfileAsksForARating() {
        val alice = openProfile(listUser(2))
        alice.findViewById<Button>(R.id.btnMeet).performClick()
        val started = shadowOf(alice).nextStartedActivityForResult
        // The profile screen starts the meet screen for a result with request code 140, which
        // comes back below as the result code.
        assertEquals(140, started.requestCode)
        val meet = Robolectric.buildActivity(MeetRequestActivity::class.java, started.intent).setup().get()

        val map = meet.map()
        // The camera is centred on the simulated fix.
        assertEquals(here, map.cameraPosition.target)
        assertTrue(waitUntil { map.markers.any { it.position == here } }) // own marker, once the picture is in

        sendMeetRequest()
        assertTrue(waitUntil { shownDialog(R.id.btnOK) != null })
        assertEquals(meet.getString(R.string.meet_request_successful),
            shownDialog(R.id.btnOK)!!.findViewById<TextView>(R.id.tvMessage).text.toString())
        shownDialog(R.id.btnOK)!!.findViewById<Button>(R.id.btnOK).performClick()

        // Alice says yes on her phone: the server pushes MEET_ACCEPT to Tess.
        serverCall("acceptmeetrequest", """{"user_id":"2","meet_user_id":"1","latitude":37.423,"longitude":-122.0845}""")
        // Delivers the push the server sent to user 1 last, which is the one the accept call just
        // produced.
        receivePush(pushesTo(1).last())
        idleFor(0)
        val popup = shownDialog(R.id.btnFailed)!!
        assertEquals(meet.getString(R.string.congratulations), popup.findViewById<TextView>(R.id.tvPrefix).text.toString())
        popup.findViewById<Button>(R.id.btnFailed).performClick()
        idleFor(400)
        assertTrue(meet.isFinishing)
        // The screen finishes with result code 140, and that result is handed back to the profile
        // screen.
        assertEquals(140, shadowOf(meet).resultCode)

        shadowOf(alice).receiveResult(started.intent, shadowOf(meet).resultCode, shadowOf(meet).resultIntent)
        val rating = shownDialog(R.id.tvUserName)!!
        assertEquals("Alice Walker", rating.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The profile reloads after the meet, so the review button appears and the meet button
        // disappears.
        assertTrue(waitUntil { alice.isShown(R.id.btnLeaveReview) }) // reloaded: now they have met
        assertFalse(alice.isShown(R.id.btnMeet))
    }

    @Test
    fun leavingBeforeTheRequestGoesSendsNothing() {
        val screen = Robolectric.buildActivity(MeetRequestActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MeetRequestActivity::class.java).putExtra("user_id", 2)).setup()
        idleFor(350)
        shownDialog(R.id.btnTagged)!!.findViewById<Button>(R.id.btnTagged).performClick()
        // The screen is destroyed right after the notes dialog is answered, before the request can
        // go out.
        screen.pause().stop().destroy()
        idleFor(1000)
        // Also waits in real time before checking that no push reached user 2.
        Thread.sleep(500)
        assertTrue(pushesTo(2).isEmpty())
    }

    @Test
    fun withoutAPictureTheOwnMarkerShowsThePlaceholder() {
        // An empty picture still has to produce an own marker at the device location.
        TaggLifeApplication.instance.preference.profilePic = ""
        val map = openMeet(2).map()
        assertTrue(waitUntil { map.markers.any { it.position == here } })
    }

    @Test
    fun aDeclinedMeetShowsTheSorryPopup() {
        val meet = openMeet(2)
        sendMeetRequest()
        assertTrue(waitUntil { shownDialog(R.id.btnOK) != null })

        serverCall("cancelmeetrequest", """{"user_id":"2","meet_user_id":"1","meet_status":2}""")
        receivePush(pushesTo(1).last())
        idleFor(500)
        val popup = shownDialog(R.id.btnFailed)!!
        assertEquals(meet.getString(R.string.sorry), popup.findViewById<TextView>(R.id.tvPrefix).text.toString())
        assertEquals(meet.getString(R.string.cancel_meet_location),
            popup.findViewById<TextView>(R.id.tvStatusMessage).text.toString())
        // Unlike an accepted meet, a declined one leaves the screen open.
        assertFalse(meet.isFinishing)
    }

    @Test
    fun aMeetTheServerRefusesShowsItsMessageAndStopsTheSpinner() {
        val meet = openMeet(4) // Carol is not tagged with Tess
        sendMeetRequest()

        assertTrue(waitUntil { snackbarText(meet) == "You can only meet users you are tagged with" })
        // The refusal must also hide the progress bar, and the server sends no push to user 4.
        assertEquals(View.GONE, meet.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(pushesTo(4).isEmpty())
    }
}
