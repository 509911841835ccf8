/*
 * Screen that shows the notification list. onCreate builds the presenter with this activity as its
 * view, attaches the presenter's adapter and starts the load. The presenter's callbacks then
 * switch between the progress bar, the list and the tvMessage text.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.notification.view

import android.content.Context
import android.os.Bundle
import android.view.View
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.presenter.NotificationPresenter
import com.app.tagglifedatingapp.utility.CommonUtility
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : BaseActivity(), NotificationInteractor {

    private lateinit var presenter: NotificationPresenter

    override fun onLoadAdvertisement(advertisement: Advertisement) {
        super.onLoadAdvertisement(advertisement)
    }

    // The presenter uses this context for connectivity checks and string lookups.
    override val myContext: Context get() {
        return this@NotificationsActivity
    }

    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(notificationLayout, R.string.no_internet_connection)
    }

    override fun onShowLoader(tag: String) {
        progressBar.visibility = View.VISIBLE
        // tvMessage is hidden while loading so the empty-list text and the progress bar are not
        // shown together.
        if (tvMessage.visibility == View.VISIBLE)
            tvMessage.visibility = View.GONE
    }

    override fun onHideLoader(tag: String) {
        progressBar.visibility = View.GONE
    }

    override fun onSuccess(apiResponse: List<NotificationRepository.NotificationModel>, tag: String) {

        // The list is shown only for the "noficationlist" tag with at least one item; an empty
        // list, or any other tag, shows tvMessage instead.
        if (tag == "noficationlist" && apiResponse.size > 0) {
            tvMessage.visibility = View.GONE
            rvList.visibility = View.VISIBLE
        } else {
            tvMessage.visibility = View.VISIBLE
            rvList.visibility = View.GONE
        }

    }

    override fun onFailed(message: String, tag: String) {
        CommonUtility.showMessageInSnackbar(notificationLayout, message)
        // For a failed list load, the list is swapped for tvMessage only if the list was visible;
        // otherwise only the snackbar appears.
        if (tag == "noficationlist") {
            if (rvList.visibility == View.VISIBLE) {
                tvMessage.visibility = View.VISIBLE
                rvList.visibility = View.GONE
                rvList.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun initView() {
        setSupportActionBar(toolBar)
        ivBack.setOnClickListener { finish() }
        tvToolbarText.setText(R.string.notification)

        // The adapter is attached before getNotifications, so the presenter's notifyDataSetChanged
        // reaches the RecyclerView.
        rvList.adapter = presenter.getAdapter()
        presenter.getNotifications()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        // The presenter must exist before initView reads the lateinit property; the other order
        // would throw UninitializedPropertyAccessException.
        presenter = NotificationPresenter(this)
        initView()
    }

}
