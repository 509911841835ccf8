/*
 * Screen where the user picks a friend category. It reads a preselected id from the launching
 * intent, attaches the presenter's adapter to the list and starts the load. The presenter calls
 * back through the view methods below to toggle the loader, show the save button on success or a
 * snackbar on failure. Save returns the choice to the caller with result code 141.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.FriendCategory
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.presenter.FriendsCategoryPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_friends_type.*

class FriendsCategoryActivity : BaseActivity(), FriendsCategoryView {
    private val presenter: FriendsCategoryPresenter = FriendsCategoryPresenter(this)
    // Keeps "0" when the intent has no "id" extra.
    private var fCategoryId: String = "0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends_type)
        intent.extras?.let { extra ->
            if (extra.containsKey("id")) {
                fCategoryId = extra.getString("id", "0")
            }
        }
        tvToolbarText.text = getString(R.string.friend_type)
        ivBack.setOnClickListener { onBackPressed() }
        rvList.adapter = presenter.adapter
        rvList.visibility = View.VISIBLE
        tv_save.setOnClickListener {
            val selectedCategory = presenter.selectedCategory
            // Needs both an id and a name; with fewer entries, save does nothing and the screen
            // stays open.
            if (selectedCategory.size >=2) {
                Intent().apply {
                    putExtra("id", selectedCategory[0])
                    putExtra("friend_category_name", selectedCategory[1])
                    setResult(AppConstants.SELECT_FRIENDS_CATEGORY, this)
                    finish()
                }
            }
        }
        // Called last, so the adapter and listeners are in place before any callback arrives.
        presenter.getFriendsCategories(fCategoryId)
    }

    override val myContext: Context
        get() = this

    override fun onSuccess(apiResponse: List<FriendCategory>, tag: String) {
        // Save is made visible only after a successful load.
        tv_save.visibility = View.VISIBLE
    }

    override fun onFailed(message: String, tag: String) {
        Snackbar.make(friendsCategory, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onShowLoader(tag: String) {
        progressBar.visibility = View.VISIBLE
    }

    override fun onHideLoader(tag: String) {
        progressBar.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
