/*
 * Shows the sign-up screen. Its action button goes straight to WantTrialLicenceActivity; no form
 * input is read or sent here.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.custom.WelroliaButton

class SignupActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        findViewById<WelroliaButton>(R.id.btAction).setOnClickListener {
            onSignupCompleted()
        }
    }

    /**
     * Called only from the button listener, and it does nothing but start the next screen.
     */
    private fun onSignupCompleted() {
        startActivity(Intent(this,WantTrialLicenceActivity::class.java))
    }

}
