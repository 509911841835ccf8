/*
 * Inbox screen with three buttons, each opening its own activity for notifications, tag management
 * or meet request management. onViewCreated sets the title and registers this fragment as the
 * click listener. onClick maps a button id to an activity class, and navigateTo starts it unless
 * the stored login type marks a guest.
 */
package com.app.tagglifedatingapp.ui.fragments.inbox.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseFragment
import com.app.tagglifedatingapp.ui.fragments.inbox.meetrequestmanagement.view.MeetRequestManagementActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.notification.view.NotificationsActivity
import com.app.tagglifedatingapp.ui.fragments.inbox.tagmanagment.view.TagManagementActivity
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter

class Inbox : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_inbox, container, false)

    /**
     * The lookups go through the fragment's view, which is the one onCreateView returned, so it is
     * already set here.
     */
    override fun onViewCreated(inboxView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(inboxView, savedInstanceState)

        // set title
        view!!.findViewById<TextView>(R.id.tvName).setText(R.string.inbox)

        // set interaction listeners
        view!!.findViewById<Button>(R.id.btnNotification).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btnTagManagement).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btnMeetManagement).setOnClickListener(this)
    }

    /**
     * Any id other than the three buttons matches no branch and is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnNotification -> navigateTo(NotificationsActivity::class.java)
            R.id.btnMeetManagement -> navigateTo(MeetRequestManagementActivity::class.java)
            R.id.btnTagManagement -> navigateTo(TagManagementActivity::class.java)
        }
    }

    /**
     * A guest gets showGuestLoginMessage instead of the activity; any other login type starts
     * className through an explicit Intent.
     */
    private fun <T> navigateTo(className: Class<T>) {
        // login type 3 is a guest login
        if (preference.loginType != LoginPresenter.LOGIN_AS_GUEST) {
            startActivity(Intent(context, className))
        } else showGuestLoginMessage()
    }
}
