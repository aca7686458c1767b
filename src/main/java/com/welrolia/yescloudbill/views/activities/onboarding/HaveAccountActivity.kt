/*
 * Shows the onboarding question of whether the user already has an account, and routes the answer:
 * yes opens SignInActivity, no opens SignupActivity. onCreate sets up an
 * OnboardingQuestionFragment with the text and both listeners, then setFragment places it in the
 * layout's fragment container.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.OnboardingQuestionFragment

class HaveAccountActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_have_account)

        val fragment= OnboardingQuestionFragment()
        fragment.question= "Do you have an account with us already?"

        fragment.positiveListener = {
            startActivity(Intent(this,SignInActivity::class.java))
        }


        fragment.negativeListener = {
            startActivity(Intent(this,SignupActivity::class.java))
        }


        // The fragment is configured first and attached second, so its listeners are in place
        // before it is shown.
        setFragment(fragment)

    }

    private fun setFragment(fragment:  Fragment) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(
                R.id.fragmentLayout,
                fragment
        )
        ft.commit()
    }
}
