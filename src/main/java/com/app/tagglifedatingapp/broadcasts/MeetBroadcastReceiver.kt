/*
 * Handles a meet-request broadcast by asking the user, in a non-cancelable dialog, whether to
 * share their location with the requesting user. onReceive creates the progress dialog and passes
 * the intent extras to the sharing popup. "Yes" posts the current coordinates to the accept
 * endpoint, and "No" posts a canceled meet status. An accept reply with status 1 fires a
 * meet-accept notification intent and opens a ratings dialog whose buttons post a review of 1 or
 * 0. The progressDialog field is shared between onReceive and the accept callbacks, and every
 * network call is an asynchronous Retrofit enqueue.
 */
package com.app.tagglifedatingapp.broadcasts

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.TaggLifeApplication
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.custom.ProgressDialog
import com.app.tagglifedatingapp.location.LocationProvider
import com.app.tagglifedatingapp.networkadapter.api.ApiInterface
import com.app.tagglifedatingapp.preferences.PreferenceInterceptor
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MeetBroadcastReceiver : BroadcastReceiver() {

    /**
     * Log tag used by the callbacks and the layout listener.
     */
    private val TAG: String = MeetBroadcastReceiver::class.java.simpleName

    /**
     * These three dependencies are read from the application singleton once, when the receiver
     * instance is constructed.
     */
    private val preference: PreferenceInterceptor = TaggLifeApplication.getInstance().preference
    private val apiInterface: ApiInterface = TaggLifeApplication.getInstance().apiClient
    private val locationProvider: LocationProvider = TaggLifeApplication.getInstance().locationProvider

    /**
     * Assigned only in onReceive for the meet-request action; shareLocationToAcceptMeet shows it
     * and both accept callbacks dismiss it, so it must be set before the Yes button can run.
     */
    private lateinit var progressDialog: ProgressDialog

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent makes the broadcast a no-op.
        if (context != null && intent != null) {
            // When offline the broadcast is dropped with no dialog and no message, so the request
            // is never shown.
            if (NetworkProvider.isConnected(context)) {
                // Only this exact action string is handled; any other action is ignored.
                if (intent.action == "com.app.tagglifedatingapp.BroadcastType.MEET_REQUEST") {

                    progressDialog = ProgressDialog(context)
                    progressDialog.setMessage(R.string.match_location)

                    val meetUserId = intent.getStringExtra("user_id")
                    val meetUserName = intent.getStringExtra("user_name")
                    // A missing profile_pic extra falls back to an empty string, which is later
                    // handed to the image loader in the ratings dialog.
                    val profilePic = if (intent.hasExtra("profile_pic")) intent.getStringExtra("profile_pic") else ""

                    // A missing user_id extra becomes an empty string here rather than stopping
                    // the flow.
                    showLocationSharingPopup(context, meetUserId ?: "", meetUserName, profilePic)

                }
            }
        }
    }

    /**
     * Builds the yes/no location-sharing prompt; the user must press a button because the dialog
     * cannot be canceled.
     */
    private fun showLocationSharingPopup(context: Context, meetUserId: String, userName: String, profilePic: String) {

        // Initialize and assign variable
        val locationDialog = Dialog(context, R.style.DialogTheme)

        // The title feature has to be requested before setContentView, or Android throws when the
        // feature is requested.
        locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // set dialog not cancelable
        locationDialog.setCancelable(false)

        // set layout window
        locationDialog.setContentView(R.layout.ask_location_sharing_dialog)

        // set rounded background
        locationDialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)

        // Width is 85% of the screen, e.g. 1080 px becomes 918 px, and height wraps the content;
        // setting the layout after setContentView keeps the theme from overriding it.
        locationDialog.window?.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // show dialog
        locationDialog.show()

        // set message
        val tvMessage = locationDialog.findViewById<TextView>(R.id.tvMessage)
        // The requesting user's name fills the placeholder in the location_share_message format
        // string.
        tvMessage.text = context.getString(R.string.location_share_message, userName)

        // Initialize and assign ID variable
        val yesButton = locationDialog.findViewById<Button>(R.id.btnYes)
        val noButton = locationDialog.findViewById<Button>(R.id.btnNo)

        // Dismisses first so the prompt is gone before the progress dialog of the accept call
        // appears.
        yesButton.setOnClickListener {

            locationDialog.dismiss()

            shareLocationToAcceptMeet(context, meetUserId, userName, profilePic)

        }

        // Declining only notifies the server and shows no feedback to the user.
        noButton.setOnClickListener {

            locationDialog.dismiss()

            cancelMeetUser(context, meetUserId)

        }

    }

    /**
     * Sends the acceptance along with this device's location so the server can match the two
     * users.
     */
    private fun shareLocationToAcceptMeet(context: Context, meetUserId: String, meetUserName: String, profilePic: String) {
        // check network is connected or not
        if (NetworkProvider.isConnected(context)) {

            /* Initialize json object & adding input */
            val inputObject = JsonObject()
            // user_id is the signed-in user from preferences, and meet_user_id is the requester
            // taken from the broadcast.
            inputObject.addProperty("user_id", preference.userId)
            inputObject.addProperty("meet_user_id", meetUserId)
            // Coordinates are whatever the location provider holds at the moment Yes is tapped; no
            // fresh fix is requested here.
            inputObject.addProperty("latitude", locationProvider.latitude)
            inputObject.addProperty("longitude", locationProvider.longitude)
            inputObject.addProperty("device_token", preference.deviceToken)
            inputObject.addProperty("device_type", "android")

            // Shown before enqueueing, and both onFailure and onResponse dismiss it, so it cannot
            // stay on screen after a reply.
            progressDialog.show()

            Logs.printMessages(TAG, inputObject.toString())
            apiInterface.acceptMeetRequest(inputObject)
                    .enqueue(object : Callback<BaseRepository> {
                        // A transport failure shows the same failure popup as a rejected request.
                        override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {

                            progressDialog.dismiss()

                            // show status popup
                            CommonUtility.showMeetStatusPopup(context, R.drawable.ic_failed, R.string.sorry, R.string.accept_location_failed)

                            call.cancel()

                        }

                        override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {

                            progressDialog.dismiss()

                            if (apiResponse.isSuccessful) {

                                val bodyResponse = apiResponse.body()

                                // Status 1 triggers, in order, a meet-accept notification intent
                                // keyed by meetUserId as an Int, the ratings dialog and then the
                                // success popup; any other status, or a non-2xx response, shows
                                // the failure popup.
                                if (bodyResponse!!.status == 1) {

                                    // create intent for meet response success
                                    CommonUtility.createNotificationIntent(context, "com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT", meetUserId.toInt())

                                    // show ratings popup
                                    showRatingsPopup(context, meetUserId, meetUserName, profilePic)

                                    // show status popup
                                    CommonUtility.showMeetStatusPopup(context, R.drawable.ic_correct, R.string.congratulations, R.string.accept_location_success)

                                } else {
                                    // show status popup
                                    CommonUtility.showMeetStatusPopup(context, R.drawable.ic_failed, R.string.sorry, R.string.accept_location_failed)
                                }

                            } else {
                                // show status popup
                                CommonUtility.showMeetStatusPopup(context, R.drawable.ic_failed, R.string.sorry, R.string.accept_location_failed)
                            }
                        }
                    })
        }
    }

    /**
     * Reports that the user declined by posting the MEET_CANCELED status for this pair of users.
     */
    private fun cancelMeetUser(context: Context, meetUserId: String) {
        // check network is connected or not
        if (NetworkProvider.isConnected(context)) {
            val inputObject = JsonObject()
            inputObject.addProperty("user_id", preference.userId)
            inputObject.addProperty("meet_user_id", meetUserId)
            inputObject.addProperty("meet_status", AppConstants.MeetStatus.MEET_CANCELED)

            // Neither callback changes the UI; onResponse only reads the status inside a try, so
            // an exception such as one from a null body is logged and not thrown.
            apiInterface.cancelMeetRequest(inputObject).enqueue(object : Callback<BaseRepository> {
                override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {
                    call.cancel()
                }

                override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {
                    try {
                        if (apiResponse.isSuccessful) {
                            val bodyResponse = apiResponse.body()
                            bodyResponse!!.status
                        }
                    } catch (e: Exception) {
                        Logs.printMessages(MeetBroadcastReceiver::class.java.simpleName, e.message)
                    }
                }
            })
        }
    }

    /**
     * Asks the user to rate the person they just met, showing that person's picture and name.
     */
    private fun showRatingsPopup(context: Context, meetUserId: String, meetUserName: String, profilePic: String) {

        // Padding is read in pixels from the dimension resource and applied to every side of
        // llMain except the top.
        val padding = context.resources.getDimensionPixelOffset(R.dimen.marginPadding15)

        // Initialize and assign variable
        val ratingsDialog = Dialog(context, R.style.DialogTheme)

        ratingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // set layout window
        ratingsDialog.setContentView(R.layout.dialog_ratings)

        // set dialog transparent
        ratingsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Same 85% width as the location prompt; a dimAmount of 0.85 darkens the activity behind
        // the transparent dialog.
        ratingsDialog.window?.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        ratingsDialog.window?.attributes?.dimAmount = 0.85f

        val civUserPic: CircleImageView = ratingsDialog.findViewById(R.id.civUserPic)

        // The picture's height is known only after layout, so the margin is computed in a one-time
        // global layout callback.
        civUserPic.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                try {

                    // Half the picture's measured height, e.g. a 200 px picture gives a 100 px
                    // offset.
                    val marginTop = civUserPic.measuredHeight / 2

                    // set description message layout params as margin-top
                    val layoutParams = FrameLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
                    // The offset becomes llMain's top margin, pushing the panel down by half the
                    // picture's height.
                    layoutParams.setMargins(0, marginTop, 0, 0)

                    val llMain = ratingsDialog.findViewById<LinearLayout>(R.id.llMain)
                    // Replaces llMain's existing layout params with a full-width, wrap-height
                    // FrameLayout.LayoutParams that carries the new margin.
                    llMain.layoutParams = layoutParams

                    // set padding
                    ratingsDialog.findViewById<LinearLayout>(R.id.llMain).setPadding(padding, marginTop, padding, padding)

                } catch (e: Exception) {
                    Logs.printMessages(TAG, e.message)
                }

                // The listener is removed outside the try so it runs once even if the margin code
                // throws; otherwise it would repeat on every layout pass.
                civUserPic.viewTreeObserver.removeOnGlobalLayoutListener(this)

            }

        })

        // show dialog
        ratingsDialog.show()

        // load profile pic
        ImageProcessor.loadProfilePic(ratingsDialog.findViewById(R.id.civUserPic), profilePic)

        // set user name
        val tvUserName = ratingsDialog.findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = meetUserName

        // Initialize and assign ID variable
        val yesButton = ratingsDialog.findViewById<Button>(R.id.btnYes)
        val noButton = ratingsDialog.findViewById<Button>(R.id.btnNo)

        // Yes posts a review of 1 and No posts 0, each after dismissing the dialog; meetUserId is
        // converted to an Int for the request.
        yesButton.setOnClickListener {

            ratingsDialog.dismiss()

            giveReviewToUser(context, meetUserId.toInt(), 1)

        }

        noButton.setOnClickListener {

            ratingsDialog.dismiss()

            giveReviewToUser(context, meetUserId.toInt(), 0)

        }

    }

    /**
     * user_id is the user being rated, while rated_by_user_id is the signed-in user from
     * preferences.
     */
    private fun giveReviewToUser(context: Context, userId: Int, reviewStatus: Int) {

        if (NetworkProvider.isConnected(context)) {

            val inputObject = JsonObject()
            inputObject.addProperty("user_id", userId)
            inputObject.addProperty("rated_by_user_id", preference.userId)
            inputObject.addProperty("review_status", reviewStatus)

            // The reply is not used to change any UI; a failure only cancels the call and logs the
            // message.
            apiInterface.giveReviewToUser(inputObject).enqueue(object : Callback<BaseRepository> {

                override fun onFailure(call: Call<BaseRepository>, throwable: Throwable) {

                    call.cancel()

                    Logs.printMessages(TAG, throwable.message)

                }

                override fun onResponse(call: Call<BaseRepository>, apiResponse: Response<BaseRepository>) {

                    try {

                        apiResponse.isSuccessful

                    } catch (e: Exception) {

                        Logs.printMessages(TAG, e.message)

                    }

                }

            })

        }

    }

}
