/*
 * Shows nearby users on a map and in a toggleable list, and keeps that content behind location
 * permission and GPS checks. onViewCreated gets the presenter, wires the buttons and calls
 * permissionCheck(true). Once permission and GPS are both present, a task delayed by 3000 ms
 * fetches the location, requests the map and asks the presenter for nearby users. The presenter
 * reports back through the HomeInteractor callbacks, and onSuccess picks its branch by the request
 * tag string. googleMap stays null until onMapReady, and marker work is skipped until then; guest
 * logins get a message instead of user details or status changes.
 */
package com.app.tagglifedatingapp.ui.fragments.home.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.adapters.NearbyUsersAdapter.UsersHolder
import com.app.tagglifedatingapp.callbacks.OnItemClickListener
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.filter.FilterActivity1
import com.app.tagglifedatingapp.ui.fragments.home.presenter.HomeViewPresenter
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import kotlinx.android.synthetic.main.fragment_home.view.*

class Home : BaseFragment(), View.OnClickListener, HomeInteractor, OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        OnItemClickListener<Users> {

    private val TAG = Home::class.java.simpleName!!
    private lateinit var presenter: HomeViewPresenter
    // Null until onMapReady stores it; onSuccess skips markers and the adapter refresh while null,
    // and updateMarkerOnMap does nothing.
    private var googleMap: GoogleMap? = null
    // Runs the delayed start of the map and the listing; emptied when the view goes.
    private val handler = Handler()

    // Handles the local accepted-tag broadcast: the presenter updates the user with the "user_id"
    // extra (-1 when absent) and returns its adapter position, and a visible row then has its name
    // paint's mask filter removed so the name is drawn without it.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, data: Intent?) {
            if (data != null) {
                if (data.action == "com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted") {
                    val adapterPos = presenter.updateAndGetAdapterPositionFromUserId(data.getIntExtra("user_id", -1))
                    if (adapterPos != RecyclerView.NO_POSITION) {
                        // Rows not laid out have no holder, so the is-check skips them; they are
                        // redrawn from the adapter data.
                        val holder = requireView().rvUsers.findViewHolderForAdapterPosition(adapterPos)
                        if (holder is UsersHolder) {
                            holder.tvUserName.setLayerType(View.LAYER_TYPE_SOFTWARE, holder.tvUserName.paint)
                            holder.tvUserName.paint.maskFilter = null
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(homeLayout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(homeLayout, savedInstanceState)
        try {
            // Must run before any other presenter use; both arguments are this fragment.
            presenter = HomeViewPresenter.getInstance(this, this)

            try {
                // Registered here and unregistered in onDestroyView, so it lives with the view.
                // The MapView needs onCreate before the onResume, onPause and onDestroy calls
                // forwarded below. A failure is only logged and setup goes on.
                LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted"))
                requireView().mapView.onCreate(savedInstanceState)
                MapsInitializer.initialize(requireContext())
            } catch (e: NullPointerException) {
                Logs.printMessages(TAG, e.message)
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }

            requireView().txtVersion.text = "1.7"

            // The online button starts selected and is later styled by setAvailabilityStatus.
            requireView().btnOnline.isSelected = true
            requireView().btnOnline.setOnClickListener(this)
            requireView().rvUsers.adapter = presenter.adapter
            requireView().btnOK.setOnClickListener(this)
            requireView().ivChangeLayout.setOnClickListener(this)
            requireView().btnAllowPermission.setOnClickListener(this)
            requireView().fabFilter.setOnClickListener(this)

            // With the default false flag, the online state shows no message, but the offline
            // state still shows its message.
            setAvailabilityStatus()
            // The only call that passes true, so opening the screen may ask for permission while
            // later checks only update the overlay.
            permissionCheck(true)

        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }


    override fun onResume() {
        super.onResume()
        try {
            // Both actions fire on location provider changes; the receiver reruns
            // permissionCheck(false), which never asks for permission.
            val filter = IntentFilter("android.location.PROVIDERS_CHANGED")
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED)
            // Registered on every resume and unregistered in onPause, so these two calls must stay
            // paired.
            activity?.registerReceiver(gpsSwitchStateReceiver, filter)
            requireView().mapView.onResume()
            presenter.getCurrentLocation()

        } catch (e: Exception) {
            println("$TAG --> ${e.message}")
        }
    }

    override fun onPause() {
        super.onPause()

        activity?.unregisterReceiver(gpsSwitchStateReceiver)
        requireView().mapView.onPause()
    }

    // requireContext throws when the fragment is not attached.
    override val myContext: Context get() {
        return requireContext()
    }

    private val gpsSwitchStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            permissionCheck(false)
        }
    }

    // Refreshes the location only when the no-permission overlay is hidden, meaning the last check
    // passed. Before the view exists, requireView throws and the error is logged.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            try {
                if (requireView().flNoPermission.visibility == View.GONE) {
                    presenter.getCurrentLocation()
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.btnOK -> {
                requireView().llMessageLayout.visibility = View.GONE
            }

            R.id.fabFilter -> {
                startActivity(Intent(requireContext(), FilterActivity1::class.java))
            }

            R.id.ivChangeLayout -> {
                changeLayout()
            }

            // Without permission it goes to checkPermission; with permission the overlay is
            // showing for GPS, so it opens the GPS settings.
            R.id.btnAllowPermission -> {
                if (!CommonUtility.checkLocationPermission(requireContext())) {
                    checkPermission()
                } else gotoGpsSetting()
            }

            // Changing availability needs location permission and a non-guest login; otherwise a
            // dialog or the guest message is shown.
            R.id.btnOnline -> {
                if (CommonUtility.checkLocationPermission(requireContext())) {
                    if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
                        presenter.updateAvailabilityStatus()
                    } else showGuestLoginMessage()
                } else showLocationPermissionDialog()
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 110 is assumed to be the location permission request; both results are read
        // by index. An interrupted request comes back with no results and is ignored.
        if (requestCode == 110 && grantResults.size > 1) {

            val isFineLocationGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            val isCoarseLocationGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED
            // Both must be granted. A denial shows the overlay without asking again.
            if (isFineLocationGranted && isCoarseLocationGranted) {
                permissionCheck(false)

            } else requireView().flNoPermission.visibility = View.VISIBLE
        }
    }

    // resultCode is ignored; returning from the GPS screen (102) or from app settings simply
    // re-reads the current state without asking for permission.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 102) permissionCheck(false)
        else if (requestCode == AppConstants.REQUEST_PERMISSION_FROM_SETTING) permissionCheck(false)
    }

    override fun onDestroyView() {
        // Clearing the handler first stops a pending delayed load from touching a destroyed view.
        handler.removeCallbacksAndMessages(null)
        requireView().mapView.onDestroy()
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
        super.onDestroyView()
    }

    // Keeps the map for later marker loads and has the presenter place the current location on it.
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap != null) {
            this.googleMap = googleMap
            presenter.setCurrentLocationOnMap(this.googleMap!!)
        }
    }

    // Does nothing before the map is ready.
    fun updateMarkerOnMap() {
        if (googleMap != null) presenter.updateUserMarkerOnMap(googleMap!!)
    }

    // The marker tag is read as a string and parsed as the user id; a missing or non-numeric tag
    // throws and is only logged. Returning true consumes the click, so the map's default marker
    // behaviour does not run.
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker != null) {
            try {
                if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
                    presenter.showUserDetails(marker.tag.toString().toInt())
                    Logs.printMessages(TAG, "marker_id  :  ${marker.tag}")
                } else showGuestLoginMessage()
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
        return true
    }

    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(requireView().homeLayout, R.string.no_internet_connection)
    }

    override fun onShowLoader(tag: String) {
        requireView().progressBar.visibility = View.VISIBLE
        // The online button stays disabled until a listing response, an availability response
        // with status "0" or a failure enables it again.
        requireView().btnOnline.isClickable = false

    }

    // The tag is the request URL, compared as an exact string; an unknown tag does nothing.
    override fun onSuccess(apiResponse: List<Users>, tag: String) {
        try {
            when (tag) {

                "https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=userlisting" -> {
                    // Re-enables the online button that onShowLoader disabled.
                    requireView().btnOnline.isClickable = true

                    if (googleMap != null) {
                        presenter.loadMarkers(apiResponse, googleMap!!)
                        googleMap!!.setOnMarkerClickListener(this)

                        // The list is switched from the empty text to the rows only while the list
                        // layout is shown.
                        if (requireView().listLayout.visibility == View.VISIBLE) {
                            requireView().tvNoUsers.visibility = View.GONE
                            requireView().rvUsers.visibility = View.VISIBLE
                        }
                        presenter.adapter.notifyDataSetChanged()
                    }
                    // An empty or null listing opens the no-users dialog even after markers were
                    // loaded.
                    if (apiResponse.isNullOrEmpty() || apiResponse.size <= 0) {
                        noNearbyUserAvailable()
                    }
                }

                "https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=update_availability_status" -> {
                    // Restyles the button with a message. When the new status is "1", the button
                    // stays unclickable here and is re-enabled by the next listing response or
                    // failure.
                    setAvailabilityStatus(true)

                    if (preference.availabilityStatus == "0") {
                        requireView().btnOnline.isClickable = true
                    }
                }

            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    // Runs for any failed request, whatever its tag, so a failed availability update also shows
    // the no-users dialog and the empty list text.
    override fun onFailed(message: String, tag: String) {
        requireView().btnOnline.isClickable = true
        noNearbyUserAvailable()
        if (requireView().listLayout.visibility == View.VISIBLE && requireView().rvUsers.visibility == View.VISIBLE) {
            requireView().rvUsers.visibility = View.GONE
            requireView().tvNoUsers.visibility = View.VISIBLE
        }
    }

    override fun onHideLoader(tag: String) {
        requireView().progressBar.visibility = View.GONE
    }

    // Guests see the login message instead of the details.
    override fun onItemClick(itemData: Users) {
        if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {     // check guest login
            presenter.showUserDetails(itemData.userId)
        } else  showGuestLoginMessage()
    }


    override fun showUserDetails(user: Users) {
        CommonUtility.showUserDetails(requireActivity(), user)
    }


    override fun showProgressAtPosition(position: Int, user: Users) {
        // A row off screen has no holder and shows no progress.
        val holder = (requireView().rvUsers.findViewHolderForAdapterPosition(position) as UsersHolder?)
        holder?.ivBlockUnblock?.visibility = View.GONE
        holder?.progressBar?.visibility = View.VISIBLE
    }

    override fun updateUserStatus(position: Int, user: Users, status: Int, message: String) {
        // A row scrolled off screen has no holder; it is drawn from the user when it comes back.
        val holder = (requireView().rvUsers.findViewHolderForAdapterPosition(position) as UsersHolder?)
        holder?.progressBar?.visibility = View.GONE
        if (status == 1) {

            // isUnblocked is true when user.isBlock is "0"; the row then shows the block icon on a
            // light background, and otherwise the unblock icon on grey.
            val isUnblocked = user.isBlock == "0"

            holder?.ivBlockUnblock?.setImageResource(if (isUnblocked) R.drawable.ic_block else R.drawable.ic_unblobk)
            holder?.itemView?.setBackgroundColor(
                    if (isUnblocked) ContextCompat.getColor(requireContext(), android.R.color.background_light) else ContextCompat.getColor(requireContext(), android.R.color.darker_gray)
            )

            // The user's marker is shown or hidden to match the unblocked state.
            presenter.updateMarkerVisibilityOnMap(user, isUnblocked)
        }
        // Shown again for any status, ending the progress state.
        holder?.ivBlockUnblock?.visibility = View.VISIBLE

        CommonUtility.showMessageInSnackbar(requireView().homeLayout, message)
    }


    // Toggles the list overlay above the map; the icon shows the layout a tap switches to. On
    // opening, the rows are shown only when the adapter has items, and otherwise the empty text.
    private fun changeLayout() {
        if (requireView().listLayout.visibility == View.VISIBLE) {
            requireView().listLayout.visibility = View.GONE
            requireView().ivChangeLayout.setImageResource(R.drawable.ic_home_layout_1)
        } else {
            requireView().listLayout.visibility = View.VISIBLE
            requireView().ivChangeLayout.setImageResource(R.drawable.ic_home_layout_2)
            if (presenter.adapter.itemCount > 0) {
                requireView().tvNoUsers.visibility = View.GONE
                requireView().rvUsers.visibility = View.VISIBLE
            } else requireView().tvNoUsers.visibility = View.VISIBLE
        }
    }


    // Three outcomes: no permission leads to a request (only when isRequestPermission is true) or
    // to the overlay; permission without GPS shows the overlay with GPS text; both present hide
    // the overlay and schedule the load. Each passing call posts its own delayed task.
    private fun permissionCheck(isRequestPermission: Boolean) {
        println("GPS enable/disable${presenter.isGpsEnabled()}")

        if (!CommonUtility.checkLocationPermission(requireContext())) {
            if (isRequestPermission) requestLocationPermission()
            else {
                requireView().flNoPermission.visibility = View.VISIBLE
            }
        } else if (!presenter.isGpsEnabled()) {
            // The texts are changed for GPS here, so the allow button click then opens the GPS
            // settings.
            requireView().tvPermissionText.setText(R.string.gps_not_enabled)
            requireView().btnAllowPermission.setText(R.string.enable_gps_msg)
            requireView().flNoPermission.visibility = View.VISIBLE
        } else {
            requireView().flNoPermission.visibility = View.GONE
            requireView().progressBar.visibility = View.VISIBLE

            // give the location provider time before loading users and the map
            handler.postDelayed({
                presenter.getCurrentLocation()
                requireView().fabFilter.show()
                // The map is asked for first: a listing answered before the map is ready draws no markers.
                requireView().mapView.getMapAsync(this)
                presenter.getNearbyUsers()
            }, 3000)

        }

    }


    // When neither permission warrants a rationale (before the first request or after a permanent
    // denial), the app details settings open and the result comes back through onActivityResult;
    // otherwise the request is made again.
    private fun checkPermission() {
        if (!(shouldShowRequestPermissionRationale(LocationProvider.locationPermissions[0]) ||
                        shouldShowRequestPermissionRationale(LocationProvider.locationPermissions[1]))) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", requireContext().packageName, null)
            startActivityForResult(intent, AppConstants.REQUEST_PERMISSION_FROM_SETTING)

        } else permissionCheck(true)
    }


    private fun gotoGpsSetting() {
        // 102 is matched in onActivityResult.
        startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 102)
    }


    // "1" gives the online style, with a message only when isShowMessage is true. Any other value,
    // null included, gives the offline style and always shows the offline message. The
    // if-expression's last value becomes the button text.
    private fun setAvailabilityStatus(isShowMessage: Boolean = false) {
        requireView().btnOnline.text = if (preference.availabilityStatus == "1") {
            requireView().btnOnline.setBackgroundResource(R.drawable.white_background_stroke)
            requireView().btnOnline.setTextColor(Color.WHITE)
            if (isShowMessage) showMessage(R.string.online_visible)
            getString(R.string.online)
        } else {
            requireView().btnOnline.setBackgroundResource(R.drawable.red_beckground_stroke)
            requireView().btnOnline.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.background_light))
            showMessage(R.string.offline_invisible)
            getString(R.string.offline)
        }
    }


    private fun showLocationPermissionDialog() {

        val dialog = Dialog(requireContext(), R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)  // this is set the remove dialog title
        dialog.setContentView(R.layout.location_permission_dialog)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)
        // The dialog takes 85% of the screen width; for example, 1080 px gives 918 px.
        dialog.window?.setLayout((ScreenDimensions.getScreenWidth().toDouble() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        dialog.findViewById<Button>(R.id.btnYes).setOnClickListener {
            dialog.dismiss()
            // "Yes" follows the same path as tapping the allow button, leading to a permission
            // request or to settings.
            requireView().btnAllowPermission.performClick()
        }

        dialog.findViewById<Button>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
    }


    // Each call builds a new dialog, so repeated empty results or failures stack dialogs.
    private fun noNearbyUserAvailable() {
        AlertDialog.Builder(context).setTitle("").setMessage(R.string.no_near_by_users)
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    di.dismiss()
                }.create().show()
    }


    // The message bar stays until btnOK hides it.
    private fun showMessage(messageId: Int) {
        requireView().tvShowMessage.setText(messageId)
        requireView().llMessageLayout.visibility = View.VISIBLE
    }


}
