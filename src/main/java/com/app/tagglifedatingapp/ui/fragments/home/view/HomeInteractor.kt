/*
 * Home view contract: it receives API results as a list of Users and reports per-position progress
 * and status changes.
 */
package com.app.tagglifedatingapp.ui.fragments.home.view

import com.app.tagglifedatingapp.callbacks.GeneralView
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.networkadapter.api.ApiCallback

interface HomeInteractor : ApiCallback<List<Users>>, GeneralView {

    fun showProgressAtPosition(position: Int, user: Users)

    fun showUserDetails(user: Users)

    /**
     * message defaults to empty, so callers may omit it.
     */
    fun updateUserStatus(
        position: Int,
        user: Users,
        status: Int,
        message: String = ""
    )

}
