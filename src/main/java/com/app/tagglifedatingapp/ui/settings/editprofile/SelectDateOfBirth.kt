/*
 * Lets the user enter a date of birth as separate day, month and year fields on an on-screen
 * number pad and returns it to the calling screen. onCreate reads an optional "dob" extra in
 * MM/dd/yyyy form, getDate splits it (or today's date) into day, month and year strings, and
 * initViews shows them and wires the pad. The field held in textView is the one receiving digits:
 * changeSelection moves it, and typeText and performBackspace edit only that field. OK checks the
 * three fields and returns the date as an MM/dd/yyyy extra.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.custom.RepeatListener
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs

import kotlinx.android.synthetic.main.activity_date_of_birth.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date of birth Activity
 */
class SelectDateOfBirth : AppCompatActivity(), View.OnClickListener {

    private val TAG = SelectDateOfBirth::class.java.simpleName
    /**
     * The field that currently receives digits and backspaces; it starts as the day field.
     */
    private lateinit var textView: TextView
    /**
     * The initial day, month and year, filled by getDate and restored by resetFields.
     */
    private var selectedDate = ""
    private var selectedMonth = ""
    private var selectedYear = ""
    /**
     * Upper bound for the typed year, fixed when the activity is created.
     */
    private val currentYear = Calendar.getInstance().get(Calendar.YEAR)

    private var dateOfBirth = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_date_of_birth)

        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("dob"))
                // Only read when the key is present; otherwise the empty value makes getDate fall
                // back to today.
                dateOfBirth = bundle.getString("dob", "")
        }
        setupToolbar()
        // getDate must run before initViews, which copies the selected values into the fields.
        getDate()
        initViews()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> finish()
            // Each branch makes the first field active and greys out the other two.
            R.id.tvDate -> changeSelection(tvDate, tvTitleDay, tvMonth, tvTitleMonth, tvYear, tvTitleYear)
            R.id.tvMonth -> changeSelection(tvMonth, tvTitleMonth, tvDate, tvTitleDay, tvYear, tvTitleYear)
            R.id.tvYear -> changeSelection(tvYear, tvTitleYear, tvDate, tvTitleDay, tvMonth, tvTitleMonth)
            R.id.ivClear -> resetFields()
            R.id.btnOK -> {
                // The fields as day/month/year, such as "5/07/1990".
                val dayMonthYear = tvDate.text.toString() + "/" + tvMonth.text.toString() + "/" + tvYear.text.toString()
                when {
                    tvDate.text.isEmpty() -> CommonUtility.showAlert(this, R.string.date_of_birth, getString(R.string.invalide_date), false)
                    tvMonth.text.isEmpty() -> CommonUtility.showAlert(this, R.string.date_of_birth, getString(R.string.invalide_month), false)
                    // The year must have exactly four digits.
                    tvYear.text.length != 4 -> CommonUtility.showAlert(this, R.string.date_of_birth, getString(R.string.invalide_year), false)
                    // A day or month outside the calendar, such as 0 or 31/2, is no date.
                    runCatching { SimpleDateFormat("dd/M/yyyy", Locale.US).apply { isLenient = false }.parse(dayMonthYear) }.isFailure -> CommonUtility.showAlert(this, R.string.date_of_birth, getString(R.string.invalide_date), false)
                    else -> {
                        val intent = Intent()
                        // Converts the fields to the MM/dd/yyyy pattern that onCreate reads back.
                        intent.putExtra("dob", CommonUtility.changeDateFormat("dd/M/yyyy", "MM/dd/yyyy", dayMonthYear))
                        // The caller identifies this result by code 132 and reads the "dob" extra.
                        setResult(AppConstants.UPDATE_DATE_OF_BIRTH, intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Setup Toolbar.
     */
    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        tvToolbarText.text = getString(R.string.date_of_birth)
        ivBack.setOnClickListener(this)
    }

    /**
     * This function is used to get the date passed in the intent extras, or today's date if none was passed.
     */
    private fun getDate() {
        val calendar = Calendar.getInstance()
        when {
            dateOfBirth.isEmpty() -> {
                calendar.timeInMillis = System.currentTimeMillis()
                selectedDate = CommonUtility.changeDateFormat("d", "dd", calendar.get(Calendar.DAY_OF_MONTH).toString())
                selectedMonth = CommonUtility.changeDateFormat("M", "MM", (calendar.get(Calendar.MONTH) + 1).toString())
                selectedYear = calendar.get(Calendar.YEAR).toString()
                dateOfBirth = "$selectedDate-$selectedMonth-$selectedYear"
            }
            else -> {
                try {
                    // Parsed with the default locale; on failure the error is only logged and the
                    // fields start blank.
                    val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                    calendar.time = simpleDateFormat.parse(dateOfBirth)
                    selectedDate = CommonUtility.changeDateFormat("d", "dd", calendar.get(Calendar.DAY_OF_MONTH).toString())
                    selectedMonth = CommonUtility.changeDateFormat("M", "MM", (calendar.get(Calendar.MONTH) + 1).toString())
                    selectedYear = calendar.get(Calendar.YEAR).toString()
                } catch (e: Exception) {
                    Logs.printMessages(TAG, e.message)
                }
            }
        }
    }

    /**
     * This function is used to initialize all views.
     */
    private fun initViews() {
        // The day field starts active, matching its selected state.
        textView = tvDate
        tvDate.isSelected = true
        tvDate.setOnClickListener(this)
        tvMonth.setOnClickListener(this)
        tvYear.setOnClickListener(this)
        // Digit keys and backspace go through the RepeatListener below instead of plain click
        // listeners.
        tvText1.setOnTouchListener(onLongClick)
        tvText2.setOnTouchListener(onLongClick)
        tvText3.setOnTouchListener(onLongClick)
        tvText4.setOnTouchListener(onLongClick)
        tvText5.setOnTouchListener(onLongClick)
        tvText6.setOnTouchListener(onLongClick)
        tvText7.setOnTouchListener(onLongClick)
        tvText8.setOnTouchListener(onLongClick)
        tvText9.setOnTouchListener(onLongClick)
        tvText0.setOnTouchListener(onLongClick)
        ivClear.setOnClickListener(this)
        ivBackspace.setOnTouchListener(onLongClick)
        btnOK.setOnClickListener(this)

        tvDate.text = selectedDate
        tvMonth.text = selectedMonth
        tvYear.text = selectedYear
    }

    /**
     * Long click function for adding text from user input via number pad
     */
    private val onLongClick = RepeatListener(View.OnClickListener {
        // Each digit key's tag holds the digit that gets typed.
        when (it.id) {
            R.id.tvText1, R.id.tvText2, R.id.tvText3, R.id.tvText4, R.id.tvText5, R.id.tvText6, R.id.tvText7, R.id.tvText8, R.id.tvText9, R.id.tvText0 -> typeText(it.tag.toString())
            R.id.ivBackspace -> performBackspace()
        }
    })

    /**
     * This function will handle selected textview
     * @param selectedTextView is the field to select
     * @param selectedTitleView is the title of the field to select
     * @param textView2 is a field to deselect
     * @param titleView2 is the title of textView2
     * @param textView3 is a field to deselect
     * @param titleView3 is the title of textView3
     */
    private fun changeSelection(selectedTextView: TextView, selectedTitleView: TextView, textView2: TextView, titleView2: TextView, textView3: TextView, titleView3: TextView) {
        // From now on typeText and performBackspace edit this field.
        textView = selectedTextView
        selectedTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        selectedTitleView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        selectedTextView.setBackgroundResource(R.drawable.blue_background_selected)
        textView2.setTextColor(ContextCompat.getColor(this, R.color.text_color_5))
        titleView2.setTextColor(ContextCompat.getColor(this, R.color.text_color_5))
        textView2.setBackgroundResource(R.drawable.gray_background_stroke)
        textView3.setTextColor(ContextCompat.getColor(this, R.color.text_color_5))
        titleView3.setTextColor(ContextCompat.getColor(this, R.color.text_color_5))
        textView3.setBackgroundResource(R.drawable.gray_background_stroke)
    }

    /**
     * This function selects the day field and resets all fields to the initial date
     */
    private fun resetFields() {
        // Goes through onClick so the day field becomes active again before the values are
        // restored.
        tvDate.performClick()
        tvDate.text = selectedDate
        tvMonth.text = selectedMonth
        tvYear.text = selectedYear
    }

    /**
     * Add text using pressed button
     * @param text is a text value.
     */
    private fun typeText(text: String) {
        var number = text
        // The candidate value if the digit were appended, used for the range check.
        val typedText = textView.text.toString() + text
        when (textView.id) {
            R.id.tvDate -> {
                // An in-range candidate is appended unless the field already has two characters,
                // in which case the digit replaces it. For example, "1" then "5" gives "15", and
                // "01" then "5" gives "5". An out-of-range candidate restarts with the digit, so
                // "15" then "3" ("153") gives "3", and "0" then "0" gives "0".
                if (typedText.toInt() <= 31 && typedText != "00") {
                    if (textView.text.length != 2)
                        number = textView.text.toString() + text
                    textView.text = number
                } else {
                    textView.text = number
                }
            }
            R.id.tvMonth -> {
                // Same rules as the day field, capped at 12: "1" then "3" gives "13", which is too
                // large, so the field becomes "3".
                if (typedText.toInt() <= 12 && typedText != "00") {
                    if (textView.text.length != 2)
                        number = textView.text.toString() + text
                    textView.text = number
                } else {
                    textView.text = number
                }
            }
            R.id.tvYear -> {
                // Digits are appended while the number stays at or below the current year, so
                // "199" then "5" gives "1995".
                if (typedText.toInt() <= currentYear)
                    textView.text = textView.text.toString() + text
                else {
                    // Once a full four-digit year would overflow, the next digit starts a new
                    // year, so "1995" then "2" gives "2". A shorter value that would overflow
                    // ignores the keystroke, for example "203" then "9" when the current year is
                    // before 2039.
                    if (textView.text.length == 4)
                        textView.text = text
                }
            }
        }
    }

    /**
     * Remove the last character from the selected field by using pressed button
     */
    private fun performBackspace() {
        val text = textView.text.toString()
        // Backspace on an empty field does nothing.
        if (text.isNotEmpty()) {
            textView.text = text.substring(0, text.length - 1)
        }
    }
}
