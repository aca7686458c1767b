/*
 * Hosts customer management and picks, at creation, either the customer list or a subscription
 * notice. onCreate puts the fragment from getCustomerManageFragment into contentPanel, replacing
 * any fragment already there.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.fragments.CustomersFragment
import com.welrolia.yescloudbill.views.fragments.NoSubscriptionFragment

class CustomersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customers)
        setSupportActionBar(findViewById(R.id.toolbar))

        val fragment = getCustomerManageFragment()
        val fragmentManager = supportFragmentManager.beginTransaction()
        fragmentManager.replace(R.id.contentPanel, fragment)
        fragmentManager.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the close item is handled; returning false lets other items fall through to default
        // handling.
        if (item.itemId == R.id.action_close) {
            finish()
            return true
        }

        return false
    }

    /**
     * With a valid subscription it returns CustomersFragment. Otherwise it builds a message from
     * the shop profile's customerSupportValidity. If there is no profile or no validity date, the
     * message says there is no subscription yet. With a date, it names that date as formatted by
     * DateUtils.
     */
    private fun getCustomerManageFragment(): Fragment {
        if (ShopManager.isCustomerSupportSubscriptionValid()) {
            return CustomersFragment.newInstance()
        } else {
            val shopProfile = ShopManager.getShopProfile()
            val expiryDate = shopProfile?.customerSupportValidity
            val message =
                if (expiryDate == null) "You don't have a Customer Support subscription yet"
                else "Your Customer Support subscription has been " +
                        "expired on ${DateUtils.getFormattedDate(expiryDate)}"

            return NoSubscriptionFragment(message)
        }
    }

}
