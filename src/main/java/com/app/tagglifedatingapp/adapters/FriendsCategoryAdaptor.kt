/*
 * Renders friend categories as toggleable labels that act as a single choice. Tapping one flips
 * its isSelected flag and redraws it, then clears and refreshes every other selected entry.
 * Styling comes from changeSelectionView, whose icon is picked by list position. The selection
 * lives in the FriendCategory objects themselves, so getSelectedCategory reads back whatever the
 * taps left.
 */
package com.app.tagglifedatingapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.FriendCategory
import com.app.tagglifedatingapp.utility.Logs

class FriendsCategoryAdaptor(
        private val friendCategoryList: List<FriendCategory>
) : androidx.recyclerview.widget.RecyclerView.Adapter<FriendsCategoryAdaptor.FriendsHolder>() {
    private val TAG=FriendsCategoryAdaptor::class.java.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.friend_type_item_layout, parent, false)
        return FriendsHolder(view)
    }

    override fun getItemCount(): Int {
        return friendCategoryList.size
    }

    override fun onBindViewHolder(holder: FriendsHolder, position: Int) {
        try {
            val friendCategory = friendCategoryList[position]
            holder.tvFriendType.text = friendCategory.getText()
            val isSelected = friendCategory.isSelected
            changeSelectionView(holder.tvFriendType,position, isSelected)
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    /**
     * Selected labels get light text, a filled blue background and the selected icon; unselected
     * ones get primary-colored text, a blue outline and the plain icon.
     */
    private fun changeSelectionView(textView: TextView, position: Int, isSelected: Boolean) {
        textView.setTextColor(ContextCompat.getColor(textView.context, when {
            isSelected -> android.R.color.background_light
            else -> R.color.colorPrimary
        }))
        val imageId= getDrawable(position, isSelected)
        textView.setCompoundDrawablesWithIntrinsicBounds(imageId,
                0, 0, 0)
        textView.setBackgroundResource(if (isSelected) R.drawable.rounded_corners_blue_background_1 else R.drawable.rounded_corners_blue_stroke)

    }

    inner class FriendsHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val tvFriendType: TextView = itemView.findViewById(R.id.tvFriendType)

        init {
            tvFriendType.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            try {
                val position = adapterPosition
                val friendCategory=friendCategoryList[position]
                val id = view.id
                if (id == R.id.tvFriendType) {
                    // Tapping the label that is already selected deselects it, so the list can end
                    // with nothing selected.
                    friendCategory.isSelected=!friendCategory.isSelected
                    changeSelectionView(tvFriendType,position, friendCategory.isSelected)
                    // Matching is by id, so entries sharing the tapped entry's id stay as they
                    // are; each other selected entry is cleared and redrawn through
                    // notifyItemChanged.
                    val categoryList= friendCategoryList.filter { it.isSelected&& it.id!=friendCategory.id}
                    for (category in categoryList){
                        val index = friendCategoryList.indexOf(category)
                        friendCategoryList[index].isSelected=false
                        notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }

        }

    }

    /**
     * Returns the first selected category as [id, text], e.g. a selected category with id 3 gives
     * ["3", its text]; with none selected it gives ["0", ""].
     */
    fun getSelectedCategory(): Array<String> {
        val categoryList = friendCategoryList.filter { it.isSelected }
        return arrayOf(if (categoryList.isNotEmpty()) categoryList[0].id.toString() else "0",
                if (categoryList.isNotEmpty()) categoryList[0].getText() else "")
    }

    // Icon resource for the category at the given position, or 0 for none
    private fun getDrawable(pos: Int, isSelected: Boolean): Int {
        // Icons follow the position, not the category id, so only the first four rows get one and
        // the list order must match look_friend, parents, family, couple.
        return when (pos){
            0 ->{
                when {
                    isSelected -> R.drawable.ic_look_friend_selected
                    else -> R.drawable.ic_look_friend_dis_selected
                }
            }
            1 ->{
                when {
                    isSelected ->R.drawable.ic_parents_selected
                    else -> R.drawable.ic_parents_dis_selected
                }
            }
            2 ->{
                when {
                    isSelected -> R.drawable.ic_family_selected
                    else ->R.drawable.ic_family_dis_selected
                }
            }
            3 ->{
                when {
                    isSelected ->R.drawable.ic_couple_selected
                    else -> R.drawable.ic_couple_dis_selected
                }
            }
            else -> 0
        }
    }
}
