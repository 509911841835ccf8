/*
 * Shows two on/off switches, one for friend-request notifications and one for message
 * notifications, each drawn as an icon and backed by the inherited preference object. Clicks on a
 * button or its surrounding row all go through the single onClick dispatcher, which calls the
 * matching toggle. initViews must run after setContentView so the views exist, and it paints the
 * icons from the stored flags so the screen opens in the saved state.
 */
package com.app.tagglifedatingapp.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity

/**
 * App notifications can be enabled or disabled.
 */

class NotificationSettingActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_setting)
        setupToolbar()
        initViews()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                finish()
            }
            // The button and its row map to the same toggle, so a tap anywhere on the row flips
            // the setting once.
            R.id.btnFriendRequest, R.id.llFriendRequest -> {
                updateFriendNotificationStatus()
            }
            R.id.btnMessages, R.id.llMessages -> {
                updateMessagesNotificationStatus()
            }
        }
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar))
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvToolbarText).setText(R.string.notification_settings)
    }

    private fun initViews(){
        findViewById<Button>(R.id.btnFriendRequest).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llFriendRequest).setOnClickListener(this)
        findViewById<Button>(R.id.btnMessages).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMessages).setOnClickListener(this)
        // The icons are set from the stored flags only here; after this, the toggle methods keep
        // them in step.
        findViewById<ImageView>(R.id.ivFriendRequest).setImageResource(if(preference.isTagNotificationEnabled) R.drawable.ic_switch_on else R.drawable.ic_switch_off)
        findViewById<ImageView>(R.id.ivMessages).setImageResource(if(preference.isMessagesNotificationEnabled) R.drawable.ic_switch_on else R.drawable.ic_switch_off)
    }

    private fun updateFriendNotificationStatus(){
        // Reads isTagNotificationEnabled, writes the opposite to tagNotificationStatus, then draws
        // the icon for the written value; for example, enabled true writes false and shows
        // ic_switch_off.
        if(preference.isTagNotificationEnabled){
            preference.setTagNotificationStatus(false)
            findViewById<ImageView>(R.id.ivFriendRequest).setImageResource(R.drawable.ic_switch_off)
        }else{
            preference.setTagNotificationStatus(true)
            findViewById<ImageView>(R.id.ivFriendRequest).setImageResource(R.drawable.ic_switch_on)
        }
    }

    private fun updateMessagesNotificationStatus(){
        // Same flip for messages: isMessagesNotificationEnabled false writes
        // messageNotificationStatus true and shows ic_switch_on.
        if(preference.isMessagesNotificationEnabled){
            preference.setMessageNotificationStatus(false)
            findViewById<ImageView>(R.id.ivMessages).setImageResource(R.drawable.ic_switch_off)
        }else{
            preference.setMessageNotificationStatus(true)
            findViewById<ImageView>(R.id.ivMessages).setImageResource(R.drawable.ic_switch_on)
        }
    }
}
