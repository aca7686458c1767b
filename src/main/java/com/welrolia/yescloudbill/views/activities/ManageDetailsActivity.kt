/*
 * Shows a single management page full screen, for layouts that have no contentPanel in
 * ManageActivity. It reads the page id from the intent, sets a matching title and loads the
 * fragment from ManageActivity.getFragment, so the subscription checks are the same as in the
 * panel layout.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.welrolia.yescloudbill.R

class ManageDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_details)
        setSupportActionBar(findViewById(R.id.toolbar))
        val selectedId = intent.getIntExtra(ManageActivity.PAGE_ID, -1)
        // With no PAGE_ID there is no page to show; the return skips the title and fragment setup
        // after finish.
        if (selectedId == -1) {
            finish()
            return
        }

        supportActionBar?.title = getTitleText(selectedId)
        replaceFragment(selectedId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_manage, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Here close only finishes this activity, returning to ManageActivity instead of
            // calling Utils.restartApplication.
            R.id.action_close -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Covers the same ids as ManageActivity.getFragment; any other id gets the unknown title.
     */
    private fun getTitleText(pageId: Int): String {
        return when (pageId) {
            R.id.products -> getString(R.string.string_products)
            R.id.bluetooth_scale -> getString(R.string.string_bluetooth_scale)
            R.id.kot -> getString(R.string.string_kot)
            R.id.licence -> getString(R.string.string_licence_details)
            R.id.paymentModes -> getString(R.string.string_payment_mode)
            R.id.printers -> getString(R.string.string_printers)
            R.id.settings -> getString(R.string.string_settings)
            R.id.salesperson -> getString(R.string.string_salespersons)
            R.id.pos_scale -> getString(R.string.string_label_scale)
            R.id.about -> getString(R.string.string_about_us)
            else -> getString(R.string.string_unknown)
        }
    }

    private fun replaceFragment(pageId: Int) {
        val fragment = ManageActivity.getFragment(pageId)
        val fragmentManager = supportFragmentManager.beginTransaction()
        fragmentManager.replace(R.id.contentPanel, fragment)
        fragmentManager.commit()
    }

}
