/*
 * Signs the user in through OnBoardingController.signIn with the typed username and password. A
 * null result marks the password field with an error. Any other result leads to onSignInCompleted,
 * which asks for the user's shops and then opens WantTrialLicenceActivity.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.OnBoardingController
import com.welrolia.yescloudbill.views.custom.WelroliaButton

class SignInActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        findViewById<WelroliaButton>(R.id.btAction).setOnClickListener {
            attemptSignIn()
        }
    }

    private fun attemptSignIn() {
        // Both fields are read on each click, so the latest input is the one sent.
        val username =findViewById<TextInputEditText>(R.id.etUsername).text.toString()
        val password =findViewById<TextInputEditText>(R.id.etPassword).text.toString()
        OnBoardingController.signIn(this,username,password) {signInData->
            runOnUiThread {
                // This runs on the UI thread because it either sets a field error or continues to
                // a screen change.
                if(signInData==null){
                    findViewById<TextInputEditText>(R.id.etPassword).error="Username and password not matching"
                }else{
                    onSignInCompleted()
                }
            }

        }
    }

    private fun onSignInCompleted() {
        OnBoardingController.getShops(this){
            Log.d("", it.toString())
            startActivity(Intent(this,WantTrialLicenceActivity::class.java))
        }
    }
}
