/*
 * Runs the app's home screen: a four-page ViewPager bound to a TabLayout whose tabs use custom
 * text views with icons. onCreate stores the instance in a static holder and builds the presenter
 * before the layout, so initView can ask the presenter for the pager adapter. It then sends
 * notification extras to a user profile or a chat, may show a welcome dialog, and asks for an
 * advertisement. Tab callbacks swap each tab's colour and icon between selected and unselected.
 * The presenter reports back through the interactor callbacks, which toggle the progress dialog,
 * show a no-connection snackbar or reveal the advertisement image.
 */
package com.app.tagglifedatingapp.ui.home.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.models.Advertisement
import com.app.tagglifedatingapp.models.Users
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.base.BaseRepository
import com.app.tagglifedatingapp.ui.home.presenter.HomePresenter
import com.app.tagglifedatingapp.utility.CommonUtility
import com.app.tagglifedatingapp.utility.Logs
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_main.*

@Suppress("DEPRECATION")
class MainActivity : BaseActivity(), TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>,
        MainActivityInteractor {


    private val TAG = MainActivity::class.java.simpleName
    private lateinit var presenter: HomePresenter

    companion object {
        /**
         * Set in onCreate; because it is lateinit, calling getInstance before any onCreate throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var activity: MainActivity


        fun getInstance(): MainActivity {
            return activity
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned first so that showUserDetails and showWelcomePopup, which reach the activity
        // through this holder, see the current instance.
        activity = this
        realmManager.updateMediaStatus()
        // Must exist before initView, which takes the pager adapter from the presenter.
        presenter = HomePresenter(this, supportFragmentManager)
        setContentView(R.layout.activity_main)

        initView()

        if (intent.extras != null) {
            if (intent.extras!!.containsKey("notification_type")) {
                // A missing type defaults to an empty string, which matches no branch, so nothing
                // is opened.
                when (intent.extras!!.getString("notification_type", "")) {
                    "SEND_REQUEST" -> {
                        val user = Users()
                        // If "user_id" is absent, getIntExtra falls back to the bundle's getInt,
                        // which itself returns 0 for a missing key.
                        user.userId = this.intent.getIntExtra("user_id", intent.extras!!.getInt("user_id"))
                        CommonUtility.showUserDetails(activity, user)
                    }

                    "CHAT_MESSAGE" -> {
                        // Index 1 is the Chats tab set up in setupTabs, so the pager already shows
                        // chats when the opened conversation is closed.
                        navigateToPage(1)
                        CommonUtility.startChatting(
                                this,
                                intent.extras!!.getInt("user_id"),
                                intent.extras!!.getString("user_name", ""),
                                intent.extras!!.getString("profile_pic", ""),
                                intent.extras!!.getInt("conversion_id"))
                    }
                }
            }
        }

        if (presenter.isShowWelcomePopup()) {
            showWelcomePopup()
        }


        presenter.getAdvertisement()


    }


    override fun onTabUnselected(tab: TabLayout.Tab?) {
        if (tab != null) {
            tabSelection(tab.position, false)
        }
    }


    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            tabSelection(tab.position, true)
        }
    }

    override fun onBackPressed() {
        // Back from any other page first returns to Home; only a back press on Home closes the
        // activity.
        if (viewPager.currentItem == 0) {
            super.onBackPressed()
        } else {
            viewPager.currentItem = 0

        }
    }


    private fun initView() {
        // With four pages, a limit of 4 keeps every page alive, so switching tabs never recreates
        // a fragment.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = presenter.setupViewPager(this)
        // This creates the tabs from the adapter; setupTabs must run afterwards because it
        // replaces the custom views of tabs 0 to 3 and asserts each tab exists with !!.
        tabLayout.setupWithViewPager(viewPager)
        setupTabs()
        tabLayout.addOnTabSelectedListener(this)
        ivAdvertisement.setOnClickListener {
            // If no app can handle the VIEW intent, the exception is printed and the click does
            // nothing.
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://www.adpartner.example/app/")
                startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        Logs.printMessages(TAG, "onDestroy called")
        super.onDestroy()
    }

    // Uses llMainView as the snackbar anchor, so it needs the layout set in onCreate.
    override fun noConnection() {
        CommonUtility.showMessageInSnackbar(llMainView, R.string.no_internet_connection)
    }


    override fun onSuccess(apiResponse: BaseRepository, tag: String) {
        TODO("not implemented")
    }

    override fun onFailed(message: String, tag: String) {
        TODO("not implemented")
    }

    override val myContext: Context get() {
        return this
    }

    // The tag is ignored; one shared dialog serves every request.
    override fun onShowLoader(tag: String) {
        progressDialog.show()
    }


    override fun onHideLoader(tag: String) {
        progressDialog.dismiss()
    }


    @SuppressLint("InflateParams")
    private fun setupTabs() {

        // Tab 0 starts in the selected colour and icon because the pager opens on page 0; the
        // other three start unselected, matching tabSelection's styles.
        var tv = LayoutInflater.from(this).inflate(R.layout.custom_tab_item_layout, null) as TextView
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_1))
        tv.text = getString(R.string.home)
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_home_selected, 0, 0)
        tabLayout.getTabAt(0)!!.customView = tv


        tv = LayoutInflater.from(this).inflate(R.layout.custom_tab_item_layout, null) as TextView
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_color))
        tv.text = getString(R.string.chats)
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_chat, 0, 0)
        tabLayout.getTabAt(1)!!.customView = tv


        tv = LayoutInflater.from(this).inflate(R.layout.custom_tab_item_layout, null) as TextView
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_color))
        tv.text = getString(R.string.inbox)
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_inbox, 0, 0)
        tabLayout.getTabAt(2)!!.customView = tv

        tv = LayoutInflater.from(this).inflate(R.layout.custom_tab_item_layout, null) as TextView
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_color))
        tv.text = getString(R.string.profile)
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_profile, 0, 0)
        tabLayout.getTabAt(3)!!.customView = tv


    }

    private fun showWelcomePopup() {
        val dialog = Dialog(MainActivity.getInstance())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.welcome_dialog)
        val window = dialog.window
        // The dialog is 90% of the screen width, e.g. 1080 px gives 972 px, and its height wraps
        // the content.
        window?.setLayout((ScreenDimensions.getScreenWidth() * 0.90).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        val btnGotit: Button = dialog.findViewById(R.id.btnGotit)
        btnGotit.setOnClickListener {
            // The checkbox is read only when the button is tapped; if it is left unchecked, the
            // preference is not saved and the popup shows again on the next onCreate.
            val cbDontShowAgain: CheckBox = dialog.findViewById(R.id.cbDontShowAgain)
            if (cbDontShowAgain.isChecked) {
                presenter.setShowWelcomePopup()
            }
            dialog.dismiss()
        }
    }


    // Restyles the tvTabText view inside a tab's custom view. A missing tab or custom view throws
    // on !!, and the error is printed and ignored. A position outside 0..3 changes only the text
    // colour.
    private fun tabSelection(position: Int, isSelected: Boolean) {
        try {
            val tv = this.tabLayout.getTabAt(position)!!.customView!!.findViewById<TextView>(R.id.tvTabText)
            if (tv != null) {
                tv.setTextColor(if (isSelected) ContextCompat.getColor(this, R.color.text_color_1) else ContextCompat.getColor(this, R.color.text_color))
                when (position) {
                    0 -> {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, if (isSelected)
                            R.drawable.ic_home_selected else R.drawable.ic_home, 0, 0)
                    }
                    1 -> {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, if (isSelected)
                            R.drawable.ic_chat_selected else R.drawable.ic_chat, 0, 0)
                    }
                    2 -> {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, if (isSelected)
                            R.drawable.ic_inbox_seleted else R.drawable.ic_inbox, 0, 0)
                    }
                    3 -> {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, if (isSelected)
                            R.drawable.ic_profile_selected else R.drawable.ic_profile, 0, 0)
                    }
                }
            }
        } catch (e: Exception) {
            println("TAG --> ${e.message}")
        }
    }

    fun navigateToPage(position: Int) {
        // Positions above 3 are ignored, since the pager holds only indices 0 to 3.
        if (position <= 3) {
            viewPager.currentItem = position
        }
    }

    override fun onLoadAdvertisement(advertisement: Advertisement) {
        // Only makes the image visible; the advertisement's fields are not used here.
        ivAdvertisement.visibility = View.VISIBLE
    }
}
