/*
 * Shows notifications as rows with the sender's picture and name, a message chosen by nType, a
 * relative date label and, for incoming requests, Accept/Decline buttons. The adapter works out
 * today's and yesterday's local date strings once, at construction. It also registers itself with
 * NotificationPresenter as the OnPositionUpdate callback. Accept/Decline taps call
 * presenter.updateRequestStatus. The presenter reports progress back through
 * updateLoaderVisibility, which edits the model in place and redraws that row. Date labels compare
 * against the day the adapter was created, not the day of binding.
 */
package com.app.tagglifedatingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.model.NotificationRepository
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.presenter.NotificationPresenter
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import java.util.Calendar
import java.util.Locale

class NotificationListAdapter(private val presenter: NotificationPresenter, private val notificationList: MutableList<NotificationRepository.NotificationModel>) : RecyclerView.Adapter<NotificationListAdapter.NotificationHolder>(), NotificationPresenter.OnPositionUpdate {
    private val TODAY = "Today"
    private val YESTERDAY = "Yesterday"
    private val TAG = NotificationListAdapter::class.java.simpleName
    private val calendar = Calendar.getInstance(Locale.getDefault())
    private val toDay: String
    private val yesterDay: String

    init {
        calendar.timeInMillis = System.currentTimeMillis()
        // The raw string has unpadded fields: day 5 with Calendar month index 2 gives "5-3-" plus
        // the year, since MONTH is zero-based. It is run through changeDateFormat with
        // "dd-MM-yyyy" as both input and output pattern before being compared with converted
        // notification dates.
        toDay = CommonUtility.changeDateFormat("dd-MM-yyyy", "dd-MM-yyyy", calendar.get(Calendar.DAY_OF_MONTH).toString() + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR))
        // Calendar rolls the month and year as needed, so on the 1st this yields the last day of
        // the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        yesterDay = CommonUtility.changeDateFormat("dd-MM-yyyy", "dd-MM-yyyy", calendar.get(Calendar.DAY_OF_MONTH).toString() + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR))

        // From construction on, the presenter holds this adapter as its position-update callback,
        // so loader changes can reach these rows.
        presenter.setonPositionUpdate(this)
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_list_item_layout, parent, false)
        return NotificationHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        try {
            val notification = notificationList[position]
            // The loader shows while an accept or decline request for this row is in progress.
            holder.progressBar.visibility = if (notification.isShowLoader) View.VISIBLE else View.GONE
            holder.tvUserName.text = notification.getUserName()
            holder.tvDateTime.text = setNotificationDateTime(notification)
            // Every branch sets both buttons' visibility because holders are recycled. Only
            // SEND_REQUEST shows them, and unknown types get an empty message.
            when (notification.nType) {
                "SEND_REQUEST" -> {
                    holder.tvMessage.setText(R.string.sent_you_request)
                    holder.tvAccept.visibility = View.VISIBLE
                    holder.tvDecline.visibility = View.VISIBLE
                }
                "REQUEST_ACCEPT" -> {
                    holder.tvMessage.setText(R.string.request_accepted)
                    holder.tvAccept.visibility = View.GONE
                    holder.tvDecline.visibility = View.GONE
                }
                "CHAT_MESSAGE" -> {
                    holder.tvMessage.setText(R.string.sent_you_message)
                    holder.tvAccept.visibility = View.GONE
                    holder.tvDecline.visibility = View.GONE
                }
                else -> {
                    holder.tvMessage.text = ""
                    holder.tvAccept.visibility = View.GONE
                    holder.tvDecline.visibility = View.GONE
                }
            }
            ImageProcessor.loadResizedProfilePic(holder.civProfilePic, notification.getProfilePic(), AppConstants.viewHeightWidth)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * The UTC timestamp is converted to the local "dd-MM-yyyy" date and matched against toDay and
     * yesterDay. A match gives a label such as "Today on 09:15 PM". Otherwise the result takes the
     * form "MM/dd/yyyy on hh:mm a". The same timestamp is converted up to three times per bind.
     */
    private fun setNotificationDateTime(notification: NotificationRepository.NotificationModel): String {
        var requestedDate = CommonUtility.gmtOrUtcToLocalDate("dd-MM-yyyy", notification.requestedDate)
        if (requestedDate == toDay) {
            requestedDate = "$TODAY on ${CommonUtility.gmtOrUtcToLocalDate("hh:mm a", notification.requestedDate)}"
        } else if (requestedDate == yesterDay) {
            requestedDate = "$YESTERDAY on ${CommonUtility.gmtOrUtcToLocalDate("hh:mm a", notification.requestedDate)}"
        } else {
            val date = CommonUtility.gmtOrUtcToLocalDate("MM/dd/yyyy", notification.requestedDate)
            val time = CommonUtility.gmtOrUtcToLocalDate("hh:mm a", notification.requestedDate)
            requestedDate = "$date on $time"
        }
        return requestedDate
    }

    /**
     * Called by the presenter with a list index. When the loader is hidden and status differs from
     * getRequestStatus(), nType takes the status. REQUEST_ACCEPT then rebinds as "request
     * accepted" with no buttons, while REQUEST_DECLINE falls into the blank-message branch.
     * notifyItemChanged rebinds only that row.
     */
    override fun updateLoaderVisibility(position: Int, visibility: Boolean, status: String) {
        notificationList[position].isShowLoader = visibility
        if (!visibility && notificationList[position].getRequestStatus() != status) {
            notificationList[position].nType = status
        }
        notifyItemChanged(position)
    }

    inner class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The !! makes a layout that lacks any of these ids fail as soon as the holder is created.
         */
        val civProfilePic = itemView.findViewById<CircleImageView>(R.id.civProfilePic)!!
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)!!
        val tvUserName = itemView.findViewById<TextView>(R.id.tvUserName)!!
        val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)!!
        val tvDateTime = itemView.findViewById<TextView>(R.id.tvDateTime)!!
        val tvAccept = itemView.findViewById<TextView>(R.id.tvAccept)!!
        val tvDecline = itemView.findViewById<TextView>(R.id.tvDecline)!!

        init {
            tvAccept.setOnClickListener(this)
            tvDecline.setOnClickListener(this)
            civProfilePic.layoutParams.width = AppConstants.viewHeightWidth
            civProfilePic.layoutParams.height = AppConstants.viewHeightWidth
        }

        override fun onClick(view: View?) {
            if (view == null) return
            try {
                // If the row is being removed, this is -1. The failed list lookup is caught and
                // logged, so the tap is dropped.
                val currentPosition = adapterPosition
                val notification = notificationList[currentPosition]
                when (view.id) {
                    R.id.tvAccept -> {
                        // Taps are ignored while this row's loader is showing, so a second request
                        // is not sent for the same notification.
                        if (!notification.isShowLoader) {
                            presenter.updateRequestStatus(notification, "REQUEST_ACCEPT")
                        }
                    }
                    R.id.tvDecline -> {
                        if (!notification.isShowLoader) {
                            presenter.updateRequestStatus(notification, "REQUEST_DECLINE")
                        }
                    }
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

}
