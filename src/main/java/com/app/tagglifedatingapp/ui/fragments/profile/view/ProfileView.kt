package com.app.tagglifedatingapp.ui.fragments.profile.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

/**
 * Actions for the profile page.
 */
interface ProfileView : GeneralView, ApiCallback<Users> {

    /**
     * Callback for profile pic update response.
     */
    fun onProfilePicUpdateResponse(message: String, status: Int) {}
}
