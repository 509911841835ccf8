/*
 * Runs a screen for editing the stored user's profile: name, date of birth, gender, a
 * romantic-or-friends choice with a friend category, and a profile picture. On create, the fields
 * are filled from the stored preference values. Clicks open child screens for the birth date
 * (request 132), the friend category (141) and the gallery (100). Their results come back through
 * onActivityResult and update the fields or the pending base64 picture. Update sends the collected
 * values to ProfilePresenter, which reports back through the ProfileView callbacks. Leaving the
 * screen compares the fields with the stored values and asks before discarding changes.
 */
package com.app.tagglifedatingapp.ui.settings.editprofile

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.View
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.fragments.profile.presenter.ProfilePresenter
import com.app.tagglifedatingapp.ui.fragments.profile.view.ProfileView
import com.app.tagglifedatingapp.ui.settings.editprofile.friendscategories.view.FriendsCategoryActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.FileIO
import com.app.tagglifedatingapp.utility.ImageProcessor
import com.app.tagglifedatingapp.utility.Logs
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.nguyenhoanglam.imagepicker.model.Image
import kotlinx.android.synthetic.main.activity_edit_profile.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the click listener for every view wired in initView and as the view that
 * ProfilePresenter calls back for loader, success, failure and connectivity events.
 */
class EditProfileActivity : BaseActivity(), View.OnClickListener, ProfileView {

    private val TAG = EditProfileActivity::class.java.simpleName
    private lateinit var presenter: ProfilePresenter
    /**
     * Holds the base64 text of the compressed picked image. Empty means no new picture, so
     * checkCondition sees no picture change and the update sends an empty value.
     */
    private var profilePic = ""
    /**
     * Seeds showDatePicker. It starts at the current time and is replaced by the stored birth date
     * when that parses.
     */
    private var timeMillis = System.currentTimeMillis()
    private var genderArray = arrayOf<String>()
    private val calendar = Calendar.getInstance(Locale.getDefault())
    /**
     * Holds the friend category id as a string, where "0" means no category. It starts from the
     * stored value and changes when the category screen returns.
     */
    private var fCategoryId = preference.friendCategoryId
    private var isRomentic = 0
    private var isWithFamily = 0
    private var isInRelation = 0
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        genderArray = resources.getStringArray(R.array.gender)
        presenter = ProfilePresenter(preference, this)
        progressDialog.setMessage(R.string.update_profile_message)
        setupToolbar()
        initView()
        // A birth date that fails to parse is only logged, so timeMillis keeps the current time.
        try {
            val dob = preference.dateOfBirth
            if (dob.isNotEmpty()) {
                val birthDate = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).parse(dob)
                timeMillis = birthDate.time
            }
        } catch (e: Exception) {
            Logs.printMessages(TAG, e.message)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The birth date goes from MM/dd/yyyy to yyyy-MM-dd, for example "03/07/1995" becomes
            // "1995-03-07". The romantic flag is 1 only for rbtnRomentic, the category id is sent
            // only when friends is checked, and the last two arguments are always 0.
            R.id.btnUpdate -> {
                // Gender is required. When neither radio button is checked, an alert is shown and
                // no request is sent.
                if (!rbtnMale.isChecked && !rbtnFemale.isChecked) {
                    val message = getString(R.string.validate_gender)
                    CommonUtility.showAlert(this, R.string.edit_profile, message, false)
                } else
                    presenter.updateProfile(
                        tietName.text.toString().trim(),
                        if (rgGender.checkedRadioButtonId == R.id.rbtnMale)
                            "MALE" else "FEMALE",
                        CommonUtility.changeDateFormat(
                            "MM/dd/yyyy",
                            "yyyy-MM-dd", tietBirthDate.text.toString().trim()
                        ),
                        profilePic,
                        if (rgRomentic.checkedRadioButtonId == R.id.rbtnRomentic) 1 else 0,
                        if (rgRomentic.checkedRadioButtonId == R.id.rbtnFriends) fCategoryId.toInt()
                        else 0,
                        0,
                        0
                    )
            }
            R.id.ivBack -> onBackPressed()
            R.id.ivEdit -> permissionCheck()
            R.id.tietBirthDate -> {
                // Request code 132. The result is accepted only when the result code is also 132
                // and carries a "dob" extra.
                startActivityForResult(
                    Intent(this, SelectDateOfBirth::class.java)
                        .putExtra("dob", tietBirthDate.text.toString()), AppConstants.UPDATE_DATE_OF_BIRTH
                )
            }
            // Request code 141. The current category id is passed so the picker can show it, and
            // the reply must come back with result code 141.
            R.id.rbtnFriends -> startActivityForResult(
                Intent(this, FriendsCategoryActivity::class.java)
                    .putExtra("id", fCategoryId), AppConstants.SELECT_FRIENDS_CATEGORY
            )
        }
    }

    override fun onBackPressed() {
        // A prompt appears only when checkCondition finds an edit. Otherwise the screen closes at
        // once.
        if (checkCondition())
            showLeavePopup()
        else finish()
    }

    // True when any field differs from the saved profile
    private fun checkCondition(): Boolean {
        // Checks each field in turn and stops at the first difference. The stored birth date goes
        // through the same reformatting that setUserData applied, so an untouched field compares
        // equal.
        return if (preference.getUserName().trim() != tietName.text.toString().trim())
            true
        else if (CommonUtility.changeDateFormat(
                "MM/dd/yyyy", "MM/dd/yyyy",
                preference.dateOfBirth
            ) != tietBirthDate.text.toString().trim()
        ) true
        else if (rbtnMale.isChecked && preference.gender != "MALE")
            true
        else if (rbtnFemale.isChecked && preference.gender != "FEMALE")
            true
        else if (rbtnRomentic.isChecked && preference.isRomantic != 1)
            true
        else if (rbtnFriends.isChecked && preference.friendCategoryId != fCategoryId)
            true
        else profilePic.isNotEmpty()
    }

    private fun showLeavePopup() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.leave_alert)
            .setMessage(R.string.leave_alert_msg)
            .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                dialogInterface?.dismiss()
                // Yes discards the edits and closes the screen.
                finish()
            }
            .setNegativeButton(R.string.no) { dialogInterface, _ ->
                dialogInterface?.dismiss()
            }
            .create()
        dialog.show()
    }

    @RequiresApi(23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reads request 120's results as read storage at index 0 and write storage at index 1.
        // When both are granted, permissionCheck runs again and now opens the gallery. An
        // interrupted request comes back with no results and is ignored.
        if (requestCode == AppConstants.REQUEST_STORAGE_PERMISSION && grantResults.size > 1) {
            val isReadStoragePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            val isWriteStoragePermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED
            if (isReadStoragePermissionGranted && isWriteStoragePermissionGranted) {
                permissionCheck()
            } else {
                // Passes true when the system will no longer show a rationale for write storage,
                // as after the user denied it permanently.
                showStoragePermissionMessage(!ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null data skips every branch, including a cancelled pick. An exception in any branch is
        // only logged.
        if (data != null) {
            try {
                // Gallery result. Only the first picked image is used.
                if (requestCode == 100 && resultCode == RESULT_OK) {
                    val imageList =
                        data.getParcelableArrayListExtra<Image>("ImagePickerImages")
                    if (imageList != null && imageList.size > 0) {
                        val imagePath = imageList[0].path
                        // The preview is loaded only when request options are available, with a
                        // placeholder shown on error.
                        AppConstants.requestOptions?.let {
                            Glide.with(this)
                                .load(File(imagePath))
                                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                                .apply(it.error(R.drawable.ic_place_holder).placeholder(R.drawable.ic_place_holder))
                                .into(civProfilePic)
                        }
                        // Compresses the image to a new file, decodes it and stores it as base64.
                        // It is sent only when Update is pressed.
                        val imageCompressPath = ImageProcessor.compressImage(imagePath)
                        profilePic = ImageProcessor.getBase64String(
                            BitmapFactory.decodeFile(File(imageCompressPath).absolutePath, BitmapFactory.Options())
                        )
                        // Removes the "temp" entry under the external storage root once the
                        // compressed file has been read.
                        FileIO.deleteFile(File(Environment.getExternalStorageDirectory().path, "temp"))
                        Logs.printMessages(TAG, profilePic)
                    }
                } else if (requestCode == AppConstants.SELECT_FRIENDS_CATEGORY && resultCode == AppConstants.SELECT_FRIENDS_CATEGORY) {
                    val id = data.getStringExtra("id")
                    // A returned "0" means no category, so the selection falls back to romantic.
                    if (id != "0") {
                        fCategoryId = id
                    } else {
                        fCategoryId = "0"
                        rbtnRomentic.isChecked = true
                    }
                } else if (requestCode == AppConstants.UPDATE_DATE_OF_BIRTH && resultCode == AppConstants.UPDATE_DATE_OF_BIRTH) {
                    val dob = data.getStringExtra("dob")
                    if (dob != null && dob.isNotEmpty())
                        // Reformats the returned date into the MM/dd/yyyy form that onClick and
                        // checkCondition expect.
                        tietBirthDate.setText(CommonUtility.changeDateFormat("MM/dd/yyyy", "MM/dd/yyyy", dob))
                }
            } catch (e: Exception) {
                Logs.printMessages(TAG, e.message)
            }
        }
    }

    override val myContext: Context get() = this

    override fun noConnection() =
        Snackbar.make(editProfile, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show()

    override fun onShowLoader(tag: String) = progressDialog.show()

    override fun onSuccess(apiResponse: Users, tag: String) {
        // Clearing the pending picture stops checkCondition from treating the uploaded image as an
        // unsaved change.
        profilePic = ""
        // Sets result 130 with an empty intent for the screen that launched this one.
        setResult(AppConstants.UPDATE_PROFILE_CONSTANT, Intent())
        CommonUtility.showAlert(this, R.string.edit_profile, getString(R.string.update_profile_success), true)
    }

    override fun onFailed(message: String, tag: String) =
        Snackbar.make(editProfile, message, Snackbar.LENGTH_LONG).show()

    /**
     * Hides rather than dismisses the dialog, so the same progressDialog can show again on the
     * next update.
     */
    override fun onHideLoader(tag: String) = progressDialog.hide()

    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        ivBack.setOnClickListener(this)
        tvToolbarText.setText(R.string.edit_profile)
        ivBack.setOnClickListener(this)
    }

    private fun initView() {
        tietEmail.isEnabled = false
        ivEdit.setOnClickListener(this)
        // TYPE_NULL keeps the keyboard closed, so a tap only triggers the click that opens the
        // date screen.
        tietBirthDate.inputType = InputType.TYPE_NULL
        tietBirthDate.setOnClickListener(this)
        llGender.setOnClickListener(this)
        btnUpdate.setOnClickListener(this)
        rbtnFriends.setOnClickListener(this)
        setUserData()
    }

    private fun setUserData() {
        tietEmail.setText(preference.getEmailId().trim())
        tietName.setText(preference.getUserName().trim())
        tietName.isEnabled = true
        tietBirthDate.setText(
            CommonUtility.changeDateFormat("MM/dd/yyyy", "MM/dd/yyyy",
                preference.dateOfBirth)
        )
        tietBirthDate.isEnabled = true
        // The gender match ignores case. Any stored value other than "male" checks female.
        if (preference.gender.toLowerCase() == "male")
            rbtnMale.isChecked = true
        else rbtnFemale.isChecked = true

        if (preference.isRomantic == 1)
            rbtnRomentic.isChecked = true
        else rbtnFriends.isChecked = true

        // A nonzero category forces friends even when the stored romantic flag is 1.
        if (fCategoryId != "0") {
            rbtnFriends.isChecked = true
            rbtnRomentic.isChecked = false
        }
        ImageProcessor.loadProfilePic(civProfilePic, preference.profilePic)
        tietName.clearFocus()
        tietEmail.clearFocus()
    }

    private fun permissionCheck() {
        // If storage permission is already granted, the gallery opens directly. Otherwise
        // permission is requested, and the answer returns through onRequestPermissionsResult.
        if (CommonUtility.checkStoragePermission(this)) CommonUtility.openGallery(this)
        else requestStoragePermission()
    }

    private fun showDatePicker() {
        // Opens the picker on the last chosen or stored date.
        calendar.timeInMillis = timeMillis
        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(year, month, day)
            timeMillis = calendar.timeInMillis
            // DatePicker months are zero-based, hence month + 1. For example, 7 March 1995 arrives
            // as month 2 and becomes "7-3-1995", which is then converted to MM/dd/yyyy.
            tietBirthDate.setText(CommonUtility.changeDateFormat("dd-MM-yyyy", "MM/dd/yyyy",
                "$day-${month + 1}-$year"))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Dates later than now cannot be picked.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }
}
