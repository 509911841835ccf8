/*
 * Loads the friend categories from the API into a list that is shared with the adapter, so the
 * RecyclerView redraws from that same list. A request starts only when the device is online. It
 * shows the loader, queues the call and, on reply, fills the list and marks the category whose id
 * matches the one passed in as selected. It then reports success or failure to the view. The
 * caller reads the user's current choice back through selectedCategory, which comes from the
 * adapter.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.presenter

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.adapters.FriendsCategoryAdaptor
import com.app.tagglifedatingapp.models.FriendCategory
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryView
import com.app.tagglifedatingapp.ui.settings.editprofile.repository.FriendsCategoryRepository
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendsCategoryPresenter(private val view: FriendsCategoryView) {
    private val TAG = FriendsCategoryPresenter::class.java.simpleName
    private val apiInterface: ApiInterface = TaggLifeApplication.instance.apiClient
    /**
     * This is the same list the adapter holds, so adding to it and then calling
     * notifyDataSetChanged is how new data reaches the screen.
     */
    private val friendsCategories: MutableList<FriendCategory> = mutableListOf()
    val adapter = FriendsCategoryAdaptor(friendsCategories)

    fun getFriendsCategories(fCategoryId: String) {
        if (NetworkProvider.isConnected(view.myContext)) {
            view.onShowLoader()
            apiInterface.getFriendCategories().enqueue(object : Callback<FriendsCategoryRepository?> {
                override fun onResponse(call: Call<FriendsCategoryRepository?>, apiResponse: Response<FriendsCategoryRepository?>) {
                    try {
                        if (apiResponse.isSuccessful && apiResponse.body() != null) {
                            val repository = apiResponse.body()
                            // Only status 1 counts as success; any other status passes the
                            // server's message to the view.
                            when (repository!!.status) {
                                1 -> {
                                    repository.let {
                                        friendsCategories.addAll(repository.getFriendsCategories())
                                        val matchingCategories =
                                            friendsCategories.filter { it.id.toString() == fCategoryId }
                                        if (matchingCategories.isNotEmpty()) {
                                            friendsCategories[friendsCategories.indexOf(matchingCategories[0])].isSelected =
                                                true
                                        }
                                        adapter.notifyDataSetChanged()
                                        view.onSuccess(friendsCategories)
                                    }
                                }
                                else -> {
                                    view.onFailed(repository.message)
                                }
                            }
                        } else {
                            // Uses the HTTP reason text, falling back to the generic error string
                            // when there is none or it is empty.
                            view.onFailed(apiResponse.message()?.ifEmpty { null } ?: view.myContext.getString(R.string.something_wrong) ?: "")
                        }
                    } catch (e: Exception) {
                        Logs.printMessages(TAG, e.message)
                    }
                    // Placed after the try block so the loader also hides when handling the
                    // response threw.
                    view.onHideLoader()
                }
                override fun onFailure(call: Call<FriendsCategoryRepository?>, throwable: Throwable) {
                    view.onHideLoader()
                    call.cancel()
                    view.onFailed(view.myContext.getString(R.string.no_server_connection))
                    Logs.printMessages(TAG, throwable.message)
                }
            })
        } else {
            view.noConnection()
        }
    }

    /**
     * The adapter sets the order; the activity reads index 0 as the id and index 1 as the name.
     */
    val selectedCategory: Array<String>
        get() = adapter.getSelectedCategory()

}
