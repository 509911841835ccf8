/*
 * Collects the profile fields still needed after a social sign-in: birth date, gender, and a
 * romantic or friends preference. It submits them with the IDs passed in the intent. onCreate
 * reads the extras before initViews runs, because the name label is built from userName. Birth
 * date and friends category come back from child activities through onActivityResult, and radio
 * changes update gender, isRomentic and fCategoryId. Submit calls presenter.logMein, and the
 * LoginView callbacks then toggle the progress dialog, show failures in a snackbar, or open
 * MainActivity on success.
 */
package com.app.tagglifedatingapp.ui.login.postlogin

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.model.LoginRepository
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.login.view.LoginView
import com.app.tagglifedatingapp.ui.settings.editprofile.SelectDateOfBirth
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_post_login.*
import java.util.Calendar
import java.util.Locale

class PostLoginActivity : BaseActivity(), LoginView, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private var facebookId = ""
    private var instagramId = ""
    private var emailId = ""
    private var userName = ""
    private var profilePic = ""
    /**
     * Sent as an Int through toInt(). It stays "0" while romantic is chosen and takes the ID
     * returned by the friends category screen.
     */
    private var fCategoryId: String = "0"
    private var gender: String = "MALE"
    /**
     * Set to 1 when the romantic button is checked and 0 otherwise, then passed to logMein
     * unchanged.
     */
    private var isRomentic: Int = 1
    private val calendar = Calendar.getInstance(Locale.getDefault())

    private var timeMillis: Long = System.currentTimeMillis()

    private val presenter = LoginPresenter(preference, this)

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (group?.id) {
            R.id.rgGender -> {
                // Sent as "MALE"/"FEMALE", as edit profile and the filter send and compare it.
                val selectedRadioButton = findViewById<RadioButton>(rgGender.checkedRadioButtonId)
                gender = if (selectedRadioButton.id == R.id.rbtnMale) "MALE" else "FEMALE"

                Log.e("VKA1609", "$gender : ${rgGender.checkedRadioButtonId}" +
                        selectedRadioButton.text.toString())
            }

            R.id.rgRomentic -> {
                val selectedRadioButton =
                        findViewById<RadioButton>(rgRomentic.checkedRadioButtonId)

                // Choosing romantic resets the category to "0". Choosing the other button keeps
                // any earlier category, which the next rbtnFriends click passes along.
                if (rgRomentic.checkedRadioButtonId == rbtnRomentic.id) {
                    fCategoryId = "0"
                    isRomentic = 1
                    Log.e("VKA1609", "$isRomentic : ${rgRomentic.checkedRadioButtonId}" +
                            selectedRadioButton.text.toString())
                } else {
                    isRomentic = 0
                    Log.e("VKA1609", "$isRomentic : ${rgRomentic.checkedRadioButtonId}" +
                            selectedRadioButton.text.toString())
                }
            }

            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_login)

        progressDialog.setMessage(R.string.login_message)

        getData()
        setupToolbar()
        initViews()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()

            // Request code 132 must come back as the result code as well, or onActivityResult
            // ignores the chosen date.
            R.id.tietBirthDate -> startActivityForResult(
                    Intent(this, SelectDateOfBirth::class.java), AppConstants.UPDATE_DATE_OF_BIRTH)

            R.id.btnSubmit -> {
                // An empty birth date stops submission with an alert. Gender and preference always
                // have values, from their defaults if nothing was tapped.
                if (tietBirthDate.text.toString().trim().isEmpty()) {
                    CommonUtility.showAlert(this, R.string.profile,
                            getString(R.string.validate_date_of_birth), false)
                } else {

                    // The field holds MM/dd/yyyy text, which is passed to changeDateFormat with
                    // yyyy-MM-dd as the target pattern for the request.
                    presenter.logMein(facebookId, instagramId, emailId, userName, profilePic,
                            fCategoryId.toInt(), gender, CommonUtility.changeDateFormat(
                            "MM/dd/yyyy", "yyyy-MM-dd", tietBirthDate.text
                                    .toString().trim()), isRomentic)
                }
            }

            R.id.rbtnFriends -> {
                val intent = Intent(this, FriendsCategoryActivity::class.java)
                // The current category goes along as the "id" extra.
                intent.putExtra("id", fCategoryId)
                startActivityForResult(intent, AppConstants.SELECT_FRIENDS_CATEGORY)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            // Request and result codes must both match, so a child screen that closes with any
            // other result code changes nothing.
            if (requestCode == AppConstants.SELECT_FRIENDS_CATEGORY && resultCode == AppConstants.SELECT_FRIENDS_CATEGORY) {
                val categoryId = data.getStringExtra("id")
                // A returned "0" means no category. Checking rbtnRomentic then fires
                // onCheckedChanged, which sets fCategoryId to "0" and isRomentic to 1.
                if (categoryId != "0") {
                    fCategoryId = categoryId
                } else {
                    rbtnRomentic.isChecked = true
                }
            } else if (requestCode == AppConstants.UPDATE_DATE_OF_BIRTH && resultCode == AppConstants.UPDATE_DATE_OF_BIRTH) {
                val date = data.getStringExtra("dob")
                // A missing or empty date leaves the field as it was.
                date?.let {
                    if (date.isNotEmpty()) {
                        tietBirthDate.setText(CommonUtility.changeDateFormat("MM/dd/yyyy",
                                "MM/dd/yyyy", date))
                    }
                }
            }
        }
    }

    override val myContext: Context get() = this

    override fun noConnection() {
        Snackbar.make(rLPostLoginLayout, R.string.no_internet_connection, Snackbar.LENGTH_SHORT).show()
    }

    override fun onShowLoader(tag: String) {
        hideShowLoader(1)
    }

    override fun onHideLoader(tag: String) {
        hideShowLoader(0)
    }

    override fun onFailed(message: String, tag: String) {
        Snackbar.make(rLPostLoginLayout, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onSuccess(apiResponse: LoginRepository, tag: String) {
        val mainIntent = Intent(this, MainActivity::class.java)
        startActivity(mainIntent)
        // finishAffinity closes this screen and the activities below it in the task, so pressing
        // back from MainActivity does not lead to sign-in.
        finishAffinity()
    }

    private fun getData() {
        // Each field is set only when its key is present. getString uses its fallback only when
        // that key maps to null, so a missing user_name leaves userName empty rather than "App
        // User".
        intent.extras?.let { bundle ->
            if (bundle.containsKey("email_id"))
                emailId = bundle.getString("email_id", "")

            if (bundle.containsKey("user_name"))
                userName = bundle.getString("user_name", "App User")

            if (bundle.containsKey("profile_pic"))
                profilePic = bundle.getString("profile_pic", "")

            if (bundle.containsKey("facebook_id"))
                facebookId = bundle.getString("facebook_id", "")

            if (bundle.containsKey("instagram_id"))
                instagramId = bundle.getString("instagram_id", "")
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolBar))
        findViewById<TextView>(R.id.tvToolbarText).text = getString(R.string.profile)
        ivBack.setOnClickListener(this)
    }

    private fun initViews() {
        // TYPE_NULL keeps the keyboard closed, so a tap only starts SelectDateOfBirth through
        // onClick.
        tietBirthDate.inputType = InputType.TYPE_NULL
        tietBirthDate.setOnClickListener(this)

        btnSubmit.setOnClickListener(this)
        rgGender.setOnCheckedChangeListener(this)
        rgRomentic.setOnCheckedChangeListener(this)
        rbtnFriends.setOnClickListener(this)

        // Depends on getData having filled userName first, which the call order in onCreate
        // guarantees.
        tvName.text = getString(R.string.login_name, userName)
    }

    // Date picker functionality
    private fun showDatePicker() {
        calendar.timeInMillis = timeMillis
        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                calendar.set(year, monthOfYear, dayOfMonth)
                timeMillis = calendar.timeInMillis
                tietBirthDate.setText(CommonUtility.changeDateFormat("dd-MM-yyyy",
                        "MM/dd/yyyy", "$dayOfMonth-${monthOfYear + 1}-$year"))
            }
        }
        val dialog = DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }

    // Show and hide the loader
    private fun hideShowLoader(loaderVisibility: Int) {
        // A value of 1 shows the dialog, and any other value dismisses it.
        if (loaderVisibility == 1)
            progressDialog.show()
        else
            progressDialog.dismiss()
    }

    override fun onLoadAdvertisement(advertisement: Advertisement) {
    }
}
