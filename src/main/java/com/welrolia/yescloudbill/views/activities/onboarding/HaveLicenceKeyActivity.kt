/*
 * Asks whether the user already has a licence key, using an OnboardingQuestionFragment filled with
 * a question and a description. A no answer moves on to HaveAccountActivity, and a yes answer only
 * writes a debug log line. setFragment swaps the configured fragment into the fragment container.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.OnboardingQuestionFragment

class HaveLicenceKeyActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_have_licence)

        val fragment=OnboardingQuestionFragment()
        fragment.question= "Do you have a licence key already?"
        fragment.description = "Our licence key normally consists of 12 digits alpha numeric characters. If you don't have one, don't worry we can create one."

        fragment.positiveListener = {
            Log.d("Onboarding","Clicked positive")
        }

        fragment.negativeListener= {
            startActivity(Intent(this,HaveAccountActivity::class.java))
        }
        setFragment(fragment)
    }

    /**
     * replace removes whatever fragment the container already holds, so if onCreate runs again
     * after recreation, the container ends with one fresh, configured fragment rather than two.
     */
    private fun setFragment(fragment: Fragment) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(
                R.id.fragmentLayout,
                fragment
        )
        ft.commit()
    }
}
