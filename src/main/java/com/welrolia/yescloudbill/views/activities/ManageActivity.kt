/*
 * Hosts the management screens and picks how to show them: when the layout has a contentPanel
 * frame, pages are swapped into it as fragments; otherwise each selection starts
 * ManageDetailsActivity with the page id in PAGE_ID. Selections arrive through
 * onManageItemSelected, which routes to replaceFragment or openManageDetailsPage. The companion's
 * getFragment maps a menu item id to a fragment and is shared with ManageDetailsActivity. For the
 * KOT, POS scale and Bluetooth scale pages, getFragment first checks the ShopManager subscription
 * and shows a NoSubscriptionFragment message when it is not valid. Closing or going back calls
 * Utils.restartApplication.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.fragments.AboutUsFragment
import com.welrolia.yescloudbill.views.fragments.BluetoothScaleManageFragment
import com.welrolia.yescloudbill.views.fragments.KotFragment
import com.welrolia.yescloudbill.views.fragments.NoSubscriptionFragment
import com.welrolia.yescloudbill.views.fragments.PaymentModesManageFragment
import com.welrolia.yescloudbill.views.fragments.PosScaleManageFragment
import com.welrolia.yescloudbill.views.fragments.PrinterFragment
import com.welrolia.yescloudbill.views.fragments.ProductsManageFragment
import com.welrolia.yescloudbill.views.fragments.SalespersonManageFragment
import com.welrolia.yescloudbill.views.fragments.SettingsFragment
import com.welrolia.yescloudbill.views.fragments.ToBeUpdatedFragment

class ManageActivity : BaseActivity(), MenuItemClickListener {

    /**
     * Null when the current layout has no contentPanel; this is what chooses between in-place
     * fragments and starting a separate activity.
     */
    private var mContentPanel: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage)
        setSupportActionBar(findViewById(R.id.toolbar))
        mContentPanel = findViewById(R.id.contentPanel)
        // Content is set on a fresh start, or after recreation if the panel exists but holds no
        // fragment, so a fragment the fragment manager restores is not replaced.
        if (savedInstanceState == null ||
                (mContentPanel != null && supportFragmentManager.findFragmentById(R.id.contentPanel) == null)) {
            setupDetailsContent()
        }
    }

    private fun setupDetailsContent() {
        // A page id passed in the intent wins; -1 means none was given.
        val selectedId = intent.getIntExtra(PAGE_ID, -1)
        if (selectedId != -1) {
            onManageItemSelected(selectedId)
            return
        }
        // Without a panel there is no default page to open, so nothing is started until the user
        // picks an item.
        if (mContentPanel != null) {
            onManageItemSelected(R.id.products)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_manage, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_close -> {
                Utils.restartApplication(this)
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Goes back first, then calls Utils.restartApplication, the same as the close menu action.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Utils.restartApplication(this)
    }

    override fun onManageItemSelected(pageId: Int) {
        if (mContentPanel == null) {
            openManageDetailsPage(pageId)
        } else {
            replaceFragment(pageId)
        }
    }

    /**
     * Each call builds a new fragment instance and replaces whatever the panel holds.
     */
    private fun replaceFragment(pageId: Int) {
        val fragment = getFragment(pageId)
        val fragmentManager = supportFragmentManager.beginTransaction()
        fragmentManager.replace(R.id.contentPanel, fragment)
        fragmentManager.commit()
    }

    private fun openManageDetailsPage(pageId: Int) {
        val intent = Intent(this, ManageDetailsActivity::class.java)
        intent.putExtra(PAGE_ID, pageId)
        startActivity(intent)
    }

    companion object {

        const val PAGE_ID: String = "PAGE_ID"

        /**
         * Unknown ids and R.id.licence both fall back to ToBeUpdatedFragment, so no id is left
         * without a page.
         */
        fun getFragment(pageId: Int): Fragment {
            return when (pageId) {
                R.id.products -> ProductsManageFragment.newInstance()
                R.id.bluetooth_scale -> getBluetoothScaleManageFragment()
                R.id.kot -> getKotFragment()
                R.id.licence -> ToBeUpdatedFragment.newInstance()
                R.id.paymentModes -> PaymentModesManageFragment.newInstance()
                R.id.printers -> PrinterFragment.newInstance()
                R.id.settings -> SettingsFragment.newInstance()
                R.id.salesperson -> SalespersonManageFragment.newInstance()
                R.id.pos_scale -> getPosScaleManageFragment()
                R.id.about -> AboutUsFragment()
                else -> ToBeUpdatedFragment.newInstance()
            }
        }

        /**
         * A null kotValidity, or no shop profile at all, gives the "don't have" message; a
         * non-null date gives the expired message with that date formatted by DateUtils.
         */
        private fun getKotFragment(): Fragment {
            if (ShopManager.isKotSubscriptionValid()) {
                return KotFragment.newInstance()
            }
            val shopProfile = ShopManager.getShopProfile()
            val validity = shopProfile?.kotValidity
            val message =
                    if (validity == null) "You don't have a KOT subscription yet"
                    else "Your KOT subscription has been expired on ${DateUtils.getFormattedDate(validity)}"
            return NoSubscriptionFragment(message)
        }

        private fun getPosScaleManageFragment(): Fragment {
            if (ShopManager.isPosScaleSubscriptionValid()) {
                return PosScaleManageFragment.newInstance()
            }
            val shopProfile = ShopManager.getShopProfile()
            val validity = shopProfile?.smartScaleValidity
            val message =
                    if (validity == null) "You don't have a Scale subscription yet"
                    else "Your Scale subscription has been expired on ${DateUtils.getFormattedDate(validity)}"
            return NoSubscriptionFragment(message)
        }

        private fun getBluetoothScaleManageFragment(): Fragment {
            if (ShopManager.isBluetoothScaleSubscriptionValid()) {
                return BluetoothScaleManageFragment.newInstance()
            }
            val shopProfile = ShopManager.getShopProfile()
            val validity = shopProfile?.bluetoothScaleValidity
            val message =
                    if (validity == null) "You don't have a Bluetooth Scale subscription yet"
                    else "Your Bluetooth Scale subscription has been expired on ${DateUtils.getFormattedDate(validity)}"
            return NoSubscriptionFragment(message)
        }
    }

}
