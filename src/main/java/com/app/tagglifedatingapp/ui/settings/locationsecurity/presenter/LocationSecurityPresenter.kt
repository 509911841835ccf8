/*
 * Manages the user's list of hidden locations: it loads the list from the server, and adds, edits
 * and deletes entries through Retrofit calls, reporting progress and results to a LocationSecurity
 * view. The view, the adapter, the shared location list and the selected entry live in the
 * companion object, so getInstance must run before anything else; it resets that state and builds
 * a new presenter and an adapter over the same list. Each request checks connectivity, builds
 * JsonObject parameters with the stored user id, shows a loader under a tag string and enqueues a
 * call. Its callback updates the list, notifies the adapter and hides the loader with the same
 * tag.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity.presenter

import android.app.Activity
import android.content.Intent
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.LocationSecurityAdapter
import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.settings.locationsecurity.repository.HideLocationListRepository
import com.app.tagglifedatingapp.ui.settings.locationsecurity.repository.LocationSecurityRepository
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.Autocomplete
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter performs the hidden location operations and reports the results to the view
 * through its interface.
 */
class LocationSecurityPresenter {

    /**
     * Shared by all four onFailure handlers: hides the loader for the given tag, shows the generic
     * no-server message and logs the throwable.
     */
    private fun showErrorMessage(apiTag: String, throwable: Throwable) {
        view.onHideLoader(apiTag)
        view.onFailed(view.myContext.getString(R.string.no_server_connection))
        Logs.printMessages(TAG, throwable.message)
    }

    //------------- API list hide location ---------------
    private fun hideAddressList(params: JsonObject) {
        // The tag lets the view match this loader with the onHideLoader call made for the same
        // tag.
        view.onShowLoader("listhidelocation")
        apiInterface.listHideLocation(params).enqueue(listHideLocation)
    }

    /**
     * A server status of 1 is treated as success throughout; any other status shows the server's
     * message instead.
     */
    private val listHideLocation = object : Callback<HideLocationListRepository> {
        override fun onFailure(call: Call<HideLocationListRepository>, throwable: Throwable) {
            call.cancel()
            showErrorMessage("listhidelocation", throwable)
        }

        override fun onResponse(call: Call<HideLocationListRepository>, apiResponse: Response<HideLocationListRepository>) {
            try {
                if (apiResponse.isSuccessful && apiResponse.body() != null) {
                    val response = apiResponse.body()
                    if (response!!.status == 1) {
                        // Appends to whatever the list already holds, since only getInstance
                        // clears it: with 2 entries present and 3 returned, the list ends with 5.
                        locationList.addAll(response.getHideLocation().getLocationList())
                        adapter.notifyDataSetChanged()
                        view.onSuccess(locationList, "listhidelocation")
                    } else view.onFailed(response.message)
                } else view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong))
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
            // Outside the try, so the loader is hidden even when parsing the body throws.
            view.onHideLoader("listhidelocation")
        }
    }

    //------------- API add hide location ---------------

    private fun addLocationToHide(latLong: LatLng, address: String) {
        // Without a connection the view is told and no request is built.
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id", preference.userId)
            params.addProperty("latitude", latLong.latitude)
            params.addProperty("longitude", latLong.longitude)
            params.addProperty("address", address)
            addLocationToHide(params)
        } else view.noConnection()
    }

    private fun addLocationToHide(params: JsonObject) {
        view.onShowLoader("addhidelocation")
        apiInterface.addHideLocation(params).enqueue(addLocationToHide)
    }

    /**
     * The entry returned by the server is the one added to the list, not the place the user
     * picked.
     */
    private val addLocationToHide = object : Callback<LocationSecurityRepository> {
        override fun onFailure(call: Call<LocationSecurityRepository>, throwable: Throwable) {
            call.cancel()
            showErrorMessage("addhidelocation", throwable)
        }

        override fun onResponse(call: Call<LocationSecurityRepository>, apiResponse: Response<LocationSecurityRepository>) {
            try {
                if (apiResponse.isSuccessful && apiResponse.body() != null) {
                    val response = apiResponse.body()
                    if (response!!.status == 1) {
                        locationList.add(response.getMyLocation().getLocation())
                        // After the add the new entry is last: a list of 2 becomes 3, and position
                        // 2 is reported as inserted.
                        adapter.notifyItemInserted(locationList.size - 1)
                        // first location in the list: let the view know
                        if (locationList.size == 1) {
                            view.onSuccess(locationList)
                        }
                    }
                    // This alert runs for any successful HTTP body, picking the success or failure
                    // text from the status.
                    CommonUtility.showAlert(view.myContext, R.string.add_location, view.myContext.getString(if (response.status == 1) R.string.add_location_success else R.string.add_location_failed), false)
                } else view.onFailed(apiResponse.message() ?: view.myContext.getString(R.string.something_wrong))
            } catch (e: Exception) {
                // Any exception while handling the body still shows a generic error alert, unlike
                // the list callback, which only logs.
                CommonUtility.showAlert(view.myContext, R.string.add_location, view.myContext.getString(R.string.something_wrong), false)
                Logs.printMessages(TAG, e.message)
            }
            // Hidden after both the try and the catch, so the view never keeps a spinning loader
            // for this tag.
            view.onHideLoader("addhidelocation")
        }
    }

    //------------- API edit hide location ---------------

    private fun editLocation(latLong: LatLng, address: String) {
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id", preference.userId)
            params.addProperty("latitude", latLong.latitude)
            params.addProperty("longitude", latLong.longitude)
            params.addProperty("address", address)
            // Uses the entry stored by editLocation(Location); with none stored, 0 is sent.
            params.addProperty("hide_id", mLocation?.hideId ?: 0)
            editLocation(params)
        } else {
            view.noConnection()
            // Clears the selection so a later edit or delete callback cannot act on this abandoned
            // entry.
            mLocation = null
        }
    }

    private fun editLocation(params: JsonObject) {
        view.onShowLoader("edithidelocation")
        apiInterface.editHideLocation(params).enqueue(editLocation)
    }

    private val editLocation = object : Callback<LocationSecurityRepository> {
        override fun onFailure(call: Call<LocationSecurityRepository>, throwable: Throwable) {
            call.cancel()
            showErrorMessage("edithidelocation", throwable)
        }

        // Finds the edited entry by matching mLocation in the shared list and replaces it with the
        // server's version.
        override fun onResponse(call: Call<LocationSecurityRepository>, apiResponse: Response<LocationSecurityRepository>) {
            try {
                if (apiResponse.isSuccessful && apiResponse.body() != null) {
                    val response = apiResponse.body()
                    if (response!!.status == 1) {
                        // For a list of A, B and C with mLocation set to B, position is 1, so item
                        // 1 is replaced and reported as changed.
                        val position = locationList.indexOf(mLocation)
                        locationList[position] = response.getMyLocation().getLocation()
                        adapter.notifyItemChanged(position)
                    }
                    // Shows the server's own message whether the status is 1 or not.
                    CommonUtility.showAlert(view.myContext, R.string.location_privacy, response.message, false)
                } else CommonUtility.showAlert(view.myContext, R.string.location_privacy, apiResponse.message()
                        ?: view.myContext.getString(R.string.something_wrong), false)
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
            // The selection is cleared after every response, successful or not, so each edit needs
            // a new editLocation(Location) call.
            mLocation = null
            view.onHideLoader("edithidelocation")
        }
    }

    //------------- API delete hide location ---------------
    private fun deleteLocation(hideId: Int) {
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id", preference.userId)
            params.addProperty("hide_id", hideId)
            deleteLocation(params)
        } else {
            view.noConnection()
            // Clears the selection, as in the edit path, when no request can be sent.
            mLocation = null
        }
    }

    private fun deleteLocation(params: JsonObject) {
        view.onShowLoader("deletehidelocation")
        apiInterface.deleteHideLocation(params).enqueue(deleteLocation)
    }

    private val deleteLocation = object : Callback<BaseRepository> {
        override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
            call.cancel()
            showErrorMessage("deletehidelocation", throwable)
        }

        override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
            try {
                if (apiResponse.isSuccessful && apiResponse.body() != null) {
                    val response = apiResponse.body()
                    if (response!!.status == 1) {
                        // For a list of A, B and C with mLocation set to B, position is 1; B is
                        // removed and item 1 is reported as removed.
                        val position = locationList.indexOf(mLocation)
                        // When the entry is not in the list (position -1), nothing is removed,
                        // though the alert below still follows the status.
                        if (position >= 0) {
                            locationList.remove(mLocation)
                            adapter.notifyItemRemoved(position)
                        }
                    }
                    CommonUtility.showAlert(view.myContext, R.string.delete_location, view.myContext.getString(if (response.status == 1) R.string.delete_location_success else R.string.delete_location_failed), false)
                } else CommonUtility.showAlert(view.myContext, R.string.delete_location, view.myContext.getString(R.string.delete_location_failed), false)
            } catch (e: Exception) {
                CommonUtility.showAlert(view.myContext, R.string.delete_location, view.myContext.getString(R.string.something_wrong), false)
                Logs.printMessages(TAG, e.message)
            }
            view.onHideLoader("deletehidelocation")
        }
    }

    // Variable Declaration
    private val TAG = LocationSecurityPresenter::class.java.simpleName
    /**
     * Taken from the application instance when the presenter is constructed.
     */
    private val apiInterface = TaggLifeApplication.instance.apiClient
    private val preference = TaggLifeApplication.instance.preference

    companion object {
        /**
         * Companion state is shared by every presenter; it must be set by getInstance before use,
         * since reading an unset lateinit property throws.
         */
        private lateinit var view: LocationSecurity
        private lateinit var adapter: LocationSecurityAdapter
        private lateinit var presenter: LocationSecurityPresenter
        /**
         * The same list object is handed to the adapter, so each change here must be followed by
         * the matching adapter notify call.
         */
        private val locationList: MutableList<Location> = mutableListOf()
        private var mLocation: Location? = null

        /**
         * Each call replaces the view, empties the list, drops the selection and creates a fresh
         * presenter and adapter, so any earlier presenter now works on the new view and adapter.
         */
        fun getInstance(view: LocationSecurity): LocationSecurityPresenter {
            Companion.view = view
            locationList.clear()
            mLocation = null
            presenter = LocationSecurityPresenter()
            adapter = LocationSecurityAdapter(locationList, presenter)
            return presenter
        }
    }

    fun getAdapter(): LocationSecurityAdapter {
        return adapter
    }

    /**
     * Entry point for loading the list; the response is appended in the listHideLocation callback.
     */
    fun getHideAddressList() {
        if (NetworkProvider.isConnected(view.myContext)) {
            val params = JsonObject()
            params.addProperty("user_id", preference.userId)
            hideAddressList(params)
        } else view.noConnection()
    }

    /**
     * Only results with data and RESULT_OK are handled; other results are ignored without telling
     * the view.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && resultCode == Activity.RESULT_OK) {
            try {
                // Reads the place chosen in the Places Autocomplete screen from the returned
                // intent.
                val place = Autocomplete.getPlaceFromIntent(data)
                if (place != null) {
                    val name = place.name?.toString()
                    val address = place.address?.toString() ?: ""
                    // 131: add request, 134: edit request
                    when (requestCode) {
                        // A place without coordinates makes the non-null assertion throw; the
                        // catch below only logs it. Request codes other than add or edit are
                        // ignored.
                        AppConstants.ADD_PLACE_TO_HIDE -> addLocationToHide(place.latLng!!, address)
                        AppConstants.EDIT_PLACE_TO_HIDE -> editLocation(place.latLng!!, address)
                    }
                } else CommonUtility.showAlert(view.myContext, if (requestCode == AppConstants.ADD_PLACE_TO_HIDE) R.string.add_location else R.string.edit_location, view.myContext.getString(R.string.place_not_found), false)
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

    /**
     * Stores the chosen entry for the edit callback and lets the view start the edit; the request
     * itself is sent later from onActivityResult.
     */
    fun editLocation(location: Location) {
        mLocation = location
        view.onEditLocation()
    }

    /**
     * Stores the entry first, because the delete callback finds its position through mLocation.
     */
    fun deleteLocation(location: Location) {
        mLocation = location
        deleteLocation(location.hideId)
    }
}
