/*
 * Drives the main screen: it builds the four-tab pager, tracks the latest device location and
 * fetches an advertisement to display. On construction it registers itself with the shared
 * location provider and with the Profile fragment. Location updates then overwrite currentLatLong,
 * and profile updates make the Home fragment refresh its map markers. setupViewPager places those
 * same Home and Profile instances in the pager, which is why they are held as fields. The
 * advertisement is loaded asynchronously through the app's Retrofit interface and reported through
 * MainActivityInteractor. Welcome-popup state is read and written through the shared preference.
 */
package com.app.tagglifedatingapp.ui.home.presenter

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.ViewPagerAdapter
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.ui.fragments.chatusers.view.ChatsUsers
import com.app.tagglifedatingapp.ui.fragments.home.view.Home
import com.app.tagglifedatingapp.ui.fragments.inbox.view.Inbox
import com.app.tagglifedatingapp.ui.fragments.profile.view.Profile
import com.app.tagglifedatingapp.ui.home.view.MainActivityInteractor
import com.app.tagglifedatingapp.ui.login.repository.AdvertisementRepository
import com.app.tagglifedatingapp.utility.Logs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomePresenter(
    private val view: MainActivityInteractor,
    fragmentManager: FragmentManager,
) : LocationProvider.OnUpdateLocation, Profile.OnProfileUpdated {
    private val TAG = HomePresenter::class.java.simpleName
    private val apiInterface: ApiInterface = TaggLifeApplication.instance.apiClient
    private val preference = TaggLifeApplication.instance.preference
    private val locationProvider = TaggLifeApplication.instance.locationProvider
    /**
     * Latitude is at index 0 and longitude at index 1; both stay 0.0 until the first location
     * update arrives.
     */
    private val currentLatLong = mutableListOf<Double>(0.0, 0.0)

    /**
     * Kept as a field so that the fragment refreshed by onUpdate is the same instance shown in the
     * pager.
     */
    private val home = Home()
    private val profile = Profile()
    private var pagerAdapter: ViewPagerAdapter = ViewPagerAdapter(fragmentManager)

    /**
     * Registers this presenter as listener, so profile updates refresh the map markers and
     * locations fill currentLatLong.
     */
    init {
        profile.setOnUpdateUserProfile(this)
        locationProvider.setOnLocationUpdateListener(this)
    }

    /**
     * The address is not stored; only the coordinates are kept, replacing any earlier values.
     */
    override fun onLocationUpdate(latitude: Double, longitude: Double, address: String) {
        currentLatLong[0] = latitude
        currentLatLong[1] = longitude
    }

    override fun onUpdate() {
        home.updateMarkerOnMap()
    }

    /**
     * Create view pager and add fragments to pager.
     */
    fun setupViewPager(context: Context): ViewPagerAdapter {
        // Fragments are added in this order: home, chats, inbox, profile.
        pagerAdapter.addFrag(home, context.getString(R.string.home))
        pagerAdapter.addFrag(ChatsUsers(), context.getString(R.string.chats))
        pagerAdapter.addFrag(Inbox(), context.getString(R.string.inbox))
        pagerAdapter.addFrag(profile, context.getString(R.string.profile))

        return pagerAdapter
    }

    /**
     * Requests the advertisement asynchronously. The view is notified only when the HTTP call
     * succeeds, the body is present with status 1, and isDisplay() returns "1". Any other outcome,
     * including a network failure, leaves the view unchanged.
     */
    fun getAdvertisement() {
        apiInterface.getAdvertisement()
            .enqueue(object : Callback<AdvertisementRepository> {
                override fun onResponse(
                    call: Call<AdvertisementRepository>,
                    response: Response<AdvertisementRepository>,
                ) {
                    try {
                        if (response.isSuccessful) {
                            val apiResponse = response.body()
                            if (apiResponse != null && apiResponse.status == 1) {
                                val advertisement = apiResponse.advertisementDetails.advertisement
                                if (advertisement.isDisplay() == "1") // "1" means display
                                    view.onLoadAdvertisement(advertisement)
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions raised while reading the body, such as a missing nested
                        // field, are logged here rather than propagated.
                        Logs.printMessages(TAG, e.message)
                    }
                }

                override fun onFailure(call: Call<AdvertisementRepository>, t: Throwable) {

                }
            })
    }

    /**
     * Both methods delegate to the shared preference store, which records whether the welcome
     * popup should appear.
     */
    fun isShowWelcomePopup() = preference.isShowWelcomePopup()

    fun setShowWelcomePopup() = preference.setShowWelcomePopup()
}
