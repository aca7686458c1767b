/*
 * Asks whether the user wants a trial before buying a plan, using an OnboardingQuestionFragment
 * with a custom negative-button label. The negative answer opens PlansActivity. The positive
 * answer calls activateTrialLicence, which writes a debug log line. setFragment places the
 * configured fragment in the container.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.OnboardingQuestionFragment

class WantTrialLicenceActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_want_trial_licence)

        val fragment=OnboardingQuestionFragment()
        fragment.question= "Do you wanted to try our app before purchasing a plan?"
        fragment.description = "Our trial plans can be activated only once per device and per account for 14 days."
        // Relabels the negative button to match where it leads, the plan list.
        fragment.negativeButton= "Get plans"
        fragment.positiveListener = {
            activateTrialLicence()
        }

        fragment.negativeListener= {
            startActivity(Intent(this,PlansActivity::class.java))
        }
        setFragment(fragment)
    }

    private fun setFragment(fragment: Fragment) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(
                R.id.fragmentLayout,
                fragment
        )
        // commit schedules the transaction rather than running it at once; the fragment appears
        // once the main thread processes it.
        ft.commit()
    }

    private fun activateTrialLicence() {
       Log.d("Onboarding","Activate trial licence")
    }
}
