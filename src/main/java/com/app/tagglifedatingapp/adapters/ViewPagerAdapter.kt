package com.app.tagglifedatingapp.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Fragments and titles are held in two parallel lists; addFrag keeps both indexes in step.
 */
class ViewPagerAdapter
    (fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager) {
    // objects of the fragments that are used inside the TabFragment
    // they are added using the addFrag() method
    private val fragmentList: MutableList<Fragment> = ArrayList()
    private val fragmentTitleList: MutableList<String> = ArrayList()
    // A position outside the added fragments throws IndexOutOfBoundsException.
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return fragmentTitleList[position]
    }

    // Adds the fragment to the list and sets their
    // titles to display it
    fun addFrag(
        fragment: Fragment,
        title: String
    ) {
        fragmentList.add(fragment)
        fragmentTitleList.add(title)
    }
}
