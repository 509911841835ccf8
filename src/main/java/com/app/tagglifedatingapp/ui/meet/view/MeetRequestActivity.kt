/*
 * Drives a screen that asks another user to meet. It reads the target user id from the launching
 * intent, shows a map, and once the map is ready pops up a notes dialog. That dialog's accept
 * button slides up a bottom panel and, a second later, asks the presenter to send the request.
 * Results arrive two ways: presenter callbacks through onSuccess and onFailed, and local
 * broadcasts for accept or cancel handled by the inner receiver. One shared Handler spaces these
 * steps with delays so animations finish before dialogs or navigation, and the bottom panel's
 * "sent_request" tag is the state that back navigation checks.
 */
package com.app.tagglifedatingapp.ui.meet.view

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.meet.presenter.MeetUserPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback

import kotlinx.android.synthetic.main.activity_meet_user.*

class MeetRequestActivity : BaseActivity(), MeetView, View.OnClickListener, OnMapReadyCallback {

    // Assigned only in onMapReady, and only when the map handed in is non-null.
    private var googleMap: GoogleMap? = null

    // Variables
    internal var meetUserId = 0

    private val TAG = MeetRequestActivity::class.java.simpleName

    // Objects
    internal val presenter = MeetUserPresenter(this)
    // Every delayed step posts through this handler: the notes popup, the meet request, the
    // delayed back navigation and the cancel popup.
    internal val handler = Handler()
    // One receiver instance serves all three registered actions and is unregistered once in
    // onDestroy.
    private val meetBroadcastReceiver = MeetBroadcastReceiver()

    // Interfaces
    override val myContext: Context
        get() = this@MeetRequestActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meet_user)

        // Get Intent Data
        val bundle = intent.extras
        // Without the extra, meetUserId stays 0, and the accept button then never sends a request
        // because the delayed call checks for a non-zero id.
        if (bundle != null && bundle.containsKey("user_id")) {
            meetUserId = bundle.getInt("user_id", 0)
        }

        // Register Broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(meetBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.MeetUserSuccess"))
        // The receiver is also registered for the success action, but onReceive reacts only to
        // accept and cancel, so a success broadcast changes nothing here.
        LocalBroadcastManager.getInstance(this).registerReceiver(meetBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT"))
        LocalBroadcastManager.getInstance(this).registerReceiver(meetBroadcastReceiver, IntentFilter("com.app.tagglifedatingapp.BroadcastType.MEET_CANCEL"))

        // Setup The Toolbar
        setupToolbar()

        // Setup Google Map
        mapView.onCreate(savedInstanceState)
        // A failure to initialise maps is only logged, and getMapAsync still runs afterwards.
        try {
            MapsInitializer.initialize(this)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }

        mapView.getMapAsync(this)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    // This Callback Will Be Triggered When GoogleMap Loaded Successfully
    override fun onMapReady(gmap: GoogleMap?) {
        // Scheduled before the null check, so the notes popup appears 350 ms later even when no
        // map object arrives.
        handler.postDelayed(Runnable { showMeetRequestCasesPopup() }, 350)

        // Set Current Location On Google Maps
        if (gmap != null) {
            this.googleMap = gmap
            presenter.setCurrentLocationOnMap(gmap)
        }
    }

    override fun onBackPressed() {
        try {
            // The tag is set only by the accept button, so the panel slides away only after a
            // request was started. Back is then posted 400 ms later, leaving the 350 ms slide time
            // to finish.
            if (llBottomView.tag.toString() == "sent_request") {
                slideToBottom(llBottomView)
            }
            handler.postDelayed(Runnable { super@MeetRequestActivity.onBackPressed() }, 400)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }

    }

    // This Method Will Be Triggered When Activity Is Destroyed
    override fun onDestroy() {
        // A single unregister call removes the receiver from all three filters it was registered
        // with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meetBroadcastReceiver)
        // A popup or request still waiting on the handler has no screen left.
        handler.removeCallbacksAndMessages(null)
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onSuccess(apiResponse: String, tag: String) {
        // Hides the spinner and resets the status text before the server's message is shown in a
        // dialog.
        progressBar.visibility = View.GONE
        tvMessage.setText(R.string.please_wait)

        // Show Success Full Dialog
        showSuccessFullDialog(apiResponse)
    }

    override fun onFailed(message: String, tag: String) {
        CommonUtility.showMessageInSnackbar(llMeetView, message)
        // On failure the panel slides back down, while its tag keeps the value "sent_request".
        slideToBottom(llBottomView)
    }

    override fun onShowLoader(tag: String) {
        progressBar.visibility = View.VISIBLE
    }

    override fun onHideLoader(tag: String) {
        progressBar.visibility = View.GONE
    }

    override fun onRestartLoader() {}

    // This Method Will Setup The Toolbar
    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        tvToolbarText.text = getString(R.string.fetch_location)
        ivBack.setOnClickListener(this)
    }

    // This Method Will Slide View From Bottom To Top
    internal fun slideToTop(view: View) {
        // The animation starts offset by the view's own height and ends at 0, so a 200 px panel
        // rises from 200 px below its resting place. fillAfter keeps the final frame.
        val slideUp = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        slideUp.interpolator = AccelerateDecelerateInterpolator()
        slideUp.duration = 350
        slideUp.fillAfter = true
        view.startAnimation(slideUp)
    }

    // This Method Will Slide View From Top To Bottom
    private fun slideToBottom(view: View) {
        // The end offset is the height plus 50, so a 200 px panel moves 250 px down. Because
        // fillAfter holds that frame, the panel stays drawn off its place.
        val slideDown = TranslateAnimation(0f, 0f, 0f, view.height.toFloat() + 50)
        slideDown.interpolator = AccelerateDecelerateInterpolator()
        slideDown.duration = 350
        slideDown.fillAfter = true
        view.startAnimation(slideDown)
    }

    // This Method Will Show Meet Request Cases Dialog Popup
    private fun showMeetRequestCasesPopup() {
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.meet_requests_notes_dialog)
        if (dialog.window != null) {
            // Width is 95% of the screen, e.g. 1080 px becomes 1026 px, and height wraps the
            // content.
            dialog.window!!.setLayout((ScreenDimensions.getScreenWidth() * 0.95).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()

        // Bind Views
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnAccept = dialog.findViewById<Button>(R.id.btnTagged)

        // Set Click Listeners
        btnCancel.setOnClickListener { dialog.dismiss() }

        btnAccept.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            // Marks that the request flow has begun, so onBackPressed slides the panel down first.
            llBottomView.tag = "sent_request"
            slideToTop(llBottomView)
            // Waits 1000 ms, well past the 350 ms slide-up, before asking the presenter to notify
            // the other user.
            handler.postDelayed(Runnable {
                // Notify To Meet User And Get Decision
                if (meetUserId != 0) {
                    presenter.meetUser(meetUserId)
                }
            }, 1000)
        })
    }

    // This Method Will Show Meet Location Result Dialog Popup
    internal fun showMeetStatusPopup() {
        // Tells the presenter the meeting was accepted before any UI is shown.
        presenter.setMeetAccepted()
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be cancelled, so the user must close it with one of the two controls
        // below. Both of them set the result and leave the screen.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.location_meet_failed_dialog)
        if (dialog.window != null)
            dialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)
        if (dialog.window != null) {
            // Width is 85% of the screen, e.g. 1080 px becomes 918 px.
            dialog.window!!.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()

        // Bind Views
        val ivImage = dialog.findViewById<ImageView>(R.id.ivImage)
        val tvResultMessage = dialog.findViewById<TextView>(R.id.tvStatusMessage)
        val tvPrefix = dialog.findViewById<TextView>(R.id.tvPrefix)
        val ivDismiss = dialog.findViewById<ImageView>(R.id.ivDismiss)
        val btnFailed = dialog.findViewById<Button>(R.id.btnFailed)

        // Set Data
        ivImage.setImageResource(R.drawable.ic_correct)
        tvResultMessage.setText(R.string.accept_location_success)
        tvPrefix.setText(R.string.congratulations)

        ivDismiss.setOnClickListener {
            dialog.dismiss()
            // Returns result code 140 with an empty intent to the caller before going back.
            setResult(AppConstants.MEET_USER_REQUEST, Intent())
            onBackPressed()
        }

        btnFailed.setOnClickListener {
            dialog.dismiss()
            setResult(AppConstants.MEET_USER_REQUEST, Intent())
            onBackPressed()
        }
    }

    // This Method Will Show Success Full Dialog Popup
    private fun showSuccessFullDialog(message: String) {
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tagged_successsull)
        if (dialog.window != null)
            dialog.window!!.setBackgroundDrawableResource(R.drawable.rounded_corners_white_background_1)
        if (dialog.window != null) {
            dialog.window!!.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()

        val btnOk = dialog.findViewById<Button>(R.id.btnOK)
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val tvMessage = dialog.findViewById<TextView>(R.id.tvMessage)
        // Shows the raw API response string passed in from onSuccess.
        tvMessage.text = message

        ivClose.setOnClickListener { dialog.dismiss() }

        btnOk.setOnClickListener { dialog.dismiss() }

    }

    // Broadcast Receiver
    private inner class MeetBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Actions are matched by exact string, and any other action is ignored.
            if (intent.action == "com.app.tagglifedatingapp.BroadcastType.MEET_ACCEPT") {
                showMeetStatusPopup()
            } else if (intent.action == "com.app.tagglifedatingapp.BroadcastType.MEET_CANCEL") {
                // Unlike the accept popup, which appears at once, the cancel popup is shown
                // through CommonUtility after a 500 ms delay.
                handler.postDelayed(Runnable {
                    CommonUtility.showMeetStatusPopup(this@MeetRequestActivity,
                            R.drawable.ic_failed, R.string.sorry, R.string.cancel_meet_location)
                }, 500)
            }
        }
    }

}
