/*
 * Presents the salesperson passcode login screen, with buttons to the manage and reports screens.
 * A passcode entered through PassCodeFragment.Listener is matched to a salesperson, who is stored
 * as selected in SalespersonManager before the app moves to MainActivity in a fresh task.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.fragments.PassCodeFragment

class SalespersonLoginActivity : BaseActivity(), PassCodeFragment.Listener {

    companion object {
        const val SALESPERSON_ID = "SALESPERSON_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_salesperson_login)

        setUpViews()
        setListener()
    }

    private fun setListener() {

        findViewById<WelroliaButton>(R.id.btSettings).setOnClickListener {
            startActivity(Intent(this, ManageActivity::class.java))
        }

        findViewById<WelroliaButton>(R.id.btReport).setOnClickListener {
            startActivity(Intent(this, ReportsActivity::class.java))
        }
    }
    /**
     * Returns false with no other effect when no salesperson has this password; otherwise it
     * records the selection before starting MainActivity and returns true.
     */
    override fun handleLoin(password: String): Boolean {
        val salesPerson = SalespersonManager.getSalesPersonByPassword(password) ?: return false
        // login
        SalespersonManager.setSelectedSalesperson(salesPerson)
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing Back in
        // MainActivity cannot return to this login screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
        return true
    }

    private fun setUpViews() {
        val orientation = this.resources.configuration.orientation
        // The blank passcode layout is shown only in landscape and is removed from the layout in
        // every other orientation.
        findViewById<LinearLayout>(R.id.layoutBlankPasscode).visibility = when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> View.VISIBLE
            else -> View.GONE
        }
    }
}
