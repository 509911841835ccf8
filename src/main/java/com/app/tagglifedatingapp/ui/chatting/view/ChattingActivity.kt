/*
 * Runs a one-to-one chat screen: reads the other user's id, name, picture and conversation id from
 * the launching intent, builds a ChatPresenter that owns the message adapter and local store, and
 * then reacts to the presenter's callbacks. In onCreate the order matters: getData must fill
 * otherUserId and the picture before the presenter is built, stored messages are read before the
 * list is wired, and remote loading starts last. Sending an image goes from the options button to
 * a popup, then a camera or storage permission check, then the picker result, one upload per
 * image, and finally onUploadSuccessful sends each as a message. A scroll listener pins a date
 * header and fetches older messages at the top; loader callbacks detach and reattach it around
 * each load.
 */
package com.app.tagglifedatingapp.ui.chatting.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.PopupWindow
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.models.MediaDetails
import com.app.tagglifedatingapp.ui.base.SocketBaseActivity
import com.app.tagglifedatingapp.ui.chatting.presenter.ChatPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.NetworkProvider
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.nguyenhoanglam.imagepicker.model.Image
import kotlinx.android.synthetic.main.activity_chatting.*
import kotlinx.android.synthetic.main.show_send_image_options_popup.view.*

class ChattingActivity : SocketBaseActivity(), View.OnClickListener, ChatView,
    MessagesListener, OnImageUpload {

    private val TAG = ChattingActivity::class.java.simpleName
    private var otherUserName = ""
    private var otherUserProfileImage:String = ""

    // Set true only by the gallery button and cleared when isStoragePermissionGranted finds
    // storage access missing; storagePermissionCheck opens the gallery only while it is true, so a
    // bare permission grant does not open the picker by itself.
    private var isSendingImage: Boolean = false

    private lateinit var presenter: ChatPresenter
    private lateinit var layoutManager: LinearLayoutManager
    // Created during construction on the main thread, so its delayed posts, such as hiding the
    // date header, run on the UI thread.
    private var handler: Handler = Handler()


    // The explicit super<ChatView> picks ChatView's default body, which Kotlin requires when more
    // than one supertype supplies this member.
    override fun onLoadAdvertisement(advertisement: Advertisement) {
        super<ChatView>.onLoadAdvertisement(advertisement)
    }

    /*Called when the activity is first created*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        setMessageListener(this)

        getData()

        // Must follow getData, because the presenter keeps otherUserId and the profile picture
        // from the moment it is built.
        presenter = ChatPresenter(this,otherUserId,otherUserProfileImage, realmManager)
        presenter.setUserImage(otherUserProfileImage)

        // Get messages from local realm
        try {
            // A failure here is rolled back through realmManager and logged, so onCreate still
            // goes on to set up the toolbar and list.
            readMessages()
        }catch (e:Exception){
            realmManager.cancelTransaction()
            Logs.printMessages(TAG,e.message)
        }

        setupToolbar()
        initView()

        // Called after initView so the adapter is attached and the scroll listener exists before
        // results arrive.
        presenter.loadMessages(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ibtnSend -> {
                // Whitespace-only input, or input typed while offline, is neither sent nor
                // cleared, so the text stays in the field for another try.
                etMessage.text.toString().trim().let {
                    if (it.isNotEmpty() && NetworkProvider.isConnected(this)) {
                        etMessage.text.clear()

                        // Sending message
                        sendTextMessage(it)
                    }
                }
            }

            R.id.ivBack -> {
                finish()
            }

            R.id.ivOptions -> {
                // Send image
                if (NetworkProvider.isConnected(this)) {
                    showPopupForImage()
                } else {
                    noConnection()
                }
            }
        }
    }

    /*Called when the permission request result is received*/
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request comes back with no results and is ignored.
        if (grantResults.isEmpty()) return

        when (requestCode) {
            AppConstants.REQUEST_STORAGE_PERMISSION -> {
                // Result indexes follow the order of the requested permissions; index 0 is read as
                // write access and index 1 as read access, and both must be granted to continue.
                val isWriteGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                val isReadGranted = (grantResults[1] == PackageManager.PERMISSION_GRANTED)

                if (isWriteGranted && isReadGranted)
                    storagePermissionCheck()
                else {
                    // After a denial, shouldShowRequestPermissionRationale returns false once the
                    // user has chosen not to be asked again, so denied is true only in that
                    // permanent case.
                    val denied = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    showStoragePermissionMessage(denied)
                }
            }

            AppConstants.REQUEST_CAMERA_PERMISSION -> {
                // Only a denial is handled; on a grant nothing starts, and the user has to tap the
                // camera button again.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    val denied = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    showCameraPermissionMessage(denied)
                }
            }
        }
    }

    /*Called when activity result is received*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var images: ArrayList<Image>? = null
        // Only picker results with request code 100 and RESULT_OK are read; each picked image is
        // uploaded separately, and each success arrives later through onUploadSuccessful with its
        // own unique id.
        if (data != null && requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Image Picker Result
                try {
                    images = data.getParcelableArrayListExtra<Image>("ImagePickerImages")
                    if (images != null && images.size > 0) {
                        if (isSocketConnected()){
                            for (image in images) {
                                presenter.uploadImage(image.path, this)
                            }
                        }else{
                            CommonUtility.showAlert(this, R.string.send_message,getString(R.string.no_server_connection),false)
                        }
                    }
                } catch (e: Exception) {
                    Logs.printMessages(TAG, e.message)
                }
            }
        }
    }

    override fun onDestroy() {
        // The socket is closed before the base class tears down the activity.
        disconnectSocket()
        super.onDestroy()
    }

    override val myContext: Context get() {
        return this
    }

    override val chatListView: RecyclerView get() {
        return rvChatList
    }

    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(chatLayout, R.string.no_internet_connection)
    }

    override fun onFailed(message: String, tag: String) {
        CommonUtility.showMessageInSnackbar(chatLayout, message)
        // Detaching the listener stops further top-of-list scrolls from starting loads after a
        // failure.
        rvChatList.removeOnScrollListener(onScrollListener)
    }

    override fun onShowLoader(tag: String) {
        // Only tag "0" shows the progress bar, but the scroll listener is removed for every tag,
        // so loadPreviousMessages cannot be started again while a load is running.
        if (tag == "0") progressBar.visibility = View.VISIBLE
        rvChatList.removeOnScrollListener(onScrollListener)
    }

    override fun onHideLoader(tag: String) {
        progressBar.visibility = View.GONE
        // Reattaches the listener that onShowLoader or onFailed removed, so reaching the top can
        // start the next page.
        rvChatList.addOnScrollListener(onScrollListener)
    }

    override fun onSuccess(apiResponse: Any, tag: String) {
        // Not Applicable here
    }

    override fun scrollToLastPosition() {
        scrollToLast()
    }

    override fun onMessageInsertedToRealm() {
        // The adapter is told about the new row before scrolling, so the scroll target includes
        // it.
        presenter.notifyOnNewMessageInserted()
        scrollToLast()
    }

    override fun notifyMessageSent(uniqueId: String) {
        scrollToLast()
        // The message is looked up by uniqueId so only that row is refreshed to show it as sent.
        presenter.notifyMessageAtPosition(uniqueId)
    }

    override fun onUploadFail(errorMessage: String) {
        CommonUtility.showMessageInSnackbar(chatLayout, errorMessage)
    }

    override fun onUploadSuccessful(uniqueId: String, mediaDetails: MediaDetails) {
        sendImageAsMessage(uniqueId, mediaDetails)
    }

    override fun isStoragePermissionGranted(): Boolean {
        // On a missing permission this returns false, starts the request and clears
        // isSendingImage, so the gallery stays closed after the grant.
        if (!CommonUtility.checkStoragePermission(this)) {
            isSendingImage = false
            requestStoragePermission()
            return false
        }
        return true
    }

    private fun getData() {
        val bundle = intent.extras
        if (bundle != null) {
            // Each extra is read only if present; a missing key leaves the field at its earlier
            // value.
            if (bundle.containsKey("user_id"))
                otherUserId = bundle.getInt("user_id", 0)

            if (bundle.containsKey("user_name"))
                otherUserName = bundle.getString("user_name", "")

            if (bundle.containsKey("profile_pic"))
                otherUserProfileImage = bundle.getString("profile_pic", "")

            if (bundle.containsKey("conversion_id"))
                conversionId = bundle.getInt("conversion_id", 0)
        }
    }

    /*Setup Toolbar and click listener. Set Title*/
    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        ivBack.setOnClickListener(this)
        tvToolbarText.text = otherUserName
    }

    private fun initView() {
        rvChatList.adapter = presenter.getAdapter()
        // Requires the layout to give rvChatList a LinearLayoutManager; any other manager makes
        // this cast throw.
        layoutManager = rvChatList.layoutManager as LinearLayoutManager
        rvChatList.addOnScrollListener(onScrollListener)

        ivOptions.setOnClickListener(this)
        ibtnSend.setOnClickListener(this)

        try {
            scrollToLast()
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    // Property initializers run while the activity is constructed, before onCreate, so this
    // listener already exists when initView attaches it.
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            try {
                val position = layoutManager.findFirstVisibleItemPosition()
                Logs.printMessages(TAG, position.toString())
                val date: String
                // A positive dy means the list is scrolling toward newer messages, so the date
                // comes from the last visible row; otherwise from the first. An empty date shows
                // no header. Scrolling up with row 0 visible fetches older messages.
                date = if (dy > 0) {
                    val lastPosition = layoutManager.findLastVisibleItemPosition()
                    presenter.getHeaderDate(lastPosition)
                } else {
                    presenter.getHeaderDate(position)
                }

                if (date != "")
                    showDateHeader(date)
                if (dy<0 && position==0) presenter.loadPreviousMessages(this@ChattingActivity)
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

    private fun scrollToLast() {
        // The size check prevents scrolling to -1 on an empty list; post waits until layout is
        // done, so with 25 items it scrolls to position 24.
        if (presenter.getListSize() > 0) {
            rvChatList.post { rvChatList.scrollToPosition(presenter.getAdapter().itemCount - 1) }
        }
    }

    private fun showPopupForImage() {
        CommonUtility.hideKeyboard(this)
        // Image options are offered only while the socket is connected; otherwise an alert is
        // shown and no popup appears.
        if (isSocketConnected()){
            // Create layout for popup
            val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            val vPopup = mInflater?.inflate(R.layout.show_send_image_options_popup, null)

            // Create popup Window
            val window = PopupWindow(vPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Click listeners
            if (vPopup != null) {
                // The popup is dismissed before the permission check so a permission dialog or the
                // camera is not opened beneath it.
                vPopup.btnCamera!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        window.dismiss()
                        cameraPermissionCheck()
                    }
                })

                vPopup.btnGallery!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Set before the check so that, once access is confirmed,
                        // storagePermissionCheck goes on to open the gallery.
                        isSendingImage = true
                        window.dismiss()

                        storagePermissionCheck()
                    }
                })
            }

            // Focusable lets the popup take touches and back presses, while taps outside it do not
            // dismiss it.
            window.isFocusable = true
            window.isOutsideTouchable = false
            window.animationStyle = R.style.PopupWindowAnimation
            window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_corners_white_background_1))


            // x is a third of the options icon's width from the left edge; y is the screen height
            // minus 2.5 times the send bar's height, so with a 2000px screen and a 120px bar the
            // popup sits at 1700.
            val x = ivOptions.width / 3
            val y = ScreenDimensions.screenHeight - (llSendMessage.measuredHeight.toDouble() * 2.5)

            // SHOWING window with x and y
            window.showAtLocation(vPopup, Gravity.NO_GRAVITY, x, y.toInt())

            // Giving dim effect to background behind the popup window layout
            setupDimAmount(window)

        }else{
            CommonUtility.showAlert(this, R.string.send_message,getString(R.string.no_server_connection),false)
        }
    }

    /*Pinned Date Header animation*/
    private fun showDateHeader(date: String) {
        tvMainDateHeader.text = date
        // The header hides 4000ms after being shown unless a later call shows it again.
        handler.postDelayed({ tvMainDateHeader.visibility = View.GONE }, 4000)

        // Slides the header down by a sixth of its height and fades it fully in over 500ms.
        tvMainDateHeader.animate().translationY((tvMainDateHeader.height / 6).toFloat()).alpha(1.0f).duration = 500
        tvMainDateHeader.visibility = View.VISIBLE
    }

    /*Add animation to background when image options popup is visible*/
    private fun setupDimAmount(popWindow: PopupWindow) {
        val wManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val container: View
        // The view attached to the window manager depends on the setup: a set background wraps the
        // content in one extra container, and from Android M another parent is added, so the code
        // climbs one or two levels to reach the root whose params are WindowManager.LayoutParams.
        if (popWindow.background == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popWindow.contentView.parent as View
            } else {
                container = popWindow.contentView
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popWindow.contentView.parent.parent as View
            } else {
                container = popWindow.contentView.parent as View
            }
        }
        val p = container.layoutParams as WindowManager.LayoutParams

        // Add FLAG_DIM_BEHIND
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // 0.5 darkens the activity behind the popup to half brightness; the flag has no effect
        // unless updateViewLayout applies it.
        p.dimAmount = 0.5f
        // Set the window parameters
        wManager.updateViewLayout(container, p)
    }

    private fun storagePermissionCheck() {
        // When access is missing, the request's result handler calls this method again once both
        // storage permissions are granted.
        if (!CommonUtility.checkStoragePermission(this)) {
            requestStoragePermission()
            return
        }

        if (isSendingImage)
            CommonUtility.openGallery(this)
    }

    private fun cameraPermissionCheck() {
        // Without camera access this only requests it; the camera opens on a later tap after the
        // grant.
        if (!CommonUtility.checkCameraPermission(this)) {
            requestCameraPermission()
            return
        }

        CommonUtility.startCamera(this)
    }

    /*Animations*/
    private fun slideDown(view: View) {
        val animate = TranslateAnimation(0f, 0f, 0f, view.height.toFloat())
        animate.duration = 500
        // fillAfter keeps the view at the animation's end position instead of snapping back.
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    private fun slideUp(view: View) {
        // Starts the view one full height below its place and moves it back to its layout position
        // over 500ms.
        val animate = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
    }

}
