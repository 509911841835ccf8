/*
 * Shows the received-tag list and reacts to a presenter that does the fetching and the tag
 * actions. onViewCreated reads the optional "page_type" argument, builds the presenter with this
 * fragment as its view, attaches the presenter's adapter to the RecyclerView and then starts the
 * request. The presenter reports back through the loader, success and failure callbacks, each
 * carrying a tag string. Action tags only show feedback, while any other tag switches between the
 * list and the empty message. onAcceptMeetRequest opens a rating dialog whose buttons send the
 * review back through the same presenter.
 */
package com.app.tagglifedatingapp.ui.fragments.receivedtags.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag
import com.app.tagglifedatingapp.ui.fragments.receivedtags.presenter.SentReceiverPresenter
import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentTags
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions

class ReceivedTags : BaseFragment(), ReceiverView {
    private val TAG = SentTags::class.java.simpleName
    /**
     * Assigned only in onViewCreated, so the dialog buttons and every callback rely on the view
     * having been created first.
     */
    private lateinit var presenter: SentReceiverPresenter
    /**
     * Stays empty when no "page_type" argument is supplied, and the presenter receives it either
     * way.
     */
    private var pageName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_layout, container, false)
    }

    override fun onViewCreated(receivedTagsView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(receivedTagsView, savedInstanceState)

        val mBundle = arguments
        if (mBundle != null && mBundle.containsKey("page_type"))
            pageName = mBundle.getString("page_type", "")

        // The adapter is attached before the request starts, so results the presenter puts into it
        // show in the list that is already bound.
        presenter = SentReceiverPresenter(this, true, pageName)
        val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
        rvList.adapter = presenter.getAdapter()
        presenter.getRequestsData()
    }

    override val myContext: Context
        get() = context!!

    override fun noConnection() {
        val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
        CommonUtility.showMessageInSnackbar(layout, R.string.no_internet_connection)
    }

    override fun onShowLoader(tag: String) {
        val pbLoader = requireView().findViewById<ProgressBar>(R.id.progressBar)
        pbLoader.visibility = View.VISIBLE
    }

    override fun onHideLoader(tag: String) {
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            val pbLoader = requireView().findViewById<ProgressBar>(R.id.progressBar)
            pbLoader.visibility = View.GONE
        }
    }


    override fun onSuccess(apiResponse: List<SentReceiverTag>, tag: String) {

        // Each action tag returns right after its snackbar, so list visibility changes only for
        // the listing fetch; for example "tagaccept" shows request_status_updated and leaves the
        // list as it is.
        when (tag) {
            "givereviewuser" -> {
                val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
                CommonUtility.showMessageInSnackbar(layout, R.string.rating_successful)
                return
            }

            "acceptmeetrequest" -> {
                val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
                CommonUtility.showMessageInSnackbar(layout, R.string.accept_location_success)
                return
            }

            "cancelmeetrequest", "tagaccept" -> {
                val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
                CommonUtility.showMessageInSnackbar(layout, R.string.request_status_updated)
                return
            }
        }

        // A non-empty result hides tvMessage and shows the list, while a result of size 0 shows
        // tvMessage and hides the list.
        if (apiResponse.size > 0) {
            val tvMessage = requireView().findViewById<TextView>(R.id.tvMessage)
            tvMessage.visibility=View.GONE

            val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
            rvList.visibility=View.VISIBLE

        } else {
            val tvMessage = requireView().findViewById<TextView>(R.id.tvMessage)
            tvMessage.visibility=View.VISIBLE

            val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
            rvList.visibility=View.GONE

        }
    }

    override fun onFailed(message: String, tag: String) {
        // Review and tag-accept failures show the server's message, both meet-request tags show a
        // fixed popup, and any other tag is treated as a failed listing.
        when (tag) {
            "givereviewuser" -> {
                val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
                CommonUtility.showMessageInSnackbar(layout, message)
                return
            }

            "cancelmeetrequest" , "acceptmeetrequest"-> {
                CommonUtility.showMeetStatusPopup(context!!,R.drawable.ic_failed, R.string.oops,  R.string.something_wrong_out_range)
                return
            }

            "tagaccept" -> {
                val layout = requireView().findViewById<FrameLayout>(R.id.flMainLayout)
                CommonUtility.showMessageInSnackbar(layout, message)
                return
            }
        }

        // A failed listing shows the empty message and hides the list, the same as an empty
        // result.
        val tvMessage = requireView().findViewById<TextView>(R.id.tvMessage)
        tvMessage.visibility=View.VISIBLE

        val rvList = requireView().findViewById<RecyclerView>(R.id.rvList)
        rvList.visibility=View.GONE

    }

    override fun onAcceptMeetRequest(user: Users) {
        showRatingsPopup(user)
    }

    /**
     * Builds a title-less dialog with a transparent background, 85 percent of screen width and
     * heavy dimming; a 1080 px wide screen gives 918 px.
     */
    private fun showRatingsPopup(user: Users) {
        val dialogRatings = Dialog(context!!, R.style.DialogTheme)
        dialogRatings.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRatings.setContentView(R.layout.dialog_ratings)

        if (dialogRatings.window != null) {
            dialogRatings.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogRatings.window!!.setLayout((ScreenDimensions.getScreenWidth() * 0.85).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
            dialogRatings.window!!.attributes.dimAmount = 0.85f
        }

        val civUserPic = dialogRatings.findViewById<CircleImageView>(R.id.civUserPic)
        // Runs once civUserPic has been measured, because its height is unknown until then.
        civUserPic.viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                try {
                    val padding = resources.getDimensionPixelOffset(R.dimen.marginPadding15)
                    // Half the measured picture height becomes both llMain's top margin and its
                    // top padding; a 200 px picture gives 100 px for each.
                    val picTopMargin = dialogRatings.findViewById<CircleImageView>(R.id.civUserPic).measuredHeight / 2
                    val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.topMargin = picTopMargin
                    dialogRatings.findViewById<LinearLayout>(R.id.llMain).layoutParams = layoutParams
                    dialogRatings.findViewById<LinearLayout>(R.id.llMain).setPadding(padding, picTopMargin, padding, padding)
                } catch (ex: Exception) {
                    Logs.printMessages(TAG, ex.message)
                }

                // Removed after the first pass so later layout passes do not rerun the resizing,
                // and placed outside the try so removal still happens when resizing throws.
                dialogRatings.findViewById<CircleImageView>(R.id.civUserPic).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })
        dialogRatings.show()
        ImageProcessor.loadProfilePic(dialogRatings.findViewById<CircleImageView>(R.id.civUserPic), user.profilePic)

        val tvUserName = dialogRatings.findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = user.userName

        // Both buttons dismiss the dialog before sending the review, and they differ only in the
        // value passed: 1 for yes, 0 for no.
        dialogRatings.findViewById<Button>(R.id.btnYes).setOnClickListener {
            dialogRatings.dismiss()
            presenter.giveReviewToUser(context!!, user.userId, 1) //1-->yes
        }

        dialogRatings.findViewById<Button>(R.id.btnNo).setOnClickListener {
            dialogRatings.dismiss()
            presenter.giveReviewToUser(context!!, user.userId, 0) //0-->no

        }
    }

    /**
     * Uses ReceiverView's default, which forwards to GeneralView.
     */
    override fun onLoadAdvertisement(advertisement: Advertisement) {
        super<ReceiverView>.onLoadAdvertisement(advertisement)
    }

}
