/*
 * Base activity for POS screens that requires a selected salesperson when ConfigManager says a
 * salesperson login is needed.
 */
package com.welrolia.yescloudbill.views.activities

import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SalespersonManager

open class PosBaseActivity: BaseActivity() {

    /**
     * This runs on every onStart, so the check is repeated when the screen comes back into view.
     * If login is required and no salesperson is selected, it opens the login page and finishes
     * this activity.
     */
    override fun onStart() {
        super.onStart()
        val salesPerson = SalespersonManager.getSelectedSalesperson()
        if (ConfigManager.isSalesPersonLoginRequired && salesPerson == null) {
            SalespersonManager.openSalespersonLoginPage(this)
            finish()
        }
    }

}
