/*
 * Runs the home map screen: it fetches nearby users with the stored filter settings, keeps them in
 * a list shared with NearbyUsersAdapter, and draws circular profile-picture markers on a
 * GoogleMap. getInstance(view, listener) must run before any method that touches view, because
 * view and onItemClickListener are lateinit companion fields. getNearbyUsers enqueues the
 * presenter itself as the Retrofit callback, and onResponse refreshes usersList and the adapter,
 * then pushes the device location to the server for non-guest logins. Marker images go through
 * Glide, then GetImageFromUrl, whose onPostExecute adds the marker and files it either as
 * userMarker or in loadedMarkersList. The stored availability status gates fetching, and
 * updateAvailabilityStatus toggles it.
 */
package com.app.tagglifedatingapp.ui.fragments.home.presenter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.AsyncTask

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.NearbyUsersAdapter
import com.app.tagglifedatingapp.callbacks.OnItemClickListener
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.fragments.home.repository.UsersRepository
import com.app.tagglifedatingapp.ui.fragments.home.view.HomeInteractor
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the Retrofit callback for the users request, the row-click listener for
 * NearbyUsersAdapter and the listener for location updates, so all three feed into one shared
 * state.
 */
class HomeViewPresenter : Callback<UsersRepository>, NearbyUsersAdapter.OnItemClickListener,
    LocationProvider.OnUpdateLocation {
    private val TAG = HomeViewPresenter::class.java.simpleName
    private val locationProvider: LocationProvider =
        TaggLifeApplication.getInstance().locationProvider
    private val preference: PreferenceInterceptor = TaggLifeApplication.getInstance().preference
    private val apiInterface: ApiInterface = TaggLifeApplication.getInstance().apiClient
    /**
     * Set to true when a users or availability request is enqueued, and back to false when that
     * request's callback runs.
     */
    private var isApiCallInProgress: Boolean = false
    /**
     * Sent as the offset parameter of every users request; it starts at 0.
     */
    private var offset = 0
    /**
     * The signed-in user's own marker, kept apart from loadedMarkersList so removeMarkers leaves
     * it on the map; onLocationUpdate moves it and updateUserMarkerOnMap replaces it.
     */
    private var userMarker: Marker? = null

    private val currentLatLong: MutableList<Double> = mutableListOf(0.0, 0.0)
    /**
     * The filter fields start from the saved filter preferences and change only through
     * applyFilter or resetFilter; getNearbyUsers sends them with each request.
     */
    var minimumAge: String = preference.getFilterMinAge()
        private set
    var maximumAge: String = preference.getFilterMaxAge()
        private set
    var distance: String = preference.getFilterDistance()
        private set
    var gender: String = preference.getFilterGender()
        private set
    var friendCategoryText: String = preference.filterFriendCategoryText
        private set
    /**
     * Makes Java callers see the getter as getIsRomantic.
     */
    @get:JvmName("getIsRomantic")
    var isRomantic: Int = preference.filterIsRomantic
        private set
    var friendCategoryId: Int = preference.filterFriendCategoryId
        private set

    /**
     * This same list object is handed to the adapter, so it is only cleared and refilled in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    private val usersList: MutableList<Users> = mutableListOf()
    /**
     * Edge length in pixels of each square marker image, 12% of the screen height; for example, a
     * 2000 px tall screen gives 240 px.
     */
    private val viewHeightWidth = (ScreenDimensions.screenHeight * 0.12).toInt()
    /**
     * Markers for other users, each tagged with its userId so updateMarker can find it by id.
     */
    private val loadedMarkersList: MutableList<Marker> = mutableListOf()
    val adapter: NearbyUsersAdapter

    /**
     * Registers for location updates and builds the adapter over usersList before any request can
     * run.
     */
    init {
        locationProvider.setOnLocationUpdateListener(this)
        adapter = NearbyUsersAdapter(usersList, this)
    }

    /**
     * One presenter is reused until onDestroy nulls it, while view and onItemClickListener are
     * rebound on each call of the two-argument getInstance; calling only the no-argument form
     * leaves them unset, and the first use then throws UninitializedPropertyAccessException.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: HomeViewPresenter? = null
        private lateinit var view: HomeInteractor
        private lateinit var onItemClickListener: OnItemClickListener<Users>
        fun getInstance(): HomeViewPresenter {
            if (instance == null)
                instance = HomeViewPresenter()
            return instance!!
        }

        fun getInstance(view: HomeInteractor, onItemClickListener: OnItemClickListener<Users>): HomeViewPresenter {
            this.view = view
            this.onItemClickListener = onItemClickListener
            if (instance == null)
                instance = HomeViewPresenter()
            return instance!!
        }
    }

    /**
     * Network or parse failure of the users request: clears the flag, hides the loader and shows
     * the fixed no-connection string whatever the throwable says.
     */
    override fun onFailure(call: Call<UsersRepository>, throwable: Throwable) {
        isApiCallInProgress = false
        view.onHideLoader()
        call.cancel()
        view.onFailed(view.myContext.getString(R.string.no_server_connection))
    }

    /**
     * Status 1 stores the returned availability; when that is "1", usersList is replaced with the
     * response's users, and otherwise the previous rows stay. Any other status removes other
     * users' markers, empties the list and shows the server message. The adapter is notified in
     * both cases.
     */
    override fun onResponse(call: Call<UsersRepository>, apiResponse: Response<UsersRepository>) {
        isApiCallInProgress = false
        if (apiResponse.isSuccessful) {
            val responseData: UsersRepository? = apiResponse.body()
            val status: Int = responseData!!.status
            if (status != 1) {
                removeMarkers()
                usersList.clear()
                view.onFailed(responseData.message)
            } else {
                preference.availabilityStatus = responseData.getAvailabilityStatus()
                // When the server reports availability "0", the old rows are neither replaced nor
                // cleared, yet onSuccess still receives them.
                if (responseData.getAvailabilityStatus() == "1") {
                    usersList.clear()
                    usersList.addAll(responseData.getUsersList())
                }
                view.onSuccess(usersList, "https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=userlisting")
            }
            adapter.notifyDataSetChanged()
        } else {
            view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong))
        }
        view.onHideLoader()
        // Runs after every users response, successful or not, and sends the provider's last
        // coordinates and address line unless the login is a guest.
        if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
            val latitude: Double = locationProvider.latitude
            val longitude: Double = locationProvider.longitude
            val address: String? = locationProvider.getAddressLine(view.myContext)
            updateUserLocation(latitude, longitude, address ?: "")
        }
    }

    /**
     * Forwards the tapped user to the listener given to getInstance and drops the position.
     */
    override fun onItemClick(position: Int, user: Users) {
        onItemClickListener.onItemClick(user)

    }

    override fun onBlockUnblockUser(position: Int, user: Users) {
        blockUnblockUser(position, user)
    }

    /**
     * The own marker follows every fix, guests included, but the server is only told when the
     * login is not a guest and the stored userId is not "-1".
     */
    override fun onLocationUpdate(latitude: Double, longitude: Double, address: String) {
        userMarker?.position = LatLng(latitude, longitude)
        if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST && preference.userId != "-1") {
            updateUserLocation(latitude, longitude, address)
        }
    }

    /**
     * Used when availability is switched off: other users' markers, the rows and the adapter are
     * all emptied together.
     */
    private fun removeAllUsers() {
        removeMarkers()
        usersList.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Tags are set as Int userIds in onPostExecute and read back through toString().toInt(). Only
     * the first match changes, and a marker whose tag does not parse throws to the caller.
     */
    private fun updateMarker(user: Users, visibility: Boolean) {
        val markerList = loadedMarkersList.filter { it.tag.toString().toInt() == user.userId }
        if (markerList.isNotEmpty())
            markerList[0].isVisible = visibility
    }

    /**
     * The list is cleared even if removing a marker throws, so a marker that failed to remove is
     * no longer tracked.
     */
    private fun removeMarkers() {
        try {
            loadedMarkersList.forEach {
                it.remove()
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
        loadedMarkersList.clear()
    }

    /**
     * Latitude and longitude arrive as strings and are parsed here. The marker starts visible only
     * when the user is both unblocked and not at home base, with both flags "0".
     */
    private fun loadMarkers(
        googleMap: GoogleMap,
        userObj: Users
    ) {
        val profileImage = userObj.profilePic
        val location = LatLng(userObj.getLatitude()!!.toDouble(), userObj.getLongitude()!!.toDouble())
        val visibility =
            (userObj.isBlock == "0" && userObj.isAtHomeBase() == "0")
        // A value containing "http" is used as a full URL, and the "https" check is already
        // covered by it; anything else is treated as a file name under the server's profile-image
        // path.
        if (profileImage.contains("http") || profileImage.contains("https")) {
            getImage(googleMap, location, profileImage, userObj.userId, visibility)
        } else {
            val imageUrl = "https://203.0.113.10/TaggLife/WS/api/images/user/profile_image/" + profileImage
            getImage(googleMap, location, imageUrl, userObj.userId, visibility)
        }
    }

    /**
     * The location update is sent without waiting: its reply and failure are only logged. With no
     * connection the view is told, and any exception thrown while building the request is logged.
     */
    private fun updateUserLocation(latitude: Double, longitude: Double, address: String) {
        try {
            if (NetworkProvider.isConnected(view.myContext)) {
                val parameters = JsonObject()
                parameters.addProperty("user_id", preference.userId)
                parameters.addProperty("device_token", preference.deviceToken)
                parameters.addProperty("latitude", latitude)
                parameters.addProperty("longitude", longitude)
                parameters.addProperty("address", address)
                parameters.addProperty("device_type", "android")
                apiInterface.updateLocation(parameters)
                    .enqueue(object : Callback<BaseRepository> {
                        override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                            Logs.printMessages(TAG, t.message ?: "")
                        }

                        override fun onResponse(
                            call: Call<BaseRepository>,
                            apiResponse: Response<BaseRepository>
                        ) {
                            Logs.printMessages(TAG, apiResponse.body()?.toString() ?: "")
                        }

                    })
            } else {
                view.noConnection()
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * Nulls the singleton so the next getInstance builds a fresh presenter. It clears both lists
     * but does not remove markers from the map.
     */
    fun onDestroy() {
        instance = null
        usersList.clear()
        loadedMarkersList.clear()
    }

    /**
     * Glide decodes the bitmap; resizing and cropping then run off the main thread in
     * GetImageFromUrl. The visibility argument is the marker's initial visibility.
     */
    private fun getImage(
        googleMap: GoogleMap, location: LatLng, imageUrl: String?, userId: Int,
        visibility: Boolean
    ) {
        try {
            Glide.with(view.myContext)
                .asBitmap()
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Each ready bitmap gets its own task on the shared thread pool, so
                        // several markers can be processed at once and may land in any order.
                        GetImageFromUrl(
                            googleMap, location, userId,
                            visibility
                        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource)
                    }

                    // Nothing is held onto after the bitmap is handed off, so clearing the load
                    // only logs.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        Logs.printMessages(TAG, "onLoadCleared")

                    }
                })
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * An inner class, so it reads viewHeightWidth, view and preference and writes userMarker and
     * loadedMarkersList; those writes happen in onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetImageFromUrl(
        private val googleMap: GoogleMap,
        private val location: LatLng, private val userId: Int,
        private val visibility: Boolean
    ) : AsyncTask<Bitmap, String, Bitmap>() {
        /**
         * The bitmap is scaled to a viewHeightWidth square and then cropped to a circle. A null
         * result or any exception falls back to the ic_place_holder drawable, so a marker is
         * always added.
         */
        override fun doInBackground(vararg src: Bitmap): Bitmap {
            var bitmap: Bitmap?
            try {
                bitmap = if (src[0] != null) {
                    val resizedBitmap = ImageProcessor.getResizedBitmap(
                        src[0],
                        viewHeightWidth, viewHeightWidth
                    )
                    ImageProcessor.getCircularBitmap(resizedBitmap)
                } else {
                    null
                }
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(
                        view.myContext.resources,
                        R.drawable.ic_place_holder
                    )
                return bitmap!!
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
            return BitmapFactory.decodeResource(
                view.myContext.resources,
                R.drawable.ic_place_holder
            )
        }

        override fun onPostExecute(result: Bitmap) {
            super.onPostExecute(result)
            val marker = googleMap.addMarker(CommonUtility.getCustomMarker(location, result))
            marker?.tag = userId
            marker?.isVisible = visibility
            // A marker for the stored own userId becomes userMarker; every other marker goes into
            // loadedMarkersList. userId is parsed from a String preference, so a value that is not
            // a number throws here.
            if (marker != null && userId == preference.userId.toInt()) {
                userMarker = marker
            } else if (marker != null && userId != preference.userId.toInt()) {
                loadedMarkersList.add(marker)
            }
        }

    }

    /**
     * Shows progress on the row, then reports the outcome through updateUserStatus. When offline,
     * nothing is sent and the view is not called.
     */
    private fun blockUnblockUser(position: Int, blockUser: Users) {
        if (NetworkProvider.isConnected(view.myContext)) {
            val parameters = JsonObject()
            parameters.addProperty("user_id", preference.userId)
            parameters.addProperty("other_user_id", blockUser.userId)
            view.showProgressAtPosition(position, blockUser)
            apiInterface.blockUser(parameters)
                .enqueue(object : Callback<BaseRepository> {
                    override fun onResponse(
                        call: Call<BaseRepository>,
                        response: Response<BaseRepository>
                    ) {
                        // Status falls to 0 for a non-2xx reply or a missing body. Only status 1
                        // flips isBlock, so "1" becomes "0" and anything else becomes "1".
                        val status = if (response.isSuccessful) response.body()?.status ?: 0 else 0
                        if (status == 1) {
                            blockUser.setBlocked(if (blockUser.isBlock == "1") "0" else "1")
                        }
                        view.updateUserStatus(
                            position,
                            blockUser,
                            status,
                            response.body()?.message ?: ""
                        )
                    }

                    override fun onFailure(call: Call<BaseRepository>, t: Throwable) {
                        call.cancel()
                        Logs.printMessages(TAG, t.message ?: "")
                        view.updateUserStatus(
                            position,
                            blockUser,
                            0,
                            t.message ?: ""
                        )
                    }

                })
        }
    }

    /**
     * Resets only the in-memory filter, without saving it or fetching again. The category fields
     * come from the profile's own preference values, not the saved filter keys, and
     * friendCategoryId is parsed from its stored string.
     */
    fun resetFilter() {
        minimumAge = "18"
        maximumAge = "50"
        distance = "10"
        gender = ""
        friendCategoryText = preference.friendCategoryText
        isRomantic = preference.isRomantic
        friendCategoryId = preference.friendCategoryId.toInt()
    }

    /**
     * Delegates to the location provider.
     */
    fun isGpsEnabled(): Boolean = locationProvider.isGpsEnabled()

    /**
     * This is the only place currentLatLong is updated. Until it runs, getNearbyUsers sends 0.0,
     * 0.0. The same mutable list is returned each time.
     */
    fun getCurrentLocation(): List<Double> {
        locationProvider.refreshLocation()
        currentLatLong[0] = locationProvider.latitude
        currentLatLong[1] = locationProvider.longitude
        return currentLatLong
    }

    /**
     * This overload finds the marker by the user's id. Exceptions, such as an unparsable tag, are
     * logged and swallowed.
     */
    fun updateMarkerVisibilityOnMap(user: Users, visibility: Boolean) {
        try {
            updateMarker(user, visibility)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * This overload finds the marker through the adapter position; a position outside usersList
     * throws, and the exception is logged.
     */
    fun updateMarkerVisibilityOnMap(position: Int, visibility: Boolean) {
        try {
            val user = usersList[position]
            updateMarker(user, visibility)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * The fields are assigned before getNearbyUsers runs because that method reads them. Each
     * value is also saved, so a new presenter starts from the same filter.
     */
    fun applyFilter(
        minimumAge: String,
        maximumAge: String,
        gender: String,
        distance: String,
        isRomantic: Int,
        friendCategoryId: Int,
        friendCategoryText: String
    ) {
        this.minimumAge = minimumAge
        this.maximumAge = maximumAge
        this.gender = gender
        this.distance = distance
        this.isRomantic = isRomantic
        this.friendCategoryId = friendCategoryId
        this.friendCategoryText = friendCategoryText
        preference.setFilterMinAge(minimumAge)
        preference.setFilterMaxAge(maximumAge)
        preference.setFilterGender(gender)
        preference.setFilterDistance(distance)
        preference.filterIsRomantic = isRomantic
        preference.filterFriendCategoryId = friendCategoryId
        preference.filterFriendCategoryText = friendCategoryText
        getNearbyUsers()
    }

    /**
     * Only fetches when the stored availability is "1"; otherwise it just hides the loader.
     * Coordinates come from currentLatLong, which only getCurrentLocation fills.
     */
    fun getNearbyUsers() {
        if (preference.availabilityStatus == "1") {
            if (NetworkProvider.isConnected(view.myContext)) {
                val parameters = JsonObject()
                parameters.addProperty("user_id", preference.userId)
                parameters.addProperty("min_age", minimumAge)
                parameters.addProperty("max_age", maximumAge)
                parameters.addProperty("gender", gender)
                parameters.addProperty("latitude", currentLatLong[0])
                parameters.addProperty("longitude", currentLatLong[1])
                parameters.addProperty("distance", distance)
                parameters.addProperty("offset", offset)
                parameters.addProperty("is_romantic", isRomantic)
                parameters.addProperty("friend_category_id", friendCategoryId)
                Logs.printMessages(TAG, parameters.toString())
                view.onShowLoader()
                isApiCallInProgress = true
                apiInterface.getUsersList(parameters)
                    .enqueue(this)
            } else {
                view.noConnection()
                view.onHideLoader()
            }
        } else {
            view.onHideLoader()
        }
    }

    /**
     * Sends the opposite of the stored status and flips the stored value only after a status-1
     * reply. For example, stored "1" sends "0", and on success the stored value becomes "0" and
     * removeAllUsers runs.
     */
    fun updateAvailabilityStatus() {
        if (NetworkProvider.isConnected(view.myContext)) {
            val parameters = JsonObject()
            parameters.addProperty("user_id", preference.userId)
            parameters.addProperty(
                "availability_status",
                if (preference.availabilityStatus == "1") "0" else "1"
            )
            view.onShowLoader()
            isApiCallInProgress = true
            apiInterface.updateAvailabilityStatus(parameters)
                .enqueue(object : Callback<BaseRepository> {
                    override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                        isApiCallInProgress = false
                        view.onHideLoader()
                        call.cancel()
                        view.onFailed(
                            throwable.message
                                ?: view.myContext.getString(R.string.no_server_connection)
                        )
                    }

                    override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
                        isApiCallInProgress = false
                        try {
                            if (apiResponse.isSuccessful) {
                                val responseData: BaseRepository? = apiResponse.body()
                                val status: Int = responseData!!.status
                                if (status != 1) {
                                    view.onFailed(responseData.message)
                                } else {
                                    preference.availabilityStatus =
                                        if (preference.availabilityStatus == "1") "0" else "1"
                                    // When turning back on, the map is refilled by a fresh users
                                    // request; when turning off, the list and markers are cleared
                                    // locally.
                                    if (preference.availabilityStatus == "1")
                                        getNearbyUsers()
                                    else
                                        removeAllUsers()
                                    view.onSuccess(
                                        ArrayList(),
                                        "https://203.0.113.10/TaggLife/WS/api/Webservice.php?Service=update_availability_status"
                                    )
                                }
                            } else view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong))
                        } catch (e: Exception) {
                            Logs.printMessages(TAG, e.message)
                            view.onFailed(view.myContext.getString(R.string.something_wrong))
                        }
                        view.onHideLoader()
                    }

                })
        } else {
            view.noConnection()
            view.onHideLoader()
        }
    }

    /**
     * The parameter shadows the usersList field, so this draws whatever list the caller passes,
     * not necessarily the adapter's rows.
     */
    fun loadMarkers(usersList: List<Users>, googleMap: GoogleMap?) {
        usersList.forEach { userObj: Users ->
            loadMarkers(googleMap!!, userObj)
        }
        // New markers are added asynchronously, so this only clears the previously loaded ones
        removeMarkers()
    }

    /**
     * Returns the new position at once, while the replacement marker appears only after its image
     * loads. Reading the location also refreshes currentLatLong for later users requests.
     */
    fun updateUserMarkerOnMap(googleMap: GoogleMap): LatLng {
        userMarker?.remove()
        val location = getCurrentLocation()
        val myLocation = LatLng(location[0], location[1])
        getImage(googleMap, myLocation, preference.profilePic, preference.userId.toInt(), true)
        return myLocation
    }

    /**
     * The missing-permission warning is suppressed, so callers must already hold location
     * permission; enabling the my-location layer without it throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun setCurrentLocationOnMap(googleMap: GoogleMap) {
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.isMyLocationEnabled = true
        val myLocation = updateUserMarkerOnMap(googleMap)
        googleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .zoom(14f)
                    .target(myLocation)
                    .build()
            )
        )
    }

    /**
     * A tap on the user's own marker opens page 3 of MainActivity. Otherwise the first row with
     * that id is shown, and an id not in usersList does nothing.
     */
    fun showUserDetails(userId: Int) {
        if (preference.userId == userId.toString()) {
            val activity = MainActivity.getInstance()
            activity.navigateToPage(3)
        } else {
            val filteredList = usersList.filter { it.userId == userId }
            if (filteredList.isNotEmpty()) {
                val user = filteredList[0]
                view.showUserDetails(user)
            }
        }
    }

    /**
     * Marks the first matching user as tagged and returns its index, or -1 when absent. It does
     * not notify the adapter, so the caller must refresh that row.
     */
    fun updateAndGetAdapterPositionFromUserId(otherUserId: Int): Int {
        var index = -1
        val filteredList = usersList.filter { it.userId == otherUserId }
        if (filteredList.isNotEmpty()) {
            val user = filteredList[0]
            index = usersList.indexOf(user)
            if (index >= 0)
                user.setTagged("1")
        }
        return index
    }

    /**
     * Same lookup and tagging as updateAndGetAdapterPositionFromUserId, but this method refreshes
     * the adapter row itself.
     */
    fun updateTagRequestStatus(otherUserId: Int) {
        val filteredList = usersList.filter { it.userId == otherUserId }
        if (filteredList.isNotEmpty()) {
            val user = filteredList[0]
            val index = usersList.indexOf(user)
            if (index >= 0) {
                user.setTagged("1")
                adapter.notifyItemChanged(index)
            }
        }
    }
}
