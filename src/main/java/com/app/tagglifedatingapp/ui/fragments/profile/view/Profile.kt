/*
 * Shows the signed-in user's stored profile in read-only fields and links the page's buttons to
 * the settings, invite, tag management and location security screens. onViewCreated fills the
 * fields through setData. When the page becomes visible to a non-guest user, ProfilePresenter
 * fetches the profile, and its onSuccess callback runs setData again. Settings is opened for a
 * result, and a matching result refreshes the fields and tells the OnProfileUpdated listener.
 * Guest users get showGuestLoginMessage instead of tag management or location security.
 */
package com.app.tagglifedatingapp.ui.fragments.profile.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.fragments.profile.presenter.ProfilePresenter
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.settings.InviteFriendsActivity
import com.app.tagglifedatingapp.ui.settings.SettingsActivity
import com.app.tagglifedatingapp.ui.settings.locationsecurity.view.LocationSecurityActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

/**
 * Page showing the current user's profile.
 */
class Profile : BaseFragment(), View.OnClickListener, ProfileView {

    private val TAG = Profile::class.java.simpleName

    /**
     * Built when the fragment is constructed, with this fragment as the view that receives the
     * loader, success, failure and picture callbacks.
     */
    private val presenter = ProfilePresenter(preference, this)
    /**
     * The one listener set by setOnUpdateUserProfile; it is called only after Settings returns an
     * update result.
     */
    private var onProfileUpdated: OnProfileUpdated? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btnInviteFriends).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnTagManagement).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnLocationSecurity).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivSettings).setOnClickListener(this)

        requireView().findViewById<ImageView>(R.id.ivSettings).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvToolbarText).setText(R.string.profile)
        // Gender and birth date are disabled here, and the name field is disabled later in
        // setUserVisibleHint.
        requireView().findViewById<TextInputEditText>(R.id.tietGender).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.tietBirthDate).isEnabled = false

        // setData looks up views with requireView, so it can only run once the layout is inflated.
        setData()

        requireView().findViewById<TextInputEditText>(R.id.tietName).clearFocus()
    }

    /**
     * Settings is started for a result with UPDATE_PROFILE_CONSTANT so that onActivityResult can
     * spot a change. Tag management and location security are open only to users whose login type
     * is not guest, while invite friends is open to all.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivSettings -> startActivityForResult(Intent(context, SettingsActivity::class.java), AppConstants.UPDATE_PROFILE_CONSTANT)
            R.id.btnTagManagement -> if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) startActivity(Intent(context, TagManagementActivity::class.java)) else showGuestLoginMessage()
            R.id.btnInviteFriends -> startActivity(Intent(context, InviteFriendsActivity::class.java))
            R.id.btnLocationSecurity -> if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) startActivity(Intent(context, LocationSecurityActivity::class.java)) else showGuestLoginMessage()
        }
    }

    /**
     * This can be called before the view exists. The profile request is sent first, then
     * requireView throws IllegalStateException, which the catch logs, so the name field stays
     * enabled. super still runs either way.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        try {
            if (isVisibleToUser && preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
                presenter.getProfile()
            }
            requireView().findViewById<TextInputEditText>(R.id.tietName).isEnabled = false
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The fields refresh only when data is non-null and both the request code and the result
        // code equal UPDATE_PROFILE_CONSTANT. The extras in data are never read, and the values
        // come from preference.
        if (data != null && requestCode == AppConstants.UPDATE_PROFILE_CONSTANT && resultCode == AppConstants.UPDATE_PROFILE_CONSTANT) {
            try {
                setData()
                onProfileUpdated?.onUpdate()
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

    /**
     * Throws if the fragment is not attached to a context.
     */
    override val myContext: Context get() = context!!

    /**
     * apiResponse is not used. The fields are rebuilt from whatever preference holds when this
     * runs.
     */
    override fun onSuccess(apiResponse: Users, tag: String) {
        setData()
    }

    override fun onFailed(message: String, tag: String) {
        Snackbar.make(requireView().findViewById<CoordinatorLayout>(R.id.profileView), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The message is shown for any status, but the picture reloads from preference.profilePic only
     * when status is 1.
     */
    override fun onProfilePicUpdateResponse(message: String, status: Int) {
        Snackbar.make(requireView().findViewById<CoordinatorLayout>(R.id.profileView), message, Snackbar.LENGTH_LONG).show()
        if (status == 1) {
            ImageProcessor.loadProfilePic(requireView().findViewById<CircleImageView>(R.id.civProfilePic), preference.profilePic)
        }
    }

    override fun onShowLoader(tag: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun onHideLoader(tag: String) {
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    private fun setData() {
        // First and last name are joined with one space, so a blank first name leaves a leading
        // space.
        requireView().findViewById<TextInputEditText>(R.id.tietName).setText("${preference.getFirstName()} ${preference.getLastName()}")
        requireView().findViewById<TextInputEditText>(R.id.tietEmail).setText(preference.getEmailId())
        // The input and output patterns are the same, so this only passes the stored date through
        // changeDateFormat.
        requireView().findViewById<TextInputEditText>(R.id.tietBirthDate).setText(CommonUtility.changeDateFormat("MM/dd/yyyy", "MM/dd/yyyy", preference.dateOfBirth))
        requireView().findViewById<TextInputEditText>(R.id.tietGender).setText(preference.gender)
        requireView().findViewById<TextInputEditText>(R.id.tietLocation).setText(preference.getAddress())
        // isRomantic equal to 1 shows "Romantic", and any other value shows friendCategoryText.
        requireView().findViewById<TextView>(R.id.tietRomantic).text = if (preference.isRomantic == 1) "Romantic" else preference.friendCategoryText
        ImageProcessor.loadProfilePic(requireView().findViewById<CircleImageView>(R.id.civProfilePic), preference.profilePic)
        // The badge shows only when the value is above 3, so 4 shows it and 3 hides it.
        requireView().findViewById<ImageView>(R.id.ivBadge).visibility = if (preference.getBadge().toFloat() > 3) View.VISIBLE else View.GONE

        // Focus is cleared after filling the fields so none of them stays focused once the text is
        // set.
        requireView().findViewById<TextInputEditText>(R.id.tietName).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.tietEmail).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.tietLocation).clearFocus()
        requireView().findViewById<TextView>(R.id.tietRomantic).clearFocus()
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setOnUpdateUserProfile(onProfileUpdated: OnProfileUpdated) {
        this.onProfileUpdated = onProfileUpdated
    }

    interface OnProfileUpdated {
        fun onUpdate()
    }
}
