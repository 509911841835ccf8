/*
 * Shows a read-only list of Users as rows with a profile picture, a name and a block/unblock icon.
 * onBindViewHolder reads each row's state from usersList by position. Each holder sends taps on
 * the row and on the icon to one onClick, which tells them apart by view id. Row taps go straight
 * to OnItemClickListener.onItemClick, while icon taps first open a confirmation dialog and call
 * onBlockUnblockUser only when it is confirmed. The adapter never changes the list itself, so the
 * caller must update the data and notify the adapter.
 */
package com.app.tagglifedatingapp.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.CircleImageView
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs

class NearbyUsersAdapter(private val usersList: List<Users>, val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<NearbyUsersAdapter.UsersHolder>() {
    private val TAG = NearbyUsersAdapter::class.java.simpleName
    override fun getItemCount(): Int {
        return usersList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsersHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.nearby_users_list_item_layout, parent, false)
        return UsersHolder(view)
    }

    override fun onBindViewHolder(holder: UsersHolder, position: Int) {
        try {
            val user = usersList[position]
            holder.tvUserName.text = user.userName
            // Blur mask filters are not drawn under hardware acceleration, so the name view is
            // switched to a software layer before the filter is set; the filter is also cleared
            // for tagged users because recycled holders would otherwise keep the blur.
            holder.tvUserName.setLayerType(View.LAYER_TYPE_SOFTWARE, holder.tvUserName.paint)
            // Names of users who are not tagged are shown blurred
            holder.tvUserName.paint.maskFilter = if (user.isTagged() != "1") AppConstants.blurText else null
            // Only the exact value "0" counts as not blocked here; any other value, including
            // null, gets the unblock icon and the gray background.
            if (user.isBlock == "0") {
                holder.ivBlockUnblock.setImageResource(R.drawable.ic_block)
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.background_light))
            } else {
                holder.ivBlockUnblock.setImageResource(R.drawable.ic_unblobk)
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
            }
            // Uses the same viewHeightWidth that the holder forces on the picture's layout params,
            // so the loaded bitmap matches the view size.
            ImageProcessor.loadResizedProfilePic(holder.civProfilePic, user.profilePic, AppConstants.viewHeightWidth)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, user: Users)
        fun onBlockUnblockUser(position: Int, user: Users)
    }

    /**
     * Inner, so clicks can read usersList and reach onItemClickListener directly.
     */
    inner class UsersHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val civProfilePic = itemView.findViewById<CircleImageView>(R.id.civProfilePic)
        val tvUserName = itemView.findViewById<TextView>(R.id.tvUserName)
        val ivBlockUnblock = itemView.findViewById<ImageView>(R.id.ivBlockUnblock)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)

        init {
            itemView.findViewById<LinearLayout>(R.id.llUser).setOnClickListener(this)
            ivBlockUnblock.setOnClickListener(this)
            civProfilePic.layoutParams.width = AppConstants.viewHeightWidth
            civProfilePic.layoutParams.height = AppConstants.viewHeightWidth
        }

        override fun onClick(view: View?) {
            if (view == null) return
            try {
                // adapterPosition is read at tap time rather than at bind time. It is -1 while the
                // item is being removed, and the resulting index failure is caught and logged
                // below.
                val currentPosition = adapterPosition
                val user = usersList[currentPosition]
                when (view.id) {
                    R.id.llUser -> onItemClickListener.onItemClick(currentPosition, user)
                    R.id.ivBlockUnblock -> showAlertMessage(view.context, currentPosition, user)
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }

        /**
         * Title, message and confirm label all depend on isBlock == "1". The listener is called
         * only from the positive button and gets the position captured when the icon was tapped.
         */
        private fun showAlertMessage(context: Context, position: Int, user: Users) {
            AlertDialog.Builder(context)
                .setTitle(if (user.isBlock == "1") R.string.unbentch else R.string.bentch)
                .setMessage(if (user.isBlock == "1") R.string.unbentch_alert_message else R.string.bentch_alert_message)
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(if (user.isBlock == "1") R.string.unbentch1 else R.string.bentch1) { dialog, _ ->
                    dialog.dismiss()
                    onItemClickListener.onBlockUnblockUser(position, user)
                }
                .create()
                .show()
        }
    }
}
