/*
 * Hosts the meet request tabs. onCreate inflates the layout, builds a RequestsPresenter from the
 * fragment manager and this class's simple name, then sets up the toolbar and the pager. The
 * presenter supplies the pager adapter, and the tab layout mirrors the pager's pages.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.meetrequestmanagement.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.presenter.RequestsPresenter
import kotlinx.android.synthetic.main.activity_tag_and_meet_request_management.*

class MeetRequestManagementActivity : BaseActivity(), View.OnClickListener {

    private lateinit var presenter: RequestsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_and_meet_request_management)
        // The presenter must exist before initView, which asks it for the adapter.
        presenter = RequestsPresenter(
            supportFragmentManager,
            MeetRequestManagementActivity::class.java.simpleName
        )
        // Runs after setContentView because the toolbar views come from that layout.
        setupToolbar()
        initView()
    }

    /*
     * click listener of view
     * @param view contains instance of view that is clicked
     * */
    override fun onClick(view: View?) {
        // Only the toolbar back button is handled; other views, or null, are ignored.
        when (view?.id) {
            R.id.ivToolbarBack -> {
                finish()
            }
        }
    }

    /*
    * setup toolbar
    * */
    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        toolBar.findViewById<ImageView>(R.id.ivToolbarBack).setOnClickListener(this)
        tvToolbarText.setText(R.string.meet_request_title)
    }

    /*
     * initialize views
     * */
    private fun initView() {
        // Keeps two pages on each side alive, so switching tabs does not rebuild them.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = presenter.setupViewPager(this)
        // Called after the adapter is set, so the tabs are built from its pages.
        tabLayout.setupWithViewPager(viewPager)
    }
}
