/*
 * Shows the launch screen and sets up the shared screen sizes and image-loading options. After
 * three seconds it picks the next screen from the saved login type. For a signed-in user, it
 * copies notification extras from the launching intent onto a MainActivity intent. The splash
 * always finishes after this routing.
 */
package com.app.tagglifedatingapp.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import com.app.tagglifedatingapp.R
import com.app.tagglifedatingapp.ui.base.BaseActivity
import com.app.tagglifedatingapp.ui.home.view.MainActivity
import com.app.tagglifedatingapp.ui.login.presenter.LoginPresenter
import com.app.tagglifedatingapp.ui.login.view.LoginActivity
import com.app.tagglifedatingapp.utility.AppConstants
import com.app.tagglifedatingapp.utility.ScreenDimensions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must run before AppConstants is first touched on the next line, because AppConstants
        // reads ScreenDimensions.screenHeight once, when the object initializes.
        ScreenDimensions.getScreenDimensions(this)
        // Glide options shared across the app; AppConstants.requestOptions stays null until this
        // line runs.
        AppConstants.requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .centerInside()
            .error(R.drawable.ic_place_holder)
            .placeholder(R.drawable.ic_place_holder)

        val params = findViewById<ImageView>(R.id.ivLogo).layoutParams
        // The logo height is 70% of the screen height, so a 2000 px screen gives 1400 px. It is
        // set in onCreate, before the first layout pass.
        params.height = (ScreenDimensions.screenHeight * 0.7).toInt()

        // Handler() binds to this thread's looper, so navigation runs on the main thread 3000 ms
        // later.
        Handler().postDelayed({
            splashNavigation()
        }, 3000)

    }

    private fun splashNavigation() {
        // Login types 3 and 0 go to the login screen; any other value is treated as signed in.
        if (preference.loginType == LoginPresenter.LOGIN_AS_GUEST || preference.loginType == 0) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            if (intent.extras != null) {
                val bundle = intent.extras!!
                if (bundle.containsKey("notification_type")) {
                    val notificationType = bundle.getString("notification_type", "")
                    when (notificationType) {
                        // Both tag notification kinds reach MainActivity as TagNotification, and a
                        // missing user_id becomes 0.
                        AppConstants.NotificationType.TagNotification, AppConstants.NotificationType.TagRequestAcceptedNotification -> {
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("notification_type", AppConstants.NotificationType.TagNotification)
                            intent.putExtra("user_id", bundle.getInt("user_id",0))
                            startActivity(intent)
                        }

                        AppConstants.NotificationType.ChatMessage -> {
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("notification_type", AppConstants.NotificationType.ChatMessage)
                                intent.putExtra("user_id", bundle.getInt("user_id", 0))
                                intent.putExtra("user_name", bundle.getString("user_name", ""))
                                intent.putExtra("profile_pic", bundle.getString("profile_pic", ""))
                                intent.putExtra("conversion_id", bundle.getInt("conversion_id", 0))
                            startActivity(intent)
                        }

                        else -> startActivity(Intent(this, MainActivity::class.java))
                    }
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
        // Removes the splash so Back from the next screen does not return here.
        finish()
    }

    // Back navigation is disabled while the splash screen is shown
    override fun onBackPressed() {

    }
}
