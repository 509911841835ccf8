/*
 * Robolectric tests for the Home tab in MainActivity: the location permission and GPS overlay over
 * the map, nearby users as markers and list rows, the own marker following the device, the online
 * switch, benching users, guest limits, and loading a profile picture from a bare file name. Each
 * test starts from HomeScreen.prepare, and most open Home through openHome, which grants location,
 * switches GPS on, places the device and waits for the markers. Marker tags are user ids, with 1
 * for the signed-in user's own marker. Server-side state is checked through serverUser.
 */
package com.app.tagglifedatingapp.ui.fragments.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.idleFor
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.alertMessage
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.isBlurred
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.isShown
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.map
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.markerOf
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.name
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.openHome
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.rows
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.serverUser
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.snackbarText
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.text
import com.app.tagglifedatingapp.ui.fragments.home.HomeScreen.visibleMarkerIds
import com.app.tagglifedatingapp.ui.fragments.home.view.Home
import com.app.tagglifedatingapp.ui.fragments.inbox.withMockServer
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.meet.view.MeetRequestActivity
import com.app.tagglifedatingapp.ui.userinfo.UserInformationActivity
import com.app.tagglifedatingapp.waitUntil
import com.google.android.gms.maps.model.LatLng
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val preference get() = TaggLifeApplication.instance.preference

    @Before
    fun setUp() = HomeScreen.prepare()

    private fun click(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    @Test
    fun locationPermissionAndGpsGateTheMap() {
        // GPS is off before setup, so once permission is granted later the overlay switches from
        // the permission text to the GPS text instead of disappearing.
        HomeScreen.setGps(false)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val request = shadowOf(main).lastRequestedPermission
        // Only the low 16 bits are compared, because a request made from a fragment reaches the
        // activity with extra bits above the fragment's own code.
        assertEquals(110, request.requestCode and 0xffff)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // An interrupted request comes back empty and is passed over.
        main.supportFragmentManager.fragments.first { it is Home }.onRequestPermissionsResult(110, arrayOf(), IntArray(0))
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertTrue(isShown(main, R.id.flNoPermission))

        // The system dialog would not come back: the button opens the app's settings, where the user grants it.
        click(main, R.id.btnAllowPermission)
        val appSettings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.intent.action)
        // The activity is stopped while permission is granted and the device placed, as when the
        // user is in the settings app; the result and resume that follow make Home check again.
        screen.pause().stop()
        HomeScreen.grantLocation()
        HomeScreen.moveDeviceTo(37.42, -122.08)
        shadowOf(main).receiveResult(appSettings.intent, Activity.RESULT_CANCELED, null)
        screen.start().resume()
        // Permission is now granted but GPS is still off, so the overlay stays, now with the GPS
        // message and button label.
        assertTrue(isShown(main, R.id.flNoPermission))
        assertEquals(main.getString(R.string.gps_not_enabled), text(main, R.id.tvPermissionText))
        assertEquals(main.getString(R.string.enable_gps_msg), text(main, R.id.btnAllowPermission))

        click(main, R.id.btnAllowPermission)
        val gpsSettings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gpsSettings.intent.action)
        screen.pause().stop()
        HomeScreen.setGps(true)
        shadowOf(main).receiveResult(gpsSettings.intent, Activity.RESULT_CANCELED, null)
        screen.start().resume()
        assertFalse(isShown(main, R.id.flNoPermission))
        idleFor(3000)
        // With GPS on, the overlay goes; after idling, the map holds five markers, the own one
        // plus four nearby users, and the progress bar is hidden.
        assertTrue(waitUntil { map(main).markers.size == 5 && !isShown(main, R.id.progressBar) })

        // GPS switched off from the quick settings, over the app: the providers-changed receiver covers the map again.
        HomeScreen.setGps(false)
        // Idle the main looper so the providers-changed broadcast is delivered before the overlay
        // is checked.
        shadowOf(main.mainLooper).idle()
        assertTrue(isShown(main, R.id.flNoPermission))
    }

    @Test
    fun nearbyUsersShowOnTheMapAndInTheList() {
        val main = openHome(37.4201, -122.0801)
        val map = map(main)
        // Dan is at his home base: his marker is there but hidden; Erin is 30 miles away.
        assertEquals(setOf(1, 2, 3, 4), visibleMarkerIds(map))
        assertFalse(markerOf(map, 5)!!.isVisible)
        // The own marker sits exactly at the device position, and the camera is expected at zoom
        // 14.
        assertEquals(LatLng(37.4201, -122.0801), markerOf(map, 1)!!.position)
        assertEquals(14f, map.cameraPosition.zoom)
        // The listing was followed by the device's position.
        assertTrue(waitUntil { serverUser(1).getString("latitude") == "37.4201" })

        // Switch to the list; rows measures and lays it out at 1080x1920 so all four rows exist as
        // children.
        click(main, R.id.ivChangeLayout)
        val rows = rows(main)
        // Only Alice is tagged: Bob's request is pending, Carol and Dan are strangers.
        assertEquals(listOf("Alice Walker", "Bob Stone", "Carol Diaz", "Dan Lee"), rows.map { name(it) })
        // Only the tagged user's name is drawn plain; the other names carry a BlurMaskFilter.
        assertEquals(listOf(false, true, true, true), rows.map { isBlurred(it) })

        // clickMarker must report the click as handled, and the profile screen it opens carries
        // the Users parcel for user 3.
        assertTrue(map.clickMarker(markerOf(map, 3)!!))
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(UserInformationActivity::class.java.name, profile.component!!.className)
        assertEquals(3, profile.getParcelableExtra<Users>("details")!!.userId)
    }

    @Test
    fun anEmptyListingShowsTheNoUsersDialog() {
        // A male filter with a maximum age of 30 leaves no nearby user, so only the own marker is
        // drawn and the no-users alert is shown.
        preference.setFilterGender("MALE")
        preference.setFilterMaxAge("30")
        val main = openHome(markers = 1)
        assertEquals(main.getString(R.string.no_near_by_users), alertMessage())
    }

    @Test
    fun locationUpdatesMoveTheOwnMarkerAndReachTheServer_evenWithTheMeetScreenListening() {
        val main = openHome()
        // The meet screen's presenter registers as a location listener too.
        val meet = Robolectric.buildActivity(MeetRequestActivity::class.java, Intent().putExtra("user_id", 2)).setup().get()
        HomeScreen.moveDeviceTo(37.4305, -122.0905)
        shadowOf(main.mainLooper).idle()
        // The move reaches Home's own marker after one idle; the server's latitude updates
        // asynchronously, hence the poll.
        assertEquals(LatLng(37.4305, -122.0905), markerOf(map(main), 1)!!.position)
        assertTrue(waitUntil { serverUser(1).getString("latitude") == "37.4305" })
        assertNotNull(meet) // still open
    }

    @Test
    fun theSwitchShowsTheMapOrTheList() {
        val main = openHome()
        click(main, R.id.ivChangeLayout)
        assertTrue(isShown(main, R.id.listLayout))
        assertTrue(isShown(main, R.id.rvUsers))
        click(main, R.id.ivChangeLayout)
        assertFalse(isShown(main, R.id.listLayout))
    }

    @Test
    fun goingOfflineEmptiesTheMapAndListAndGoingOnlineBringsThemBack() {
        val main = openHome()
        val button = main.findViewById<View>(R.id.btnOnline)
        // The test waits for isClickable again after going back online, so the button is expected
        // to be usable again between requests.
        assertTrue(button.isClickable)
        button.performClick()
        assertTrue(waitUntil { text(main, R.id.btnOnline) == main.getString(R.string.offline) })
        assertEquals(main.getString(R.string.offline_invisible), text(main, R.id.tvShowMessage))
        assertTrue(isShown(main, R.id.llMessageLayout))
        // Offline is stored on the server as availability_status "0". Only the own marker remains,
        // and the list is empty with tvNoUsers shown.
        assertEquals("0", serverUser(1).getString("availability_status"))
        assertEquals(setOf(1), map(main).markers.map { it.tag }.toSet())
        click(main, R.id.ivChangeLayout)
        assertEquals(0, rows(main).size)
        assertTrue(isShown(main, R.id.tvNoUsers))

        assertTrue(button.isClickable)
        button.performClick()
        // Back online, wait together for five markers, four rows and a clickable button before
        // checking the labels.
        assertTrue(waitUntil { map(main).markers.size == 5 && rows(main).size == 4 && button.isClickable })
        assertEquals(main.getString(R.string.online), text(main, R.id.btnOnline))
        assertEquals(main.getString(R.string.online_visible), text(main, R.id.tvShowMessage))
    }

    /**
     * Taps the row's bench icon and confirms the alert; the same call benches or unbenches,
     * depending on the row's current state.
     */
    private fun benchOrUnbench(main: MainActivity, row: Int) {
        rows(main)[row].findViewById<View>(R.id.ivBlockUnblock).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun benchingAUserFromTheListGreysTheRowAndHidesTheMarker() {
        val main = openHome()
        click(main, R.id.ivChangeLayout)
        benchOrUnbench(main, 0)
        // Once the snackbar appears, row 0 is grey, marker 2 is hidden, and the server reports
        // is_block "1" for user 2 as seen by user 1.
        val shown = waitUntil { snackbarText(main) == "User benched successfully" }
        assertTrue("snackbar: " + snackbarText(main), shown)
        val alice = rows(main)[0]
        assertEquals(ContextCompat.getColor(main, android.R.color.darker_gray), (alice.background as ColorDrawable).color)
        assertFalse(markerOf(map(main), 2)!!.isVisible)
        assertEquals("1", serverUser(2, self = 1).getString("is_block"))
    }

    @Test
    fun afterTheMapReloadsABenchedUsersMarkerHidesAndShowsAgain() {
        val main = openHome()
        val map = map(main)
        // Going offline and back online rebuilds the markers first, so the bench toggle below acts
        // on markers from a reload.
        click(main, R.id.btnOnline)
        assertTrue(waitUntil { text(main, R.id.btnOnline) == main.getString(R.string.offline) })
        click(main, R.id.btnOnline)
        assertTrue(waitUntil { map.markers.size == 5 && main.findViewById<View>(R.id.btnOnline).isClickable })

        click(main, R.id.ivChangeLayout)
        benchOrUnbench(main, 0)
        // Benching hides marker 2 and a second call unbenches it, leaving the four nearby markers
        // visible, with 5 still hidden.
        assertTrue(waitUntil { !markerOf(map, 2)!!.isVisible })
        benchOrUnbench(main, 0)
        assertTrue(waitUntil { markerOf(map, 2)!!.isVisible })
        assertEquals(setOf(1, 2, 3, 4), visibleMarkerIds(map))
    }

    @Test
    fun aBenchAnsweredAfterItsRowScrolledAwayStillCompletes() {
        val main = openHome()
        click(main, R.id.ivChangeLayout)
        benchOrUnbench(main, 0)
        val list = main.findViewById<RecyclerView>(R.id.rvUsers)
        // Shrinking the list to one pixel and scrolling to the last row moves row 0 off screen
        // before the answer arrives; the snackbar and the hidden marker must still follow.
        list.layoutParams.height = 1
        list.requestLayout()
        list.scrollToPosition(3)
        assertTrue(waitUntil { snackbarText(main) == "User benched successfully" })
        assertFalse(markerOf(map(main), 2)!!.isVisible)
    }

    @Test
    fun leavingHomeBeforeTheMapStartsIsQuiet() {
        HomeScreen.grantLocation()
        HomeScreen.setGps(true)
        // Runs the whole lifecycle at once, then idles so that late location and network callbacks
        // reach a destroyed activity; the test passes if nothing throws.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        idleFor(3000)
    }

    @Test
    fun aFailedListingLeavesTheOnlineSwitchUsable() {
        // Every request fails with 500, so markers is null and openHome waits only for the
        // progress bar to hide.
        withMockServer({ _, _ -> MockResponse().setResponseCode(500) }) {
            val main = openHome(markers = null)
            assertTrue(main.findViewById<View>(R.id.btnOnline).isClickable)
        }
    }

    @Test
    fun guestsCannotGoOffline() {
        // For the guest, the listing also includes user 1, so the map holds six markers.
        HomeScreen.prepare("0", 3)
        // A guest (user 0) sees Tess among the others.
        val main = openHome(markers = 6)
        click(main, R.id.btnOnline)
        assertEquals(main.getString(R.string.guest_login_message), alertMessage())
        // Tapping the online button shows the guest alert, and the stored availability stays "1".
        assertEquals("1", preference.availabilityStatus)
    }

    @Test
    fun aBareProfilePictureNameLoadsFromTheServersImageFolder() {
        // The picture bytes are fetched from the current server before switching, then served
        // again by the mock server under the same path.
        val standIn = System.getProperty("tagglife.server").trimEnd('/')
        val picture = URL("$standIn/TaggLife/WS/api/images/user/profile_image/user_2.png").readBytes()
        val server = MockWebServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/TaggLife/WS/api/images/user/profile_image/user_2.png" -> MockResponse().setBody(Buffer().write(picture))
                // The listing gives profile_pic as a bare file name, and the mock serves the image
                // only at the full profile_image path; any other path gets a 404.
                request.path.endsWith("Service=userlisting") -> MockResponse().setBody("""{"status":1,"message":"","availability_status":"1","details":[
                    {"user_id":2,"first_name":"Alice","last_name":"Walker","profile_pic":"user_2.png","latitude":"37.423",
                     "longitude":"-122.0845","is_tagged":"1","is_block":"0","is_home_base":"0"}]}""")
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start()
        // Points the app at the mock server; the finally block restores the previous address and
        // shuts the server down.
        System.setProperty("tagglife.server", server.url("/").toString())
        try {
            val main = openHome(markers = null)
            // The marker for user 2 is expected to appear once its picture has been fetched from
            // the image folder path.
            assertTrue(waitUntil { markerOf(map(main), 2) != null })
        } finally {
            System.setProperty("tagglife.server", standIn)
            server.shutdown()
        }
    }
}
