/*
 * Lets the user share a fixed store link as plain text through any app that accepts it. onCreate
 * inflates the layout and wires the toolbar back arrow to finish(). It also binds the invite
 * button to shareApplicationLink. That method builds an ACTION_SEND intent and launches it, or
 * shows an alert when nothing on the device can receive it.
 */
package com.app.tagglifedatingapp.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.utility.CommonUtility

/**
 * Invite friends by sharing the application link to other apps.
 */
class InviteFriendsActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        setupToolbar()
        findViewById<Button>(R.id.btnInvite).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                shareApplicationLink()
            }
        })
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar))
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<TextView>(R.id.tvToolbarText).setText(R.string.invite_friends)
    }

    private fun shareApplicationLink(){
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT,"Hey check out our new app at: " + "https://play.google.com/store/apps/details?id=com.app.tagglifedatingapp")
        sendIntent.type = "text/plain"
        // resolveActivity returns null when no installed app handles a text/plain send; starting
        // the intent anyway would throw ActivityNotFoundException, so the alert is shown instead.
        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(sendIntent)
        }else{
            CommonUtility.showAlert(this,R.string.invite_friends,getString(R.string.no_app_for_sharing),false)
        }
    }
}
