/*
 * Shows one row per chat partner from a Realm result set. At bind time it asks the presenter for
 * that user's latest message and unread count. Today's and yesterday's dates are fixed once in
 * init as MM/dd/yyyy strings, and getLastMessageDate compares each message's date header against
 * them to choose a clock time, "Yesterday" or the plain date. Tapping a row hands the bound user
 * back to the presenter to open the conversation.
 */
package com.app.tagglifedatingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.ChatMessages
import com.app.tagglifedatingapp.models.ChatUser
import com.app.tagglifedatingapp.ui.fragments.chatusers.presenter.ChatConversionsPresenter
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions
import io.realm.RealmResults
import java.util.Calendar

class ChatUsersAdapter(
        private val presenter: ChatConversionsPresenter,
        private val userList: RealmResults<ChatUser>
) : androidx.recyclerview.widget.RecyclerView.Adapter<ChatUsersAdapter.ChatUserHolder>() {
    private val TAG = ChatUsersAdapter::class.java.simpleName
    /**
     * Avatar side in pixels, 11% of the screen height; on a 2000 px tall screen (2000 *
     * .11).toInt() gives 220. It sizes every holder's image and is also the load size.
     */
    private val viewHeightWidth : Int = (ScreenDimensions.screenHeight * .11).toInt()
    private val ConvertToFormat="MM/dd/yyyy"
    /**
     * Both day strings are set only in init, so they keep the day on which the adapter was built.
     */
    private val toDay : String
    private val yesterDay : String


    init {
        val mCalendar = Calendar.getInstance()
        mCalendar.timeInMillis=System.currentTimeMillis()
        // Calendar.MONTH is zero-based, hence the +1. The parts are joined without zero padding,
        // e.g. day 5 of month index 2 yields "5-3-" and then the year, which is reformatted from
        // the dd-MM-yyyy pattern to ConvertToFormat.
        var dateStr=mCalendar.get(Calendar.DATE).toString()+"-"
        dateStr+=(mCalendar.get(Calendar.MONTH)+1).toString()+"-"
        dateStr+=mCalendar.get(Calendar.YEAR).toString()
        toDay= CommonUtility.changeDateFormat("dd-MM-yyyy",ConvertToFormat,dateStr)

        // Calendar is lenient by default, so stepping day 1 back to 0 rolls over to the last day
        // of the previous month (and year) when the fields are read again.
        mCalendar[Calendar.DATE] = mCalendar[Calendar.DATE] - 1;
        dateStr=mCalendar.get(Calendar.DATE).toString()+"-"
        dateStr+=(mCalendar.get(Calendar.MONTH)+1).toString()+"-"
        dateStr+=mCalendar.get(Calendar.YEAR).toString()
        yesterDay=CommonUtility.changeDateFormat("dd-MM-yyyy",ConvertToFormat,dateStr)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatUserHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_user_list_item_layout, parent, false)
        return ChatUserHolder(view)
    }

    override fun onBindViewHolder(holder: ChatUserHolder, position: Int) {
        try {
            val user = userList[position]
            // A missing user falls back to id 0 and empty strings rather than skipping the row.
            val userId = user?.getUserId() ?: 0
            holder.tvUserName.text=user?.getUserName()?:""

            val message = presenter.getLastMessageOfUser(userId)
            when (message) {
                // With no stored message the row shows the user's own date, reformatted from
                // yyyy-MM-dd HH:mm:ss, and hides the badge.
                null -> {
                    holder.tvLastMessage.text=""
                    holder.tvDateTime.text=CommonUtility.changeDateFormat("yyyy-MM-dd HH:mm:ss",ConvertToFormat,user?.getDate()?:"")
                    holder.tvBadge.visibility = View.GONE
                }
                else -> {
                    holder.tvLastMessage.text=if (message.messageType=="IMAGE")"Photo" else message.message
                    holder.tvDateTime.text=getLastMessageDate(message)
                    val unreadMessageCount = presenter.getUnreadMessagesCount(userId)
                    // An unread count above zero highlights the preview and shows the count in the
                    // badge. Zero resets both, which matters because holders are recycled.
                    when {
                        unreadMessageCount>0 ->{
                            holder.tvLastMessage.setTextColor(ContextCompat.getColor(holder.tvLastMessage.context, R.color.colorPrimary))
                            holder.tvBadge.visibility=View.VISIBLE
                            holder.tvBadge.text=unreadMessageCount.toString()
                        }
                        else -> {
                            holder.tvLastMessage.setTextColor(ContextCompat.getColor(holder.tvLastMessage.context, android.R.color.darker_gray))
                            holder.tvBadge.visibility = View.GONE
                        }
                    }
                }
            }
            ImageProcessor.loadResizedProfilePic(holder.civProfilePic,
                    user?.getProfilePic()?:"", viewHeightWidth)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    inner class ChatUserHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val civProfilePic : CircleImageView =itemView.findViewById(R.id.profile_pic)
        val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        val tvDateTime : TextView = itemView.findViewById(R.id.tvDateTime)
        val tvLastMessage : TextView= itemView.findViewById(R.id.tvLastMessage)
        val tvBadge : TextView= itemView.findViewById(R.id.tvBadge)


        /**
         * Only the llChatUser container receives clicks, and the avatar is sized once per holder
         * rather than on every bind.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.llChatUser).setOnClickListener(this)

            civProfilePic.layoutParams.width=viewHeightWidth
            civProfilePic.layoutParams.height=viewHeightWidth
        }

        override fun onClick(view: View?) {
            try {
                val position = adapterPosition
                val chatUser = userList[position]
                if (chatUser != null) {
                    // The click is forwarded only when the position resolves to a user and the tap
                    // came from the row container.
                    if(view?.id==R.id.llChatUser) {
                        presenter.gotoChattingPage(chatUser)
                    }
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }

        }
    }

    /**
     * Returns the message's MM/dd/yyyy header, except that a match with toDay becomes the local
     * hh:mm a time of createdDate and a match with yesterDay becomes "Yesterday".
     */
    private fun getLastMessageDate(message: ChatMessages): String? {
        var chatDate: String? = message.getDateHeader(ConvertToFormat)
        if (chatDate == toDay) {
            chatDate =CommonUtility.gmtOrUtcToLocalDate(
                    "hh:mm a",message.createdDate)
        } else if (chatDate == yesterDay) {
            chatDate ="Yesterday"
        }
        return chatDate
    }
}
