/*
 * Sends five profile-screen requests to the server and reports each result to a ProfileView: fetch
 * a profile, tag a user, answer a tag request, rate a user, and edit one's own profile. Every
 * method takes the same path. It returns if a request is already running, checks connectivity and
 * builds a JsonObject body. It then shows the loader and enqueues the Retrofit call. The callback
 * clears the busy flag, maps status 1 to onSuccess and anything else to onFailed, then hides the
 * loader. Fetching or editing one's own profile also copies the returned fields into
 * PreferenceInterceptor.
 */
package com.app.tagglifedatingapp.ui.fragments.profile.presenter

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.fragments.profile.view.ProfileView
import com.app.tagglifedatingapp.ui.login.model.LoginRepository
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The busy flag is the only request state it keeps. The logged-in user's id is read from
 * preferences.userId each time a request body is built.
 */
class ProfilePresenter (private val preferences: PreferenceInterceptor, private val view: ProfileView) {
    private val TAG = ProfilePresenter::class.java.simpleName
    /**
     * The API client comes from the application singleton, so that instance must exist before this
     * presenter is constructed.
     */
    private val apiInterface = TaggLifeApplication.instance.apiClient
    /**
     * One flag guards all five methods. While any request is in flight, every other call returns
     * at once and the view gets no callback. Both Retrofit callbacks set it back to false.
     */
    private var isLoading = false

    /**
     * Copies part of a fetched profile into preferences: email, picture, rating as badge, address,
     * friend category and birth date. Only getProfile calls it, and only when the profile belongs
     * to the logged-in user.
     */
    private fun saveUserData(userDetails: Users) {
        //data -> login prefs
        preferences.setEmailId(userDetails.getEmailId())
        preferences.profilePic = userDetails.profilePic
        preferences.setBadge(userDetails.getRating())

        // data -> signup prefs
        preferences.setAddress(userDetails.getAddress())
        preferences.friendCategoryText = userDetails.friendCategoryText
        preferences.friendCategoryId = userDetails.friendCategoryId
        // The server's birth date passes through changeDateFormat with the patterns yyyy-MM-dd and
        // MM/dd/yyyy before it is stored; updateProfile stores it the same way.
        preferences.dateOfBirth = CommonUtility.changeDateFormat("yyyy-MM-dd", "MM/dd/yyyy", userDetails.dateOfBirth)
    }

    /**
     * Get User profile
     */
    fun getProfile(userId : Int = preferences.userId.toInt()) {
        // The default userId is evaluated as preferences.userId.toInt() when the call is made, so
        // a non-numeric stored id throws before this guard runs. A call made while busy is
        // dropped, not queued.
        if (isLoading) {
            return
        }
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("user_id", userId)
            // user_id is the profile being fetched and self_user_id is the viewer, so the server
            // also learns who is asking when another user's profile is fetched.
            jsonObj.addProperty("self_user_id", preferences.userId)

            view.onShowLoader()
            // Set only on this connected path, just before enqueue; the offline branch leaves it
            // untouched.
            isLoading = true
            apiInterface.getUserProfile(jsonObj).enqueue(object : Callback<LoginRepository> {
                override fun onFailure(call: Call<LoginRepository>, throwable: Throwable) {
                    isLoading = false
                    view.onHideLoader()
                    // The call has already failed here; the flag and loader were reset on the
                    // lines above.
                    call.cancel()
                    // Uses the exception message if there is one, otherwise the
                    // no-server-connection string, otherwise an empty string.
                    view.onFailed(
                        throwable.message ?: view.myContext
                            .getString(R.string.no_server_connection) ?: ""
                    )
                    Logs.printMessages(TAG, throwable.message)
                }

                override fun onResponse(
                    call: Call<LoginRepository>,
                    apiResponse: Response<LoginRepository>
                ) {
                    try {
                        // Cleared first inside the try, so an exception later in this block cannot
                        // leave the presenter refusing every request.
                        isLoading = false
                        if (apiResponse.isSuccessful) {
                            val repository = apiResponse.body()
                            if (repository != null && repository.status == 1) {
                                // The status check above is the only guard on this object before
                                // it is cached and passed on.
                                val userDetails = repository.userDetails
                                // Only the logged-in user's own profile is cached
                                if (userDetails.userId.toString() == preferences.userId) {
                                    saveUserData(userDetails)
                                }
                                // The second argument names the request, so the view's single
                                // onSuccess can tell a profile fetch from a tag or review result.
                                view.onSuccess(userDetails, "getuserprofile")
                            } else {
                                // Covers both a null body and a status other than 1; with no body
                                // the view gets an empty message.
                                view.onFailed(
                                    repository?.message ?: ""
                                )
                            }
                        } else {
                            val error = apiResponse.message()
                            view.onFailed(
                                error ?: view.myContext
                                    .getString(R.string.something_wrong) ?: ""
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception while handling the response is only logged, and the view
                        // gets no onFailed.
                        Logs.printMessages(TAG, e.message)
                    }
                    // Sits outside the try, so it runs whether the block completed or threw and
                    // the loader is always hidden once a response arrives.
                    view.onHideLoader()
                }
            })
        } else {
            // Offline: nothing is sent and the loader is never shown.
            view.noConnection()
        }
    }


    /**
     * Tag a user
     * @param userId: user to tag
     */
    fun tagUser(userId : String) {
        // Sends a tag from the logged-in user (user_id) to userId (other_user_id).
        if (isLoading) {
            return
        }
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("user_id", preferences.userId)
            jsonObj.addProperty("other_user_id", userId)

            view.onShowLoader()
            isLoading = true
            apiInterface.tagUser(jsonObj).enqueue(object : Callback<BaseRepository> {
                override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                    isLoading = false
                    view.onHideLoader()
                    call.cancel()
                    view.onFailed(
                        throwable.message ?: view.myContext
                            .getString(R.string.no_server_connection) ?: ""
                    )
                    Logs.printMessages(TAG, throwable.message)
                }

                override fun onResponse(
                    call: Call<BaseRepository>,
                    apiResponse: Response<BaseRepository>
                ) {
                    try {
                        isLoading = false
                        if (apiResponse.isSuccessful) {
                            // A missing body makes this throw. The catch below logs it, and the
                            // view sees only the loader hidden.
                            val respData = apiResponse.body()!!
                            if (respData.status == 1) {
                                // The response carries no user, so the view receives a new empty
                                // Users with the "taguser" key.
                                view.onSuccess(Users(), "taguser")
                            } else {
                                view.onFailed(
                                    respData.message
                                )
                            }
                        } else {
                            val error = apiResponse.message()
                            view.onFailed(
                                error ?: view.myContext
                                    .getString(R.string.something_wrong) ?: ""
                            )
                        }
                    } catch (e: Exception) {
                        Logs.printMessages(TAG, e.message)
                    }
                    view.onHideLoader()
                }
            })
        } else {
            view.noConnection()
        }
    }


    /**
     * Update Tag Request
     * @param requestStatus: Status to update ("1" accepts)
     * @param user: data of the user [Users]
     */
    fun updateTagRequest(requestStatus: String, user: Users) {
        // user.userId goes out as other_user_id and requestStatus is sent unchanged. The same user
        // object is updated and handed back to the view on success.
        if (isLoading) {
            return
        }
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("user_id", preferences.userId)
            jsonObj.addProperty("other_user_id", user.userId)
            jsonObj.addProperty("request_status", requestStatus)

            view.onShowLoader()
            isLoading = true
            apiInterface.updateTagRequest(jsonObj).enqueue(object : Callback<BaseRepository> {
                override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                    isLoading = false
                    view.onHideLoader()
                    // Only this network-failure path passes the "tagaccept" key to onFailed; the
                    // server-error paths below call onFailed without it.
                    view.onFailed(
                        throwable.message ?: view.myContext
                            .getString(R.string.no_server_connection),
                        "tagaccept"
                    )
                    call.cancel()
                    Logs.printMessages(TAG, throwable.message)
                }

                override fun onResponse(
                    call: Call<BaseRepository>,
                    apiResponse: Response<BaseRepository>
                ) {
                    // There is no try in this callback, so the flag is reset before anything below
                    // can throw.
                    isLoading = false
                    if (apiResponse.isSuccessful) {
                        val respData = apiResponse.body()!!
                        if (respData.status == 1) {
                            // Only "1" is kept as it is; any other status stores "0", so "2" and
                            // "0" both mark the user as not tagged.
                            user.setTagged(if (requestStatus == "1") requestStatus else "0")
                            // The view is told of success before the broadcast below. That line
                            // parses requestStatus with toInt, so a non-numeric status throws
                            // after onSuccess has already run.
                            view.onSuccess(user, "tagaccept")

                            // If user accepted the tag request then broadcast is dispatched
                            if (requestStatus.toInt() == 1) CommonUtility.tagRequestAcceptedBroadcast(view.myContext, user.userId)
                        } else
                            view.onFailed(
                                respData.message
                            )
                    } else {
                        val error = apiResponse.message()
                        view.onFailed(
                            error ?: view.myContext
                                .getString(R.string.something_wrong)
                        )
                    }
                    view.onHideLoader()
                }
            })
        } else {
            view.noConnection()
        }
    }


    /**
     * Give review to a user
     * @param userId : User to give review to
     * @param reviewStatus: Status of the review
     */
    fun giveReviewToUser(userId: Int, reviewStatus : Int) {
        // userId is the user being rated, and the logged-in user goes in rated_by_user_id.
        // reviewStatus is passed through unchanged.
        if (isLoading) {
            return
        }
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("user_id", userId)
            jsonObj.addProperty("rated_by_user_id", preferences.userId)
            jsonObj.addProperty("review_status", reviewStatus)

            // The loader is keyed "givereviewuser", and every hide call in this method uses the
            // same key so the view can pair them.
            view.onShowLoader("givereviewuser")
            isLoading = true
            apiInterface.giveReviewToUser(jsonObj).enqueue(object : Callback<BaseRepository> {
                override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                    isLoading = false
                    view.onHideLoader("givereviewuser")
                    call.cancel()
                    view.onFailed(
                        throwable.message ?: view.myContext
                            .getString(R.string.no_server_connection) ?: ""
                    )
                    Logs.printMessages(TAG, throwable.message)
                }

                override fun onResponse(
                    call: Call<BaseRepository>,
                    apiResponse: Response<BaseRepository>
                ) {
                    isLoading = false
                    if (apiResponse.isSuccessful) {
                        val respData = apiResponse.body()!!
                        if (respData.status == 1) {
                            // As in tagUser, no user comes back, so a new empty Users is sent with
                            // the "givereviewuser" key.
                            view.onSuccess(Users(), "givereviewuser")
                        } else
                            view.onFailed(
                                respData.message
                            )
                    } else {
                        val error = apiResponse.message()
                        view.onFailed(
                            error ?: view.myContext
                                .getString(R.string.something_wrong) ?: ""
                        )
                    }
                    view.onHideLoader("givereviewuser")
                }
            })
        } else {
            view.noConnection()
        }
    }


    /**
     * Update Profile API
     * @param userName  Username
     * @param gender Gender
     * @param dateOfBirth DOB
     * @param profilePic Image
     */
    fun updateProfile(
        userName: String,
        gender: String,
        dateOfBirth: String,
        profilePic: String,
        isRomentic: Int,
        fCategoryId: Int,
        isInRelation: Int,
        isInFamily: Int
    ) {
        // All eight arguments are sent as given, and last_name is always an empty string.
        // isRomentic, fCategoryId, isInRelation and isInFamily go out as integers.
        if (isLoading) {
            return
        }
        if (NetworkProvider.isConnected(view.myContext)) {
            val jsonObj = JsonObject()
            jsonObj.addProperty("user_id", preferences.userId)
            jsonObj.addProperty("first_name", userName)
            jsonObj.addProperty("gender", gender)
            jsonObj.addProperty("dob", dateOfBirth)
            jsonObj.addProperty("last_name", "")
            jsonObj.addProperty("profile_image", profilePic)

            jsonObj.addProperty("is_romantic", isRomentic)
            jsonObj.addProperty("friend_category_id", fCategoryId)
            jsonObj.addProperty("is_in_relationship", isInRelation)
            jsonObj.addProperty("is_in_family", isInFamily)

            view.onShowLoader()
            isLoading = true
            apiInterface.updateProfile(jsonObj).enqueue(object : Callback<LoginRepository?> {
                override fun onFailure(call: Call<LoginRepository?>, throwable: Throwable) {
                    isLoading = false
                    view.onHideLoader()
                    call.cancel()
                    // Unlike the other methods, this failure path ignores the exception message
                    // and always shows the no-server-connection string.
                    view.onFailed(
                        view.myContext.getString(R.string.no_server_connection)
                    )
                    Logs.printMessages(TAG, throwable.message)
                }

                override fun onResponse(
                    call: Call<LoginRepository?>,
                    apiResponse: Response<LoginRepository?>
                ) {
                    isLoading = false
                    if (apiResponse.isSuccessful) {
                        val repository = apiResponse.body()
                        if (repository != null && repository.status == 1) {
                            // Caches the edited fields: picture, first and last name, gender,
                            // birth date, romantic flag, friend category and relationship flag.
                            // Email, address and badge stay as getProfile last stored them.
                            val userDetails = repository.userDetails
                            preferences.profilePic = userDetails.profilePic
                            preferences.setFirstName(userDetails.getFirstName())
                            preferences.setLastName(userDetails.getLastName())
                            preferences.gender = userDetails.gender
                            preferences.dateOfBirth =
                                CommonUtility.changeDateFormat(
                                    "yyyy-MM-dd",
                                    "MM/dd/yyyy", userDetails.dateOfBirth
                                )

                            preferences.isRomantic = userDetails.isRomantic
                            preferences.friendCategoryId = userDetails.friendCategoryId
                            preferences.friendCategoryText = userDetails.friendCategoryText
                            preferences.setInRelation(userDetails.getInRelation())

                            // Called without a request key, unlike the other success callbacks.
                            view.onSuccess(userDetails)
                        } else {
                            // A status other than 1 shows the server's own message; a missing
                            // body shows the HTTP status message.
                            view.onFailed(
                                repository?.message ?: apiResponse.message() ?: view.myContext
                                    .getString(R.string.something_wrong)
                            )
                        }
                    } else {
                        // A non-2xx response shows the HTTP status message, or the generic error
                        // string if that message is null.
                        view.onFailed(
                            apiResponse.message() ?: view.myContext
                                .getString(R.string.something_wrong)
                        )
                    }
                    view.onHideLoader()
                }
            })
        } else {
            view.noConnection()
        }
    }


}
