/*
 * Shows another user's profile, which arrives as a parcelable "details" extra, and then keeps it
 * current through ProfilePresenter. onCreate reads the user, registers one receiver for three
 * local broadcasts and wires the views. It draws the data it was handed, then asks the presenter
 * for a fresh copy. The presenter reports back through onShowLoader, onSuccess, onFailed and
 * onHideLoader, keyed by a tag string. The mutable `user` field is shared by every render and
 * click handler, and is replaced when "getuserprofile" or "tagaccept" succeeds. The tag status
 * decides which fields are blurred and which action buttons show, and a finished meet flow comes
 * back through onActivityResult to prompt for a review.
 */
package com.app.tagglifedatingapp.ui.userinfo

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.chatting.view.ChattingActivity
import com.app.tagglifedatingapp.ui.fragments.profile.presenter.ProfilePresenter
import com.app.tagglifedatingapp.ui.fragments.profile.view.ProfileView
import com.app.tagglifedatingapp.ui.meet.view.MeetRequestActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar
import java.util.Locale

class UserInformationActivity : BaseActivity(), View.OnClickListener, ProfileView {

    /**
     * Null until the "details" extra supplies it. Most click and dialog handlers dereference it
     * with !!, so they assume a user was passed in.
     */
    private var user: Users? = null
    /**
     * Read once in onCreate from a dimension resource and used only for the side and bottom
     * padding of the ratings dialog card.
     */
    private var padding = 0
    private val TAG = UserInformationActivity::class.java.simpleName
    private lateinit var presenter: ProfilePresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_information)
        // This row is hidden here and no code in this class shows it again.
        findViewById<LinearLayout>(R.id.llOptions).visibility = View.GONE
        presenter = ProfilePresenter(preference, this)
        padding = resources.getDimensionPixelOffset(R.dimen.marginPadding15)
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("details")) {
                // If the key is present but maps to null, the !! throws and the screen never
                // opens.
                user = bundle.getParcelable<Users>("details")!!
            }
        }

        // All three actions go to the same receiver, so the single unregisterReceiver call in
        // onDestroy removes all three registrations.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(tagBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.TagRequest"))

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(tagBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted"))

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(tagBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT"))

        // Draws the passed-in data at once, so the screen is filled while getProfile runs. When no
        // user was passed, setUserData does nothing and no request is made.
        setupToolbar()
        initView()
        setUserData()
        if (user != null) {
            // The result comes back to onSuccess under the tag "getuserprofile", which replaces
            // `user` and redraws the screen.
            presenter.getProfile(user!!.userId)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.btnTag -> {
                user?.let { presenter.tagUser(it.userId.toString()) }
            }
            R.id.btnAccept, R.id.btnReject -> {
                // Accept and Reject share this path and differ only by their view tag, which is
                // sent as the response value. A button without a tag sends the string "null",
                // because toString is called on a nullable value.
                presenter.updateTagRequest(v?.tag.toString(), user!!)
            }
            R.id.btnMeet -> {
                goforMeetUser()
            }
            R.id.btnSendMessage -> {
                startChatting()
            }
            R.id.btnLeaveReview -> {
                showRatingsPopup()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code must equal the request constant and an intent must be returned. Only
        // then is the review prompt shown and the profile reloaded, so that the meet status and
        // buttons are refreshed.
        if (requestCode == AppConstants.MEET_USER_REQUEST && resultCode == AppConstants.MEET_USER_REQUEST && data != null) {
            showRatingsPopup()
            presenter.getProfile(user!!.userId)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tagBroadcastReceiver)
        super.onDestroy()
    }

    /**
     * Gives the presenter a context to work with.
     */
    override val myContext: Context get() {
        return this
    }

    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(findViewById(R.id.llProfile), R.string.no_internet_connection)
    }

    /**
     * Only review submission uses the blocking progress dialog; every other request toggles the
     * inline progress bar. onHideLoader makes the same split, so each show is paired with the
     * matching hide.
     */
    override fun onShowLoader(tag: String) {
        if (tag == "givereviewuser") {
            progressDialog.setMessage(R.string.add_review_message)
            progressDialog.show()
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    override fun onSuccess(apiResponse: Users, tag: String) {
        when (tag) {
            "getuserprofile" -> {
                // The fresh profile replaces the old one before redrawing. It is also set as the
                // activity result, so the caller gets the updated user when this screen finishes.
                user = apiResponse
                setUserData()
                val intent = Intent()
                intent.putExtra("details", user as Parcelable)
                setResult(AppConstants.REQUEST_TAG_STATUS_UPDATE, intent)
            }
            "tagaccept" -> {
                // Only the buttons are refreshed here; the field text and the blur are left as
                // they were until setUserData runs again.
                user = apiResponse
                showButtons()
                CommonUtility.showMessageInSnackbar(findViewById(R.id.llProfile),
                        if (apiResponse.isTagged() == "1") R.string.tag_request_accepted else R.string.tag_request_rejected)
            }
            "givereviewuser" -> {
                CommonUtility.showMessageInSnackbar(findViewById(R.id.llProfile), R.string.rating_successful)
            }
            "taguser" -> {
                CommonUtility.showSuccessFullDialog(this, getString(R.string.tagged_successful_message))
            }
        }
    }

    /**
     * Every failure, whatever its tag, is shown as a snackbar with the presenter's message.
     */
    override fun onFailed(message: String, tag: String) {
        CommonUtility.showMessageInSnackbar(findViewById(R.id.llProfile), message)
    }

    override fun onHideLoader(tag: String) {
        if (tag == "givereviewuser") {
            progressDialog.dismiss()
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    //region private methods
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolBar))
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvToolbarText).setText(R.string.profile)
    }

    private fun initView() {
        // These two fields are only displayed and cannot be edited.
        findViewById<TextInputEditText>(R.id.tietGender).isEnabled = false
        findViewById<TextInputEditText>(R.id.tietBirthDate).isEnabled = false

        findViewById<Button>(R.id.btnTag).setOnClickListener(this)
        findViewById<Button>(R.id.btnSendMessage).setOnClickListener(this)
        findViewById<Button>(R.id.btnMeet).setOnClickListener(this)
        findViewById<Button>(R.id.btnLeaveReview).setOnClickListener(this)
        findViewById<Button>(R.id.btnAccept).setOnClickListener(this)
        findViewById<Button>(R.id.btnReject).setOnClickListener(this)
    }

    private fun setUserData() {
        if (user != null) {
            // Each field is moved to a software layer because setBlurTexts sets a mask filter on
            // its paint. Hardware-accelerated drawing does not apply mask filters on all Android
            // versions.
            findViewById<TextInputEditText>(R.id.tietEmail).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextInputEditText>(R.id.tietEmail).paint)
            findViewById<TextInputEditText>(R.id.tietEmail).setText(user!!.getEmailId())

            findViewById<TextInputEditText>(R.id.tietName).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextInputEditText>(R.id.tietName).paint)
            findViewById<TextInputEditText>(R.id.tietName).setText(user!!.userName)

            findViewById<TextInputEditText>(R.id.tietBirthDate).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextInputEditText>(R.id.tietBirthDate).paint)
            // The birth-date field shows the computed age in years, not the date itself.
            findViewById<TextInputEditText>(R.id.tietBirthDate).setText(getAgeFromDate(user!!.dateOfBirth))

            findViewById<TextInputEditText>(R.id.tietGender).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextInputEditText>(R.id.tietGender).paint)
            findViewById<TextInputEditText>(R.id.tietGender).setText(user!!.gender)

            findViewById<TextInputEditText>(R.id.tietLocation).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextInputEditText>(R.id.tietLocation).paint)
            // A null latitude or longitude makes the !! throw. Text that is present but not a
            // number is caught inside getcityNamefromLatLong and yields "".
            findViewById<TextInputEditText>(R.id.tietLocation).setText(getcityNamefromLatLong(user!!.getLatitude()!!, user!!.getLongitude()!!))

            findViewById<TextView>(R.id.tietRomantic).setLayerType(View.LAYER_TYPE_SOFTWARE, findViewById<TextView>(R.id.tietRomantic).paint)
            // A romantic flag of 1 shows the fixed word "Romantic"; any other value shows the
            // friend category text.
            findViewById<TextView>(R.id.tietRomantic).text = if (user!!.isRomantic == 1) "Romantic" else user!!.friendCategoryText

            // The blur is applied after the text is set, since it acts on each field's paint and
            // not on its content.
            setBlurTexts()

            // The badge appears only when the rating is strictly above 3, so 3.5 shows it and 3.0
            // hides it.
            findViewById<ImageView>(R.id.ivBadge).visibility = if (user!!.getRating().toFloat() > 3) View.VISIBLE else View.GONE
            ImageProcessor.loadProfilePic(findViewById(R.id.civProfilePic), user!!.profilePic)

            showButtons()
        }
    }

    private fun getcityNamefromLatLong(lat: String, long: String): String {
        val mGeocoder = Geocoder(this, Locale.getDefault())
        // An unreachable geocoder, an empty position or a place without a locality gives no city.
        val address: List<Address>? = try {
            // Only the first match is requested. Any exception, including NumberFormatException
            // from text that is not a number, becomes null and so gives "".
            mGeocoder.getFromLocation(lat.toDouble(), long.toDouble(), 1)
        } catch (e: Exception) {
            null
        }
        if (!address.isNullOrEmpty()) {
            return address[0].locality ?: ""
        }
        return ""
    }

    private fun getAgeFromDate(dateOfBirth: String): String {
        // Reformats the stored date and splits it, so "1990-07-15" becomes "07/15/1990", then
        // ["07","15","1990"], and finally getAge(1990, 7, 15).
        val dob = CommonUtility.changeDateFormat("yyyy-MM-dd", "MM/dd/yyyy", user!!.dateOfBirth).split("/")
        // A user known only by id (opened from a notification) has no birth date until the profile loads
        if (dob.size < 3) return ""
        return getAge(dob[2].toInt(), dob[0].toInt(), dob[1].toInt())
    }

    private fun setBlurTexts () {
        // Statuses "0" and "2" blur all six fields. Any other value, including null, clears the
        // filter, so a field blurred earlier becomes readable after a redraw.
        when(user!!.isTagged()) {
            "0" -> {
                findViewById<TextInputEditText>(R.id.tietEmail).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietName).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietBirthDate).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietGender).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietLocation).paint.maskFilter = AppConstants.blurText
                findViewById<TextView>(R.id.tietRomantic).paint.maskFilter = AppConstants.blurText
            }
            "2" -> {
                findViewById<TextInputEditText>(R.id.tietEmail).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietName).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietBirthDate).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietGender).paint.maskFilter = AppConstants.blurText
                findViewById<TextInputEditText>(R.id.tietLocation).paint.maskFilter = AppConstants.blurText
                findViewById<TextView>(R.id.tietRomantic).paint.maskFilter = AppConstants.blurText
            }
            else -> {
                findViewById<TextInputEditText>(R.id.tietEmail).paint.maskFilter = null
                findViewById<TextInputEditText>(R.id.tietName).paint.maskFilter = null
                findViewById<TextInputEditText>(R.id.tietBirthDate).paint.maskFilter = null
                findViewById<TextInputEditText>(R.id.tietGender).paint.maskFilter = null
                findViewById<TextInputEditText>(R.id.tietLocation).paint.maskFilter = null
                findViewById<TextView>(R.id.tietRomantic).paint.maskFilter = null
            }
        }
    }

    private fun showButtons() {
        user?.let {
            // A null status throws here. A status outside the three cases leaves every button as
            // it was.
            when (it.isTagged()!!.toInt()) {
                AppConstants.TagStatus.TAG_USER -> {
                    findViewById<Button>(R.id.btnTag).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llTagRequestResponse).visibility = View.GONE
                }
                AppConstants.TagStatus.TAG_REQUEST_ACCEPTED -> {
                    findViewById<Button>(R.id.btnTag).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llTagRequestResponse).visibility = View.GONE
                    findViewById<Button>(R.id.btnSendMessage).visibility = View.VISIBLE

                    Logs.printMessages("$TAG -- meet -- ${it.isMeet()}", it.isMeet())
                    // Once the meet is marked done, the Meet button gives way to Leave Review.
                    if (it.isMeet() == "1") {
                        findViewById<Button>(R.id.btnLeaveReview).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btnMeet).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.btnMeet).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btnLeaveReview).visibility = View.GONE
                    }
                }
                AppConstants.TagStatus.TAG_REQUEST_PENDING -> {
                    findViewById<Button>(R.id.btnTag).visibility = View.GONE
                    // For a pending request, the side that received it sees Accept and Reject. The
                    // side that sent it sees the Tag button again.
                    if (it.getReceiverId() == preference.userId.toInt()) {
                        findViewById<LinearLayout>(R.id.llTagRequestResponse).visibility = View.VISIBLE
                    } else {
                        findViewById<Button>(R.id.btnTag).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    // Reloads the profile when a tag or meet event concerns the shown user
    private val tagBroadcastReceiver = object : BroadcastReceiver() {
        // A missing "user_id" extra reads as 0, so the broadcast then matches only a shown user
        // whose id is 0. Events about other users are ignored.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.app.tagglifedatingapp.BroadcastType.TagRequest"
                || intent.action == "com.app.tagglifedatingapp.BroadcastType.TagRequestAccepted"
                || intent.action == "com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT") {
                val userId = intent.getIntExtra("user_id", 0)
                if (user != null) {
                    if (user!!.userId == userId) {
                        presenter.getProfile(user!!.userId)
                    }
                }
            }
        }
    }

    private fun goforMeetUser() {
        // The meet screen opens only when online, and its result is handled in onActivityResult
        // under MEET_USER_REQUEST.
        if (NetworkProvider.isConnected(this)) {
            val intent = Intent(this, MeetRequestActivity::class.java)
            intent.putExtra("user_id", user!!.userId)
            startActivityForResult(intent, AppConstants.MEET_USER_REQUEST)
        } else {
            noConnection()
        }
    }

    private fun startChatting() {
        val intent = Intent(this, ChattingActivity::class.java)
        intent.putExtra("user_id", user!!.userId)
        intent.putExtra("user_name", user!!.userName)
        intent.putExtra("profile_pic", user!!.profilePic)
        startActivity(intent)
        // This screen is closed after opening the chat, so going back from the chat skips the
        // profile.
        finish()
    }

    private fun showRatingsPopup() {
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_ratings)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog takes 85% of the screen width, so 1080 px gives 918 px, and its height
            // wraps the content.
            dialog.window!!.setLayout(((ScreenDimensions.getScreenWidth() * 0.85).toInt()), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window!!.attributes.dimAmount = 0.85f
        }
        // The picture's height is only known after layout, so the card is placed in a one-time
        // layout listener. For a 200 px picture, the card gets a 100 px top margin and 100 px top
        // padding, so the picture overlaps the card by half its height.
        dialog.findViewById<CircleImageView>(R.id.civUserPic).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        val halfPicHeight = dialog.findViewById<CircleImageView>(R.id.civUserPic)
                            .measuredHeight / 2
                        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        params.topMargin = halfPicHeight
                        dialog.findViewById<LinearLayout>(R.id.llMain).layoutParams = params

                        dialog.findViewById<LinearLayout>(R.id.llMain).setPadding(
                            padding,
                            halfPicHeight,
                            padding,
                            padding
                        )
                    } catch (e: Exception) {
                        Logs.printMessages(TAG, e.message)
                    }
                    // The listener removes itself after the first pass, so later layouts do not
                    // reset the margin again.
                    dialog.findViewById<CircleImageView>(R.id.civUserPic).viewTreeObserver.removeOnGlobalLayoutListener(
                        this
                    )
                }
            })

        dialog.show()

        // The picture and the name are filled in after show. Views in the dialog can be found as
        // soon as its content view is set.
        ImageProcessor.loadProfilePic(dialog.findViewById(R.id.civUserPic), user!!.profilePic)
        dialog.findViewById<TextView>(R.id.tvUserName).text = user!!.userName

        dialog.findViewById<Button>(R.id.btnYes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Yes sends 1 and No sends 0. The submission is reported under the
                // "givereviewuser" tag, which shows the blocking progress dialog.
                presenter.giveReviewToUser(user!!.userId, 1)
            }
        })

        dialog.findViewById<Button>(R.id.btnNo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                presenter.giveReviewToUser(user!!.userId, 0)
            }
        })
    }

    /**
     * Returns whole years as text. With a birth month/day of 7/15, today's month/day of 3/1 and
     * years 34 apart, the month check lowers the result to 33.
     */
    private fun getAge(year: Int, month: Int, day: Int): String {
        // Calendar months are zero-based
        val adjustedMonth = month - 1

        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()

        // Only year, month and day are set; the time fields keep the current time, and only the
        // date fields are compared below.
        dob.set(year, adjustedMonth, day)

        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        // Month and day, not day of the year, which differs after February in leap years.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
            age--
        }

        return age.toString()
    }
    //endregion
}
