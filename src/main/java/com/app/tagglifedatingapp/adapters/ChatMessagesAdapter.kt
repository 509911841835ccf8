/*
 * Shows a chat conversation as a RecyclerView list backed by Realm results taken from the
 * listener's messages property. Each row gets one of four layouts, chosen by whether the message
 * is the user's own and whether it is an image. Binding fills in the text, the time, the sent
 * marks, image thumbnails with their upload or download state, and a date header that appears only
 * where the day changes. Today and Yesterday labels come from dates fixed when the adapter is
 * built. notifyData re-reads the listener's results and treats any growth as rows added at
 * position 0. Download and cancel taps go back to the listener with the row position.
 */
package com.app.tagglifedatingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.FileIO
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions
import io.realm.RealmResults
import java.io.File
import java.util.Calendar

class ChatMessagesAdapter(private val onItemClick: OnItemClickListener,
                          private val otherUserProfileImage: String)
    : RecyclerView.Adapter<ChatMessagesAdapter.ChatMessageHolder>() {

    private val TAG = ChatMessagesAdapter::class.java.simpleName
    /**
     * Width of own text bubbles, 70% of the screen: 756 pixels on a 1080-pixel-wide screen.
     */
    private val senderLayoutParams = (ScreenDimensions.getScreenWidth() * 0.7).toInt()
    /**
     * 60% of the screen width (648 on a 1080-pixel screen), used for received text bubbles and as
     * the side of the square image frames.
     */
    private val imageLayoutParams = (ScreenDimensions.getScreenWidth() * 0.6).toInt()
    /**
     * Today and yesterday in MM/dd/yyyy form, computed once in init; getDate compares header dates
     * against them.
     */
    private val toDay: String
    private val yesterDay: String
    /**
     * The current result set, replaced only in notifyData.
     */
    private var messagesResult: RealmResults<ChatMessages> = onItemClick.messages

    init {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        val now = calendar.get(Calendar.DAY_OF_MONTH).toString() + "-" +
                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR)
        toDay = CommonUtility.changeDateFormat("dd-MM-yyyy", "MM/dd/yyyy", now)

        // Calendar rolls month and year as needed, so stepping back from the first of a month
        // gives the last day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, -1)

        val previousDay = calendar.get(Calendar.DAY_OF_MONTH).toString() + "-" +
                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR)
        yesterDay = CommonUtility.changeDateFormat("dd-MM-yyyy", "MM/dd/yyyy", previousDay)
    }

    override fun getItemCount(): Int {
        return messagesResult.size
    }

    /**
     * Mapping: 1 is an own image, 2 own text, 3 a received image, 4 received text. Only isMe == 1
     * counts as own; any other value counts as received.
     */
    override fun getItemViewType(position: Int): Int {
        val chatMessages = messagesResult[position]

        when {
            chatMessages.isMe == 1 -> return if (chatMessages.messageType == "IMAGE") {
                1
            } else {
                2
            }
            chatMessages.messageType == "IMAGE" -> return 3
            else -> return 4
        }
    }

    /**
     * Each type inflates its own layout, and any other value falls back to the received text
     * layout. The holder looks views up by id, so views a layout lacks are null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageHolder {

        val chatMessageHolder: ChatMessageHolder
        val v: View
        when (viewType) {

            1 -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.sender_chat_image_layout, parent, false)
                chatMessageHolder = ChatMessageHolder(v)
            }

            2 -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.sender_chat_message_layout, parent, false)
                chatMessageHolder = ChatMessageHolder(v)
            }

            3 -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.receiver_chat_image_layout, parent, false)
                chatMessageHolder = ChatMessageHolder(v)
            }

            else -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.receiver_chat_message_layout, parent, false)
                chatMessageHolder = ChatMessageHolder(v)
            }
        }

        return chatMessageHolder
    }

    override fun onBindViewHolder(holder: ChatMessageHolder, position: Int) {
        // Any exception, such as a `!!` on a view a layout lacks, ends binding for this row and is
        // only logged.
        try {
            val chatMessages = messagesResult[position]

            holder.tvDateTime?.text = CommonUtility.gmtOrUtcToLocalDate("hh:mm a", chatMessages.createdDate)

            when (getItemViewType(position)) {

                1 -> {
                    val chatMedia = chatMessages.chatMedia
                    val fileName = chatMedia.mediaUrl
                    // Own images live in the sent folder, named by mediaUrl, or by mediaPath when
                    // mediaUrl is empty.
                    val mediaFile = File(FileIO.getSentFolderAbsolutePath(),
                            if (fileName.isEmpty()) chatMedia.mediaPath else fileName)
                    Logs.printMessages(TAG, "$position --- ${mediaFile.absolutePath}")
                    // The image is dimmed to 0.4 unless the local file exists, is a regular file
                    // and is not empty.
                    holder.ivImage?.alpha = if (mediaFile.exists() && !mediaFile.isDirectory && mediaFile.length() > 0) {
                        1f
                    } else {
                        0.4f
                    }

                    // The read icon appears only when the upload status is MediaUploadSuccess.
                    holder.ivIsSent?.setImageResource(if (chatMedia.mediaUploadStatus == AppConstants.MediaStatus.MediaUploadSuccess) {
                        R.drawable.ic_message_read
                    } else {
                        R.drawable.ic_message_sent
                    })

                    // Once a URL exists the thumbnail comes from it; until then it comes from the
                    // local file.
                    if (fileName.isNotEmpty()) {
                        ImageProcessor.loadThumbnailFromUrl(chatMedia.mediaUrl, holder.ivImage!!)
                    } else {
                        ImageProcessor.loadThumbnailFromFile(mediaFile, holder.ivImage!!)
                    }

                    holder.mProgressBar?.visibility = if (chatMedia.mediaUploadStatus == AppConstants.MediaStatus.MediaUploading) View.VISIBLE else View.GONE
                }

                2 -> {
                    // The width is set on every bind because holders are reused across rows of the
                    // same type.
                    holder.llMessage?.layoutParams?.width = senderLayoutParams
                    holder.tvMessage?.text = chatMessages.message
                    isMessageSent(holder.ivIsSent!!, chatMessages.isMessageSent)
                }
                3 -> {
                    val chatMedia = chatMessages.chatMedia
                    // A received image's local copy is expected in the app folder under its
                    // mediaUrl name.
                    val mediaFile = File(FileIO.getAppFolderAbsolutePath(), chatMedia.mediaUrl)

                    holder.tvDownload?.let {
                        // The download button is only shown when the file is missing and no download is running
                        var downloadVisibility = View.GONE
                        when {
                            // A missing file, a directory or an empty file counts as not
                            // downloaded, and the image is dimmed to 0.2.
                            mediaFile.isDirectory || !mediaFile.exists() || mediaFile.length() <= 0L -> {

                                holder.ivImage!!.alpha = 0.2f

                                when (chatMedia.mediaDownloadStatus) {
                                    // While a download runs, cancel and progress show, with
                                    // progress taken from mediaDownloadProgress. In any other
                                    // status the download button is offered instead.
                                    AppConstants.MediaStatus.MediaDownloading, AppConstants.MediaStatus.MediaDownloadInProgress -> {
                                        holder.tvCancel?.visibility = View.VISIBLE
                                        holder.mProgressBar?.visibility = View.VISIBLE
                                        holder.mProgressBar?.progress = chatMedia.mediaDownloadProgress
                                    }

                                    else -> {
                                        holder.mProgressBar?.visibility = View.GONE
                                        holder.tvCancel?.visibility = View.GONE
                                        downloadVisibility = View.VISIBLE
                                    }
                                }
                            }

                            else -> {
                                holder.mProgressBar?.visibility = View.GONE
                                holder.tvCancel?.visibility = View.GONE
                                holder.ivImage!!.alpha = 1f
                            }
                        }

                        it.visibility = downloadVisibility
                    }

                    ImageProcessor.loadThumbnailFromUrl(chatMedia.mediaUrl, holder.ivImage)
                    ImageProcessor.loadProfilePic(holder.civProfilePic!!, otherUserProfileImage)
                }

                4 -> {
                    holder.llMessage?.layoutParams?.width = imageLayoutParams
                    holder.tvMessage?.text = chatMessages.message
                    ImageProcessor.loadProfilePic(holder.civProfilePic!!, otherUserProfileImage)
                }
            }

            // The header compares this message's own MM/dd/yyyy date with the one above it.
            showDateHeader(holder.tvDateHeader!!, position, chatMessages.getDateHeader("MM/dd/yyyy"))

        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * The header shows on row 0 and on any row whose date differs from the row above. Rows dated
     * A, A, B show headers on rows 0 and 2 only.
     */
    private fun showDateHeader(tvDateHeader: TextView,
                               position: Int,
                               date: String) {

        if (position == 0) {
            tvDateHeader.text = getDate(date)
            tvDateHeader.visibility = View.VISIBLE
        } else {
            val dateHeader = messagesResult[position].getDateHeader("MM/dd/yyyy")
            val previousDateHeader = messagesResult[position - 1].getDateHeader("MM/dd/yyyy")
            if (dateHeader == previousDateHeader) {
                tvDateHeader.visibility = View.GONE
            } else {
                tvDateHeader.text = getDate(date)
                tvDateHeader.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A date that matches toDay or yesterDay becomes Today or Yesterday; every other date passes
     * through in MM/dd/yyyy.
     */
    private fun getDate(date: String): String {
        var newDate = date
        if (date == toDay) {
            newDate = "Today"
        } else if (date == yesterDay) {
            newDate = "Yesterday"
        }
        return newDate
    }

    /**
     * Uses the same rule as showDateHeader but returns the label, or an empty string when that row
     * has no header.
     */
    fun isShowDateHeader(position: Int): String {
        val date = messagesResult[position].getDateHeader("MM/dd/yyyy")
        var showDate = ""
        if (position == 0) {
            showDate = getDate(date)
        } else {
            val previousDateHeader = messagesResult[position - 1].getDateHeader("MM/dd/yyyy")
            if (date != previousDateHeader) {
                showDate = getDate(date)
            }
        }
        return showDate
    }

    /**
     * The read icon shows when the message is flagged as sent; otherwise the sent icon shows.
     */
    private fun isMessageSent(ivIsSent: ImageView, isMessageSent: Boolean) {
        ivIsSent.setImageResource(if (isMessageSent) {
            R.drawable.ic_message_read
        } else {
            R.drawable.ic_message_sent
        })
    }

    /**
     * Treats the size growth as new rows at the top: going from 10 to 13 messages inserts
     * positions 0 to 2, then refreshes position 3 so its date header is worked out again. A
     * shrinking list redraws every row.
     */
    fun notifyData() {
        val previousSize = messagesResult.size
        messagesResult = onItemClick.messages
        val count = messagesResult.size - previousSize
        if (count < 0) {
            notifyDataSetChanged()
            return
        }
        // With no growth, count is 0: nothing is inserted and only row 0 is refreshed.
        notifyItemRangeInserted(0, count)
        notifyItemChanged(count)
    }

    /**
     * The host supplies the live message results and handles download and cancel requests by row
     * position.
     */
    interface OnItemClickListener {
        val messages: RealmResults<ChatMessages>
        fun onDownloadFile(position: Int, imageName: String, fileType: String)
        fun onCancelDownload(position: Int)
        fun onCancelUpload(position: Int)
    }

    /**
     * Every view field is nullable because the four layouts do not all contain the same views.
     */
    inner class ChatMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val llMessage: LinearLayout? = itemView.findViewById(R.id.llMessage)
        val mProgressBar: ProgressBar? = itemView.findViewById(R.id.mProgressBar)
        val civProfilePic: CircleImageView? = itemView.findViewById(R.id.civProfilePic)
        val ivImage: ImageView? = itemView.findViewById(R.id.ivImage)
        val tvCancel: TextView? = itemView.findViewById(R.id.tvCancel)
        val tvDownload: TextView? = itemView.findViewById(R.id.tvDownload)
        val tvDateHeader: TextView? = itemView.findViewById(R.id.tvDateHeader)
        val tvMessage: TextView? = itemView.findViewById(R.id.tvMessage)
        val tvDateTime: TextView? = itemView.findViewById(R.id.tvDateTime)
        val ivIsSent: ImageView? = itemView.findViewById(R.id.ivIsSent)

        init {
            // Image frames are made square at imageLayoutParams on each side.
            itemView.findViewById<FrameLayout>(R.id.flImageLayout)?.let {
                it.layoutParams.height = imageLayoutParams
                it.layoutParams.width = imageLayoutParams
            }
            mProgressBar?.progress = 0
            tvCancel?.setOnClickListener(this)
            ivImage?.setOnClickListener(this)
            tvDownload?.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            try {
                // The lookup sits inside the try, so a row with no current position (-1) ends in a
                // logged exception rather than a callback.
                val position = adapterPosition
                val chatMessages = messagesResult[position] ?: return
                when (view?.id) {
                    R.id.tvDownload -> {
                        // Passes mediaUrl as the file name and messageType as the file type.
                        onItemClick.onDownloadFile(position,
                                chatMessages.chatMedia.mediaUrl,
                                chatMessages.messageType)
                    }

                    R.id.tvCancel -> {
                        // Cancel puts the row back into its download state at once, before the
                        // listener is told.
                        mProgressBar?.visibility = View.GONE
                        mProgressBar?.progress = 0
                        tvCancel!!.visibility = View.GONE
                        tvDownload!!.visibility = View.VISIBLE
                        onItemClick.onCancelDownload(position)
                    }
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }
}
