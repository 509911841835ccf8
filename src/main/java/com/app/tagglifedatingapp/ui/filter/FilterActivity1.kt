/*
 * Filter screen for age range, distance, gender (male, female or both) and what the user is
 * looking for (friends with an optional category, or romantic). initView seeds every control from
 * the stored filter preferences, then all taps go through onClick. Gender choice is tracked in
 * selectedGender by removeAndSelect and removeGenderSelection, and looking-for choice in
 * selectedLookingFor and selectedType by changeLookingForBackground. The Friends row opens a
 * category picker and onActivityResult stores the chosen category. Apply hands everything to the
 * shared presenter and closes, except for login type 3, which gets a guest message.
 */
package com.app.tagglifedatingapp.ui.filter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.fragments.home.presenter.HomeViewPresenter
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryActivity
import com.app.tagglifedatingapp.utility.AppConstants
import kotlinx.android.synthetic.main.activity_filter.*

class FilterActivity1 : BaseActivity(), View.OnClickListener {
    // Shared instance from getInstance; this screen only calls applyFilter on it.
    private val presenter = HomeViewPresenter.getInstance()
    // Set to llBoth in initView before any gender click can run, so removeAndSelect always has a
    // previous choice to compare against and clear.
    private lateinit var selectedGender: LinearLayout
    // Stays null until the first looking-for row is chosen.
    private var selectedLookingFor: LinearLayout? = null
    // Holds 1 for romantic and 0 for friends or for no looking-for choice; sent as is to
    // applyFilter.
    private var selectedType = 0
    // Zero means no friend category; a non-zero value comes from the picker result or the stored
    // filter.
    private var friendCategoryId = 0
    // Read when the object is built, before onCreate; initView overwrites it when a stored
    // category id is non-zero.
    private var friendCategoryText = preference.filterFriendCategoryText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        // Only a starting value, because initView calls changeLookingForBackground, which sets it
        // again.
        selectedType = preference.filterIsRomantic
        setupToolbar()
        initView()
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.llFriends -> {
                // Passes the current category id as a string so the picker can mark it. Code 141
                // is used both as the request code and as the result code that onActivityResult
                // expects.
                val categoryIntent = Intent(this@FilterActivity1, FriendsCategoryActivity::class.java)
                categoryIntent.putExtra("id", friendCategoryId.toString())
                startActivityForResult(categoryIntent, AppConstants.SELECT_FRIENDS_CATEGORY)
            }
            R.id.tvReset -> resetFilter()
            R.id.llMale -> removeAndSelect(llMale, tvMale, ivMale)
            R.id.llFeMale -> removeAndSelect(llFeMale, tvFeMale, ivFeMale)
            R.id.llBoth -> removeAndSelect(llBoth, tvBoth, ivBoth)
            // Clears any friend category so it is not sent along with a romantic filter.
            R.id.llRomantic -> {
                friendCategoryId = 0
                friendCategoryText = ""
                tvFriendCategory.visibility = View.GONE
                tvFriendCategory.text = ""
                changeLookingForBackground(llRomantic, 1)
            }
            R.id.btnApply -> {
                // Login type 3 is treated as a guest and cannot apply filters.
                if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
                    // Null seekbar values fall back to "20", "50" and "5". Gender is the
                    // upper-cased label of the selected option, and Both sends an empty string.
                    presenter.applyFilter(
                            ageSeekbar.selectedMinValue?.toString() ?: "20",
                            ageSeekbar.selectedMaxValue?.toString() ?: "50",
                            when (selectedGender.id) {
                                llFeMale.id -> tvFeMale.text.toString().toUpperCase()
                                llMale.id -> tvMale.text.toString().toUpperCase()
                                else -> ""
                            },
                            distanceSeekbar.selectedMinValue?.toString() ?: "5",
                            selectedType,
                            friendCategoryId,
                            friendCategoryText

                    )
                    finish()
                } else {
                    showGuestLoginMessage()
                }
            }
            R.id.ivBack -> finish()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result carrying data, with both request and result code 141, is handled.
        if (data != null && requestCode == AppConstants.SELECT_FRIENDS_CATEGORY
                && resultCode == AppConstants.SELECT_FRIENDS_CATEGORY) {
            val categoryId = data.getStringExtra("id")
            val name = data.getStringExtra("friend_category_name")

            // A missing or empty id, an id of "0", or a missing or empty name clears the category
            // and repaints the Friends row as unselected.
            if (categoryId == null || categoryId.isEmpty() || categoryId == "0" || name == null || name.isEmpty()) {
                friendCategoryId = 0
                friendCategoryText = ""
                tvFriendCategory.text = ""
                tvFriendCategory.visibility = View.GONE
                llFriends.isSelected = false
                disSelectionLookingFor(llFriends)
            } else {
                friendCategoryId = categoryId.toInt()
                friendCategoryText = name
                tvFriendCategory.text = name
                tvFriendCategory.visibility = View.VISIBLE
                // The row is only selected when it is not already selected, because
                // changeLookingForBackground toggles a row that is the current choice and would
                // otherwise switch it off.
                if (llFriends.isSelected.not()) changeLookingForBackground(llFriends, 0)
            }
        }
    }

    // Shows the title and the Reset action and turns the back icon into a close icon; both clicks
    // go to onClick.
    private fun setupToolbar() {
        tvFilter.visibility = View.VISIBLE

        ivBack.setImageResource(R.drawable.ic_close_white)
        ivBack.setOnClickListener(this)

        tvReset.visibility = View.VISIBLE
        tvReset.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {

        // Age range is 18 to 100 with a minimum gap of 5 between thumbs, and the thumbs start at
        // the stored filter ages.
        ageSeekbar.setCornerRadius(10f)
                .setBarColor(ContextCompat.getColor(this, R.color.background1))
                .setBarHighlightColorMode(1)
                .setBarHighlightGradientStart(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setBarHighlightGradientEnd(ContextCompat.getColor(this, R.color.colorPrimary))
                .setMinValue(AgeLimit.MinAge)
                .setMaxValue(AgeLimit.MaxAge)
                .setGap(AgeLimit.AgeGap)
                .setDataType(2)
                .setMinStartValue(preference.getFilterMinAge().toFloat())
                .setMaxStartValue(preference.getFilterMaxAge().toFloat())
                .setLeftThumbDrawable(R.drawable.ic_thumb)
                .setLeftThumbHighlightDrawable(R.drawable.ic_thumb)
                .setRightThumbDrawable(R.drawable.ic_thumb)
                .setRightThumbHighlightDrawable(R.drawable.ic_thumb)
                .setDataType(2)
                .apply()

        // set listener
        ageSeekbar.setOnRangeSeekbarChangeListener { minValue, maxValue -> tvAgeRange.text = minValue?.toString()?.plus(" - ") + maxValue?.toString() }

        // Distance moves in steps of 1 and starts at the stored filter distance.
        distanceSeekbar
                .setSteps(1f)
                .setMinStartValue(preference.getFilterDistance().toFloat())
                .apply()

        // For example, a value of 5 shows "5 miles".
        distanceSeekbar.setOnSeekbarChangeListener { value -> tvDistance.text = "${value?.toString()} miles" }

        llMale.setOnClickListener(this)
        llFeMale.setOnClickListener(this)
        btnApply.setOnClickListener(this)

        llFriends.setOnClickListener(this)
        llRomantic.setOnClickListener(this)

        // Both is marked selected and held in selectedGender first, so the performClick calls
        // below go through removeAndSelect and clear it properly.
        llBoth.isSelected = true
        llBoth.setOnClickListener(this)
        selectedGender = llBoth

        // Compared case-insensitively with the localized labels; any other stored value leaves
        // Both selected.
        when (preference.getFilterGender().toLowerCase()) {
            getString(R.string.male).toLowerCase() -> {
                llMale.performClick()
            }
            getString(R.string.female).toLowerCase() -> {
                llFeMale.performClick()
            }
        }

        val isRomantic = preference.filterIsRomantic
        // 0 selects Friends and 1 selects Romantic; any other value leaves neither selected and
        // selectedType at its stored value.
        when (isRomantic) {
            0 -> changeLookingForBackground(llFriends, 0)
            1 -> changeLookingForBackground(llRomantic, 1)
        }

        // The stored category is restored only in friends mode and only when its id is non-zero.
        if (isRomantic == 0 && preference.filterFriendCategoryId != 0) {
            friendCategoryId = preference.filterFriendCategoryId
            friendCategoryText = preference.filterFriendCategoryText
            tvFriendCategory.text = friendCategoryText
            tvFriendCategory.visibility = View.VISIBLE
        }
    }

    // Tapping the option that is already chosen returns at once. Otherwise the tapped option is
    // painted by its current flag, marked selected, and then removeGenderSelection clears the
    // previous option. That call must come before selectedGender is reassigned, or it would clear
    // the new choice.
    private fun removeAndSelect(lLayout: LinearLayout, textView: TextView, imageView: ImageView) {
        if (selectedGender.id == lLayout.id) {
            return
        }

        if (lLayout.isSelected) {
            lLayout.setBackgroundResource(R.drawable.rounded_corners_blue_stroke)
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            imageView.setImageResource(
                    when (lLayout.id) {
                        R.id.llFeMale -> R.drawable.ic_female_dis_selected
                        R.id.llMale -> R.drawable.ic_male_dis_selected
                        else -> R.drawable.ic_both_dis_selected
                    }
            )
        } else {
            lLayout.setBackgroundResource(R.drawable.rounded_corners_blue_background_1)
            textView.setTextColor(ContextCompat.getColor(this, android.R.color.background_light))
            imageView.setImageResource(
                    when (lLayout.id) {
                        R.id.llFeMale -> R.drawable.ic_female_selected
                        R.id.llMale -> R.drawable.ic_male_selected
                        else -> R.drawable.ic_both_selected
                    }

            )
        }
        lLayout.isSelected = true
        removeGenderSelection()
        selectedGender = lLayout
    }


    // Repaints whatever selectedGender holds at the moment in the outline style; the else branch
    // covers Both.
    private fun removeGenderSelection() {
        selectedGender.isSelected = false
        selectedGender.setBackgroundResource(R.drawable.rounded_corners_blue_stroke)

        when (selectedGender.id) {
            R.id.llMale -> {
                tvMale.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                ivMale.setImageResource(R.drawable.ic_male_dis_selected)
            }
            R.id.llFeMale -> {
                tvFeMale.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                ivFeMale.setImageResource(R.drawable.ic_female_dis_selected)
            }
            else -> {
                tvBoth.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                ivBoth.setImageResource(R.drawable.ic_both_dis_selected)
            }
        }
    }

    // Unpaints the previous looking-for row and resets the type to 0; the caller then sets the new
    // row and type.
    private fun removeLookingForSelection() {
        if (selectedLookingFor != null) {

            selectedLookingFor!!.isSelected = false
            disSelectionLookingFor(selectedLookingFor!!)
            selectedType = 0
        }
    }

    // Handles three cases. If the same row is tapped, its selection flips and the type becomes
    // isRomantic when selected, or 0 when not. If a different row is tapped, the new row is
    // painted, the old one is cleared, and the type is set; for example, with Friends selected,
    // tapping Romantic ends with type 1. With nothing selected yet, the row is simply painted and
    // selected.
    private fun changeLookingForBackground(lLayout: LinearLayout, isRomantic: Int) {

        when {
            selectedLookingFor != null && selectedLookingFor!!.id == lLayout.id -> {
                lLayout.isSelected = !lLayout.isSelected
                if (lLayout.isSelected) {
                    selectionLookingFor(lLayout)
                    selectedLookingFor = lLayout
                    selectedType = isRomantic
                } else {
                    disSelectionLookingFor(lLayout)
                    selectedLookingFor = lLayout
                    selectedType = 0
                }
            }
            selectedLookingFor != null && selectedLookingFor!!.id != lLayout.id -> {
                // The row is painted according to its state before this call, then marked
                // selected.
                if (lLayout.isSelected) disSelectionLookingFor(lLayout) else selectionLookingFor(lLayout)
                removeLookingForSelection()
                lLayout.isSelected = true
                selectedLookingFor = lLayout
                selectedType = isRomantic

            }
            selectedLookingFor == null -> {
                if (lLayout.isSelected) disSelectionLookingFor(lLayout) else selectionLookingFor(lLayout)
                lLayout.isSelected = true
                selectedLookingFor = lLayout
                selectedType = isRomantic
            }
        }
    }

    // Selecting Friends also shows the category label.
    private fun selectionLookingFor(lLayout: LinearLayout) {
        lLayout.setBackgroundResource(R.drawable.rounded_corners_blue_background_1)
        when (lLayout.id) {
            R.id.llFriends -> {
                tvFriends.setTextColor(ContextCompat.getColor(this, android.R.color.background_light))
                ivFriends.setImageResource(R.drawable.ic_friend_selected)
                ivNext.setImageResource(R.drawable.ic_next_white)

                tvFriendCategory.visibility = View.VISIBLE

            }
            R.id.llRomantic -> {
                tvRomantic.setTextColor(ContextCompat.getColor(this, android.R.color.background_light))
                ivRomantic.setImageResource(R.drawable.ic_romantic_selected)
            }
        }
    }

    // Deselecting Friends also hides the category label.
    private fun disSelectionLookingFor(lLayout: LinearLayout) {
        lLayout.setBackgroundResource(R.drawable.rounded_corners_blue_stroke)
        when (lLayout.id) {
            R.id.llFriends -> {
                tvFriends.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                ivFriends.setImageResource(R.drawable.ic_friend_dis_selected)
                ivNext.setImageResource(R.drawable.ic_next_blue)
                tvFriendCategory.visibility = View.GONE

            }
            R.id.llRomantic -> {
                tvRomantic.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                ivRomantic.setImageResource(R.drawable.ic_romantic_dis_selected)
            }
        }
    }

    // Resets the screen to Both, ages 18 to 50 with a gap of 5, and a distance start of 5.
    // Looking-for and category come from preference.isRomantic and preference.friendCategoryId,
    // which are separate from the filter keys read in initView. Nothing reaches the presenter
    // until Apply.
    private fun resetFilter() {

        llBoth.performClick()
        ageSeekbar.setMinValue(AgeLimit.MinAge)
            .setMaxValue(AgeLimit.MaxAge)
            .setMinStartValue(AgeLimit.MinAge)
            .setMaxStartValue(AgeLimit.ResetMaxAge)
            .setGap(AgeLimit.AgeGap).apply()


        distanceSeekbar.setMinStartValue(DistanceLimit.MaxDistance).setMinValue(DistanceLimit.MinDistance).apply()

        val isRomantic = preference.isRomantic
        when (isRomantic) {
            0 -> if (llFriends.isSelected.not()) changeLookingForBackground(llFriends, 0)
            1 -> if (llRomantic.isSelected.not()) changeLookingForBackground(llRomantic, 1)
        }

        // In the else branch no category goes with the filter, as with a tap on Romantic.
        if (isRomantic == 0 && preference.friendCategoryId.toInt() != 0) {
            friendCategoryId = preference.friendCategoryId.toInt()
            friendCategoryText = preference.friendCategoryText
            tvFriendCategory.text = friendCategoryText
            tvFriendCategory.visibility = View.VISIBLE
        } else {
            friendCategoryId = 0
            friendCategoryText = ""
            tvFriendCategory.visibility = View.GONE
        }
    }

    // Float values because the range seekbar setters take floats. ResetMaxAge is the upper thumb
    // position after a reset, not the bar maximum.
    private object AgeLimit {
        const val AgeGap = 5f
        const val MinAge = 18F
        const val MaxAge = 100F
        const val ResetMaxAge = 50F
    }

    // MaxDistance is used as the distance start value on reset, and MinDistance as the bar
    // minimum.
    private object DistanceLimit {
        const val MinDistance = 0F
        const val MaxDistance = 5F
    }

}
