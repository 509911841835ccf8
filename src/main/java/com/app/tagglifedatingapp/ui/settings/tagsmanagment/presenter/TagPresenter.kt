/*
 * Builds the tag-management pager: it adds a received-tags page and a sent-tags page to one
 * adapter made from the given fragment manager, titles each page from string resources, and
 * returns that adapter.
 */
package com.app.tagglifedatingapp.ui.settings.tagsmanagment.presenter

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.adapters.ViewPagerAdapter
import com.app.tagglifedatingapp.ui.fragments.receivedtags.view.ReceivedTags
import com.app.tagglifedatingapp.ui.fragments.senttags.view.SentTags

class TagPresenter(fragmentManager : FragmentManager) {

    private var pagerAdapter: ViewPagerAdapter = ViewPagerAdapter(fragmentManager)

    fun setupViewPager(context : Context) : ViewPagerAdapter {
        pagerAdapter.addFrag(
            ReceivedTags(),
            context.getString(R.string.received_tags)
        )
        pagerAdapter.addFrag(SentTags(), context.getString(R.string.sent_tags))
        return pagerAdapter
    }

}
