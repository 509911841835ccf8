/*
 * Lists tag requests the user sent or received, one row per SentReceiverTag, showing the user's
 * name, picture, a relative time and, for received requests, accept and decline buttons. The
 * isReceiver flag sets the mode for the whole list: it picks the message text, decides whether the
 * buttons show and whether click listeners are attached. The adapter registers itself with the
 * presenter when it is built. A button click asks the presenter to update the request, and the
 * presenter reports back through notificationUpdate, which stores the loader visibility and new
 * status in the list item and rebinds that row.
 */
package com.app.tagglifedatingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.fragments.receivedtags.model.SentReceiverTag
import com.app.tagglifedatingapp.ui.fragments.receivedtags.presenter.SentReceiverPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import java.util.Calendar
import java.util.Locale

/**
 * notificationUpdate changes the items of sentReceiverTagList in place, so whoever passed the list
 * sees the changed loader and status values.
 */
class SentReceiverAdapter(
    private val presenter: SentReceiverPresenter,
    private val sentReceiverTagList: List<SentReceiverTag>,
    private val isReceiver: Boolean,
    private val pageName: String
) : RecyclerView.Adapter<SentReceiverAdapter.ReceiverViewHolder>(),
    SentReceiverPresenter.OnReceiverNotificationUpdate {

    private lateinit var context: Context
    private val TODAY = "Today"
    private val YESTERDAY = "Yesterday"
    private val TAG = NotificationListAdapter::class.java.simpleName

    private val calendar =
        Calendar.getInstance(Locale.getDefault())

    private val toDay: String
    private val yesterDay: String

    /**
     * toDay and yesterDay are computed once here from the device clock and stay fixed for the
     * adapter's lifetime. setNotificationDateTime compares each row's local date against them.
     */
    init {

        // today's and yesterday's dates as dd-MM-yyyy
        calendar.timeInMillis = System.currentTimeMillis()
        toDay=CommonUtility.changeDateFormat("dd-MM-yyyy", "dd-MM-yyyy", calendar[Calendar.DAY_OF_MONTH].toString() + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.YEAR])
        // Calendar.add rolls the month and year back when needed, so on the first of a month this
        // gives the last day of the previous month.
        calendar.add(Calendar.DATE, -1)
        yesterDay=CommonUtility.changeDateFormat("dd-MM-yyyy", "dd-MM-yyyy", calendar[Calendar.DAY_OF_MONTH].toString() + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.YEAR])
        // Registering here lets presenter callbacks reach this adapter before any row is bound.
        presenter.setOnReceiverNotificationListener(this)
    }

    override fun getItemCount(): Int {
        return sentReceiverTagList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiverViewHolder {
        // context is lateinit and is set only here, so reading it before the first holder is
        // created would throw.
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.notification_list_item_layout, parent, false)

        return ReceiverViewHolder(view)
    }


    override fun onBindViewHolder(holder: ReceiverViewHolder, position: Int) {

        // Any exception while binding is logged and ignored. The holder then keeps whatever it
        // showed before it was recycled.
        try {

            val sentReceiver = sentReceiverTagList[position]

            // set progress bar visibility
            holder.progressBar.visibility = sentReceiver.isShowLoader


            holder.tvUserName.text = sentReceiver.userInfo?.userName?:""


            // set date time
            holder.tvDateTime.text = setNotificationDateTime(sentReceiver.getNotificationDate())


            // sent requests have no accept/decline buttons
            if (!isReceiver) {

                holder.tvAccept.visibility = View.GONE
                holder.tvDecline.visibility = View.GONE
                // For a sent request, status 1 shows the acceptance note and any other status
                // hides it.
                holder.tvAcceptMessage.visibility = if (sentReceiver.getStatus() == 1) View.VISIBLE else View.GONE
                holder.tvMessage.setText(R.string.tag_request_sent)

            } else {

                holder.tvMessage.setText(R.string.sent_you_request)

                // hide accept/decline once approved or met
                if (sentReceiver.getStatus() == 1) {
                    holder.tvAccept.visibility = View.GONE
                    holder.tvDecline.visibility = View.GONE

                } else if (sentReceiver.getMeetStatus() == AppConstants.MeetStatus.MEET_ACCEPTED) {
                    holder.tvAccept.visibility = View.GONE
                    holder.tvDecline.visibility = View.GONE

                } else {
                    // Both buttons show only when status is not 1 and meet status is not
                    // MEET_ACCEPTED. A request with status 2 still shows them.
                    holder.tvAccept.visibility = View.VISIBLE
                    holder.tvDecline.visibility = View.VISIBLE
                }
            }


            // download user image
            ImageProcessor.loadResizedProfilePic(
                holder.civProfilePic,
                sentReceiver.userInfo?.profilePic?:"",
                AppConstants.viewHeightWidth
            )

        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }

    }


    /**
     * The presenter calls this through OnReceiverNotificationUpdate. The status is written only
     * when the loader is being hidden (GONE). While it is VISIBLE, only the loader changes.
     * Example: notificationUpdate(3, View.GONE, 1) on an item with status 0 stores 1, and the
     * rebind of row 3 hides its buttons. position must be a valid index, because a lookup out of
     * range throws here outside any try.
     */
    override fun notificationUpdate(position: Int, visibility: Int, status: Int) {

        // update current status
        sentReceiverTagList[position].isShowLoader = visibility

        if (visibility == View.GONE && sentReceiverTagList[position].getStatus() != status) {
            sentReceiverTagList[position].setStatus(status)
        }
        notifyItemChanged(position)
    }


    inner class ReceiverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val civProfilePic: CircleImageView = itemView.findViewById(R.id.civProfilePic)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val tvDateTime: TextView = itemView.findViewById(R.id.tvDateTime)
        val tvAccept: TextView = itemView.findViewById(R.id.tvAccept)
        val tvAcceptMessage: TextView = itemView.findViewById(R.id.tvAcceptMessage)
        val tvDecline: TextView = itemView.findViewById(R.id.tvDecline)

        init {

            // Listeners are attached only in receiver mode, so in sent mode the hidden buttons
            // never reach onClick.
            if (isReceiver) {
                tvAccept.setOnClickListener(this)
                tvDecline.setOnClickListener(this)
            }

            // set width height for profile icon
            civProfilePic.layoutParams.width = AppConstants.viewHeightWidth
            civProfilePic.layoutParams.height = AppConstants.viewHeightWidth
        }

        override fun onClick(v: View?) {

            if (v == null) return
            try {

                // adapterPosition is -1 (NO_POSITION) if the row was removed or has not been laid
                // out yet. The list lookup then throws, and the catch below logs the error.
                val position = adapterPosition
                val sentReceiver = sentReceiverTagList[position]

                when (v.id) {

                    R.id.tvAccept -> {

                        // A tap is ignored while the loader shows, so another request cannot be
                        // sent before the presenter reports back.
                        if (sentReceiver.isShowLoader == View.GONE) {
                            pageName == TagManagementActivity::class.java.simpleName
                            // Accept sends status 1, the same value that hides the buttons on
                            // rebind.
                            presenter.updateRequestStatus(sentReceiver, 1)
                        }
                    }

                    R.id.tvDecline -> {

                        if (sentReceiver.isShowLoader == View.GONE) {
                            pageName == TagManagementActivity::class.java.simpleName
                            // Decline sends status 2, which leaves the buttons visible after the
                            // rebind.
                            presenter.updateRequestStatus(sentReceiver, 2)
                        }
                    }
                }

            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }

        }

    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" in UTC. Today and yesterday are matched on the local date, as
     * the shown time and the older-date form are.
     */
    private fun setNotificationDateTime(notificationDate: String): String {

        // The converted local date is compared as text with toDay and yesterDay, so both sides
        // must share the same format and padding. For example, a time from the local day before
        // construction reads "Yesterday on " plus hh:mm a, and any other day reads as MM/dd/yyyy
        // plus the time.
        return when (CommonUtility.gmtOrUtcToLocalDate(
            "dd-MM-yyyy",
            notificationDate
        )) {
            toDay -> "$TODAY on ${CommonUtility.gmtOrUtcToLocalDate(
                "hh:mm a",
                notificationDate
            )}"
            yesterDay -> "$YESTERDAY on ${CommonUtility.gmtOrUtcToLocalDate(
                "hh:mm a",
                notificationDate
            )}"
            else -> (CommonUtility.gmtOrUtcToLocalDate("MM/dd/yyyy", notificationDate)
                    + " on " + CommonUtility.gmtOrUtcToLocalDate("hh:mm a", notificationDate))
        }

    }
}
