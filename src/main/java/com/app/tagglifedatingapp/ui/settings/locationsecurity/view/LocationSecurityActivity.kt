/*
 * Shows a list of locations and lets the user add or edit entries through the Places autocomplete
 * overlay. On creation it sets up the toolbar, attaches the presenter's adapter to the list and
 * asks the presenter for the list. The presenter reports back through the LocationSecurity
 * callbacks, and the tag it passes picks which progress indicator to show or hide. Place picks
 * return in onActivityResult and go straight to the presenter, which owns the data and the
 * adapter.
 */
package com.app.tagglifedatingapp.ui.settings.locationsecurity.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.models.Location
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.settings.locationsecurity.presenter.LocationSecurityPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.Logs
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_location_security.*

import java.util.Arrays

class LocationSecurityActivity : BaseActivity(), View.OnClickListener, LocationSecurity {

    private val TAG = LocationSecurityActivity::class.java.simpleName
    /**
     * The presenter is obtained with this activity as its view, so its callbacks land in the
     * overrides below.
     */
    private val presenter = LocationSecurityPresenter.getInstance(this)

    override fun onLoadAdvertisement(advertisement: Advertisement) {
        // Explicitly picks the implementation inherited through LocationSecurity instead of any
        // other supertype's version.
        super<LocationSecurity>.onLoadAdvertisement(advertisement)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_security)

        setupToolbar()
        initViews()
        // The list request comes after initViews so the adapter is already attached when results
        // arrive.
        presenter.getHideAddressList()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> finish()
            // 131 here and 134 in onEditLocation are request codes that come back with the picked
            // place in onActivityResult.
            R.id.ivAddLocation -> startAddAddressActivity(AppConstants.ADD_PLACE_TO_HIDE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded without checking the code, leaving add and edit handling to
        // the presenter.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override val myContext: Context get() = this

    override fun noConnection() {
        Snackbar.make(locationSecurity, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
            .show()
    }

    override fun onSuccess(
        apiResponse: MutableList<Location>,
        tag: String
    ) {
        // Only a non-empty result swaps the message for the list; an empty one leaves both views
        // as they were.
        if (apiResponse.size > 0) {
            tvMessage.visibility = View.GONE
            rvList.visibility = View.VISIBLE
        }
    }

    override fun onFailed(message: String, tag: String) {
        Snackbar.make(locationSecurity, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onShowLoader(tag: String) {
        // Add, delete and edit share one blocking dialog with different messages, while the list
        // load uses the inline progress bar; unknown tags do nothing.
        when (tag) {
            "addhidelocation" -> {
                progressDialog.setMessage(R.string.add_place_message)
                progressDialog.show()
            }
            "listhidelocation" -> {
                progressBar.visibility = View.VISIBLE
            }
            "deletehidelocation" -> {
                progressDialog.setMessage(R.string.delete_place_message)
                progressDialog.show()
            }
            "edithidelocation" -> {
                progressDialog.setMessage(R.string.edit_place_message)
                progressDialog.show()
            }
        }
    }

    override fun onHideLoader(tag: String) {
        // Each tag hides the same indicator that onShowLoader showed for it.
        when (tag) {
            "addhidelocation", "edithidelocation", "deletehidelocation" -> progressDialog.dismiss()
            "listhidelocation" -> progressBar.visibility = View.GONE
        }
    }

    override fun onEditLocation() {
        startAddAddressActivity(AppConstants.EDIT_PLACE_TO_HIDE)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        ivBack.setOnClickListener(this)
        tvToolbarText.setText(R.string.location_privacy)
    }

    private fun initViews() {
        tvMessage.setText(R.string.location_not_added)
        ivAddLocation.setOnClickListener(this)
        rvList.adapter = presenter.getAdapter()
    }

    private fun startAddAddressActivity(requestCode: Int) {
        try {
            // Only these three fields are requested, so only they are filled on the returned
            // Place.
            val fields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG)
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .build(this)
            startActivityForResult(intent, requestCode)
        } catch (e: GooglePlayServicesRepairableException) {
            Logs.printMessages(TAG, e.message)
        } catch (e: GooglePlayServicesNotAvailableException) {
            Logs.printMessages(TAG, e.message)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

}
