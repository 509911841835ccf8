/*
 * Shows the login screen, forwards button clicks and activity results to a LoginPresenter, and
 * implements LoginView so the presenter can report back through callbacks. The presenter is built
 * during field initialization from the inherited preference and this activity. onCreate sets up
 * the progress dialog, sizes the logo from the screen height, wires the three buttons and asks the
 * presenter for the advertisement. The presenter then drives the screen through onShowLoader and
 * onHideLoader, through onSuccess to move on to MainActivity, and through onFailed or noConnection
 * to show a snackbar.
 */
package com.app.tagglifedatingapp.ui.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.model.LoginRepository
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.ScreenDimensions
import kotlinx.android.synthetic.main.activity_login.*

/**
 * An activity to show user a login screen where user will present with three option for login.
 */
class LoginActivity : BaseActivity(), View.OnClickListener, LoginView {

	/* ********************************** Global Variables ********************************** */
	private val presenter: LoginPresenter = LoginPresenter(preference, this)
	/* ************************************************************************************** */

	/*================================================================================================
	 LIFECYCLE
	 ================================================================================================*/
	/**
	 * Sets up the login screen, the loader message, the app icon size and the click listeners
	 * of the login buttons, then requests the advertisement.
	 *
	 * @param savedInstanceState the saved state of the activity, if any
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The synthetic view references used below resolve against this layout, so it must be set
		// before any of them is touched.
		setContentView(R.layout.activity_login)
		progressDialog.setMessage(R.string.login_message)
		progressDialog.isCancelable(false)
		setLayoutParamsForAppIcon()
		btnFacebookLogin.setOnClickListener(this)
		btnInstagramLogin.setOnClickListener(this)
		btnGuestLogin.setOnClickListener(this)
		// Runs once per activity creation, and any result comes back through onLoadAdvertisement.
		presenter.getAdvertisement()
	}

	/*================================================================================================
	 PUBLIC FUNCTION
	 ================================================================================================*/
	override fun onClick(view: View?) {
		// A null view gives a null id, which matches no branch, so the click is ignored. The
		// Facebook and Instagram flows receive this activity, while guest login needs no argument.
		when (view?.id) {
			/* On click event for Facebook login button */
			R.id.btnFacebookLogin -> presenter.performFacebookLogin(this)

			/* On click event for Instagram login button */
			R.id.btnInstagramLogin -> presenter.performInstagramLogin(this)

			/* On click event for Guest login button */
			R.id.btnGuestLogin -> presenter.performGuestLogin()
		}
	}


	/**
	 * Passes the result of a started activity on to the presenter.
	 *
	 * @param requestCode The integer request code originally supplied to startActivityForResult(),
	 * allows you to identify who this result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 * through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 * (various data can be attached to Intent "extras").
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Every result is passed on unfiltered, with its requestCode, so the presenter gets
		// results from activities it starts with this activity.
		presenter.onActivityResult(requestCode, resultCode, data)
	}


	/*================================================================================================
	 VIEW INTERFACE
	 ================================================================================================*/
	override val myContext: Context get() {
		// The presenter gets this activity itself as its Context.
		return this
	}

	override fun noConnection() {
		// layoutLogin is the view the snackbar is anchored to.
		CommonUtility.showMessageInSnackbar(layoutLogin, R.string.no_internet_connection)
	}

	override fun onLoadAdvertisement(advertisement: Advertisement) {
		// Only reveals the advertisement image view.
		ivAdvertisement.visibility = View.VISIBLE
	}

	override fun onShowLoader(tag: String) {
		// The tag is not consulted, so every request shows the same single dialog.
		hideShowLoader(1)
	}

	override fun onHideLoader(tag: String) {
		hideShowLoader(0)
	}

	override fun onSuccess(apiResponse: LoginRepository, tag: String) {
		startActivity(Intent(this, MainActivity::class.java))
		// finishAffinity closes this activity and the activities below it in the task, so Back
		// from MainActivity does not return to login.
		finishAffinity()
	}

	override fun onFailed(message: String, tag: String) {
		CommonUtility.showMessageInSnackbar(layoutLogin, message)
	}


	/*================================================================================================
	 PRIVATE METHODS
	 ================================================================================================*/
	/**
	 * Shows or dismisses the progress dialog.
	 *
	 * @param loaderVisibility 1 to show the progress dialog, any other value to dismiss it
	 */
	private fun hideShowLoader(loaderVisibility: Int) {
		// Only the value 1 shows the dialog, and any other value dismisses it.
		if (loaderVisibility == 1) {
			progressDialog.show()
		} else {
			progressDialog.dismiss()
		}
	}

	/**
	 * This method is used to set layout parameters for application icon.
	 */
	private fun setLayoutParamsForAppIcon() {
		// The logo becomes a square half the screen height with a top margin of 4%. For example, a
		// height of 1920 gives 960 by 960 and a margin of 76, since 76.8 is truncated. The params
		// are changed in place in onCreate, before the first layout. The cast below requires the
		// logo's parent to be a RelativeLayout.
		val iconDimen = (ScreenDimensions.screenHeight * 0.50).toInt()
		ivLogo.layoutParams.width = iconDimen
		ivLogo.layoutParams.height = iconDimen
		(ivLogo.layoutParams as RelativeLayout.LayoutParams).topMargin = (ScreenDimensions.screenHeight * 0.04).toInt()
	}
}
