/*
 * Builds the two-page pager of received and sent items. One page name both goes into the
 * fragments' arguments and picks the tab titles. The presenter creates its adapter and both
 * fragments once; setupViewPager then fills that adapter and returns it.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.presenter

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.adapters.ViewPagerAdapter
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceivedTags
import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentTags

class RequestsPresenter(fragmentManager : FragmentManager, private val pageName: String) {

    private var pagerAdapter = ViewPagerAdapter(fragmentManager)
    private val receivedTags = ReceivedTags()
    private val sentTags = SentTags()

    /**
     * Both fragments get the same Bundle, so each reads the same page_type. Pages are added
     * received first and sent second, which fixes the tab order.
     */
    fun setupViewPager(context: Context): ViewPagerAdapter {

        val bundle = Bundle()
        bundle.putString("page_type", pageName)

        receivedTags.arguments = bundle
        sentTags.arguments = bundle

        if (pageName == "TagManagementActivity") {
            pagerAdapter.addFrag(receivedTags, "${context.getString(R.string.received_tags)}")
            pagerAdapter.addFrag(sentTags, "${context.getString(R.string.sent_tags)}")
        } else {
            pagerAdapter.addFrag(receivedTags, "${context.getString(R.string.received_meetrequests)}")
            pagerAdapter.addFrag(sentTags, "${context.getString(R.string.sent_meetrequests)}")
        }
        return pagerAdapter
    }
}
