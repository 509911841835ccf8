/*
 * Shows received and sent tags in two tabs under a toolbar whose back button closes the screen.
 * onCreate sets the layout before setupToolbar and initView, because those steps read the inflated
 * views.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.presenter.RequestsPresenter
import kotlinx.android.synthetic.main.activity_tag_and_meet_request_management.*

class TagManagementActivity : BaseActivity(), View.OnClickListener {

    private lateinit var presenter: RequestsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_and_meet_request_management)
        // The class's simple name is the page name that RequestsPresenter checks to choose tag
        // titles over meet request titles.
        presenter = RequestsPresenter(
            supportFragmentManager, TagManagementActivity::class.java.simpleName
        )
        setupToolbar()
        initView()
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.ivBack) finish()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolBar)
        toolBar.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        tvToolbarText.setText(R.string.tag_management)
    }

    private fun initView() {
        // A limit of 2 keeps both pages built while the user swipes between them.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = presenter.setupViewPager(this)
        tabLayout.setupWithViewPager(viewPager)
    }

}
