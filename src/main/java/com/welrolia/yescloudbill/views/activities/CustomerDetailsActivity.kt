/*
 * Shows one customer's details: onCreate sets the layout and toolbar, then places a new
 * CustomerDetailsFragment in the contentPanel container, and the options menu supplies a close
 * action that ends the activity.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.CustomerDetailsFragment

/**
 * Hosts CustomerDetailsFragment, which reads the customer id from this activity's
 * CustomerDetailsFragment.CUSTOMER_ID extra.
 */
class CustomerDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_details)
        setSupportActionBar(findViewById(R.id.toolbar))

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.contentPanel, CustomerDetailsFragment.newInstance())
        fragmentTransaction.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_close) {
            finish()
            return true
        }

        // Returning false for any other item leaves it to the normal menu handling.
        return false
    }
}
