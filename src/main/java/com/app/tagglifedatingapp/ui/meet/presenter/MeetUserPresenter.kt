package com.app.tagglifedatingapp.ui.meet.presenter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.Log

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.meet.view.MeetView
import com.app.tagglifedatingapp.utility.AppConstants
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

class MeetUserPresenter(private val view: MeetView) : LocationProvider.OnUpdateLocation {
    /* Global declaration */
    private val   TAG                  = MeetUserPresenter::class.java.simpleName
    /* Getting reference from application class */
    private val   locationProvider     = TaggLifeApplication.getInstance().locationProvider
    private val   preference           = TaggLifeApplication.getInstance().preference
    private val   apiInterface         = TaggLifeApplication.getInstance().apiClient
    private var   userMarker: Marker?  = null
    /**
     * This is a read-only view of isMeet, which only changes to true through setMeetAccepted and
     * never goes back to false.
     */
    val isMeetCompleted: Boolean           get() = isMeet
    private var   isMeet               = false

    /**
     * One shared list is reused on every read, so the list returned by getCurrentLocation is
     * overwritten by the next call. Index 0 holds latitude and index 1 holds longitude.
     */
    private val currentLatLong  = mutableListOf(0.0,0.0)
    /**
     * The marker image is a square whose side is 12% of the screen height. For example, a 2000 px
     * tall screen gives 240 x 240.
     */
    private val viewHeightWidth: Int  =ScreenDimensions.screenHeight.times(0.12).toInt()

    init {
        // Registering in init adds every new presenter to the provider's location listeners.
        locationProvider.setOnLocationUpdateListener(this)
    }

    /**
     * Implemented method from OnUpdateLocation has been called whenever location is updated
     * @param latitude response latitude
     * @param longitude response longitude
     * @param address response location address
     */
    override fun onLocationUpdate(latitude: Double, longitude: Double, address: String) {
        // Location updates arriving before the profile image has loaded find userMarker still null
        // and are dropped; the marker then appears at the position read in
        // setCurrentLocationOnMap.
        userMarker?.position = LatLng(latitude, longitude)
    }

    /**
     * This method returns updated location of user
     * @return the current location of user
     */
    private fun getCurrentLocation(): MutableList<Double> {
        /* Refreshing provider before reading the location */
        locationProvider.refreshLocation()
        currentLatLong[0] = locationProvider.latitude
        currentLatLong[1] = locationProvider.longitude
        return currentLatLong
    }

    /**
     * Accessing meet user api to send meet request to another user to chat
     * @param params request parameters
     */
    private fun meetUserApiCall(params: JsonObject) {
        apiInterface.meetUser(params).enqueue(object : Callback<BaseRepository> {
            override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
                /* Getting success response when code is between 200 to 300 */
                var isRequestSent = 0
                if (apiResponse.isSuccessful) {
                    Log.e("MeetUsers","success")
                    val response = apiResponse.body()
                    if (response != null && response.status == 1){
                        view.onSuccess(view.myContext.getString(R.string.meet_request_successful))
                        isRequestSent = 1
                    } else {
                        view.onFailed(response?.message ?: view.myContext.getString(R.string.something_wrong))
                    }
                } else{
                    // The fallback strings only take effect if message() returns null; an empty
                    // HTTP reason phrase is passed through as it is.
                    view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong) ?: "")
                }
                /* Restarting loader on success, hiding it otherwise */
                if (isRequestSent == 1) {
                    view.onRestartLoader()
                } else {
                    view.onHideLoader()
                }
            }
            override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                view.onHideLoader()
                Log.e("MeetUsers","fail")
                // Cancelling marks the call as finished so it is not reused; the user gets the
                // connection error after the loader is hidden.
                call.cancel()
                view.onFailed(view.myContext.getString(R.string.no_server_connection))
            }
        })
    }

    /**
     * Accepting meet request to chat with another user
     * @param params request parameters
     */
    private fun acceptMeetRequest(params: JsonObject) {
        apiInterface.acceptMeetRequest(params).enqueue(object : Callback<BaseRepository> {
            override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
                // Exceptions thrown while building the success or failure message are only logged,
                // and the loader is still hidden below.
                try {
                    if (apiResponse.isSuccessful) {
                        val response = apiResponse.body()
                        if (response != null && response.status == 1) {
                            view.onSuccess(view.myContext.getString(R.string.meet_request_successful))
                        } else {
                            view.onFailed(response?.message ?: view.myContext.getString(R.string.something_wrong))
                        }
                    } else {
                        view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong) ?: "")
                    }
                } catch (e: Exception) {
                    Logs.printMessages(TAG,e.message)
                }
                view.onHideLoader()
            }
            override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                view.onHideLoader()
                call.cancel()
                view.onFailed(view.myContext.getString(R.string.no_server_connection))
            }
        })
    }

    /**
     * Api call to cancel meetRequest
     * @param params request parameters
     */
    private fun cancelMeetRequest(params: JsonObject) {
        // No loader is shown for the cancel request; only a failure is told to the view.
        apiInterface.cancelMeetRequest(params).enqueue(object : Callback<BaseRepository> {
            override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
                if (!apiResponse.isSuccessful || apiResponse.body()?.status != 1)
                    view.onFailed(apiResponse.body()?.message ?: view.myContext.getString(R.string.something_wrong))
            }
            override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                view.onFailed(view.myContext.getString(R.string.no_server_connection))
            }
        })
    }

    fun setCurrentLocationOnMap(googleMap: GoogleMap) {
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        // Turning on the my-location layer needs location permission to have been granted already,
        // otherwise the map throws a SecurityException.
        googleMap.isMyLocationEnabled = true
        val currentLocation  = getCurrentLocation()
        val locationSelected = LatLng(currentLocation[0], currentLocation[1])
        /* Checking for image url */
        var imageUrl = preference.profilePic
        // Values without "http" are treated as bare file names and get the server image path put
        // in front of them; full URLs are used as they are.
        if (!imageUrl.contains("http")) {
            imageUrl = "https://203.0.113.10/TaggLife/WS/api/images/user/profile_image/" + imageUrl
        }
        // The image loads asynchronously, so the camera animation below starts before the marker
        // exists.
        getImage(googleMap,locationSelected,imageUrl)
        /* Updating camera position on map */
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
            .target(locationSelected).zoom(14f).build()))
    }

    /**
     * This method accepts parameters to call api
     * @param meetUserId id who needs to meet
     */
    fun meetUser(meetUserId : Int) {
        if (NetworkProvider.isConnected(view.myContext)) {
            /* Setting parameters and method to execute api call*/
            val params = JsonObject()
            params.addProperty("user_id",preference.userId)
            // The cached coordinates are sent without calling refreshLocation, unlike
            // getCurrentLocation, so they may be older than the latest fix.
            params.addProperty("latitude",locationProvider.latitude)
            params.addProperty("longitude",locationProvider.longitude)
            params.addProperty("meet_user_id",meetUserId)
            view.onShowLoader()
            meetUserApiCall(params)
        } else {
            view.noConnection()
        }
    }

    /**
     * This method accepts parameters to call api
     * @param meetUserId id whom you need to cancel meet request
     */
    fun cancelMeetUser(meetUserId: Int) {
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id",preference.userId)
            params.addProperty("meet_user_id",meetUserId)
            // meet_status 2 marks the request as cancelled, and acceptMeetUser sends 1 for
            // accepted; both go with the same user_id and meet_user_id pair.
            params.addProperty("meet_status", AppConstants.MeetStatus.MEET_CANCELED)
            cancelMeetRequest(params)
        } else {
            view.noConnection()
        }
    }

    /**
     * This method accepts parameters to call api
     * @param meetUserId id whose meet request you need to accept
     */
    fun acceptMeetUser(meetUserId: Int) {
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id",preference.userId)
            params.addProperty("meet_user_id",meetUserId)
            params.addProperty("meet_status", AppConstants.MeetStatus.MEET_ACCEPTED)
            view.onShowLoader()
            acceptMeetRequest(params)
        } else {
            view.noConnection()
        }
    }

    /* setting meet status to meet accepted */
    fun setMeetAccepted() {
       isMeet = true
    }

    /**
     * This method uses to get bitmap from url using glide
     * @param googleMap Instance of google map
     * @param locationSelected selected latlng instance
     * @param imageUrl profile image url coming from server
     */
    private fun getImage(googleMap: GoogleMap, locationSelected: LatLng, imageUrl: String) {
        // The try only catches errors thrown while starting the load, such as an invalid context;
        // failures during the download end up in the target instead.
        try {Glide.with(view.myContext)
            .asBitmap().load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The bitmap is made circular on the thread pool so that resizing and cropping
                    // stay off the main thread.
                    GetImageFromUrl(googleMap, locationSelected)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,resource)
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                    Logs.printMessages(TAG,"onLoadCleared")
                }
                // Without a picture the marker gets the placeholder.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    GetImageFromUrl(googleMap, locationSelected)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)
                }
            })
        } catch (e: Exception) {
            Logs.printMessages(TAG,e.message)
        }
    }

    /**
     * This asyncTask turns the downloaded bitmap into a circular marker image and adds it to the map
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetImageFromUrl(private val googleMap: GoogleMap,
                                        private val location: LatLng): AsyncTask<Bitmap, String, Bitmap>(){
        private val TAG = GetImageFromUrl::class.java.simpleName

        override fun doInBackground(vararg bitmap: Bitmap?): Bitmap? {
            var finalBitmap: Bitmap? = null
            try {
                // Each execute call passes exactly one bitmap, so only index 0 is read; a null
                // there falls through to the placeholder below.
                if (bitmap[0] != null) {
                    val resizedBitmap = ImageProcessor.getResizedBitmap(bitmap[0]!!, viewHeightWidth, viewHeightWidth)
                    finalBitmap =  ImageProcessor.getCircularBitmap(resizedBitmap)
                }
                /* This contains placeHolder image if bitmap becomes null */
                if (finalBitmap == null) {
                    finalBitmap = BitmapFactory.decodeResource(view.myContext.resources, R.drawable.ic_place_holder)
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
                finalBitmap = BitmapFactory.decodeResource(view.myContext.resources, R.drawable.ic_place_holder)
            }
            return finalBitmap
        }

        /**
         * Runs on the main thread, which the map requires for addMarker. The parameter is
         * non-null, which holds because doInBackground falls back to the placeholder on every
         * path.
         */
        override fun onPostExecute(bitmap: Bitmap) {
            super.onPostExecute(bitmap)
            val marker = googleMap.addMarker(CommonUtility.getCustomMarker(location,bitmap))
            // userMarker is only replaced when addMarker returns a marker, so later location
            // updates keep moving the last marker that was added.
            if (marker != null) {
                userMarker = marker
            }
        }
    }
}
