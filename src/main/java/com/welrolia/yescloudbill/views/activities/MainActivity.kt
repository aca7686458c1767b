/*
 * Main point-of-sale screen. onCreate runs its setup only when a shift is open; otherwise it hands
 * off to shift start and closes. Setup reports any stored crash message, warns about a stale
 * shift, shows unread notifications, fills the cart summary, and sets up the buttons. It also
 * reloads the bill format and asks for fresh items from the server. While resumed, the activity
 * listens to CartManager and rebuilds the total and item count on every change. The toolbar
 * buttons and the More popup lead to the same private open methods, gated by the same salesperson
 * and subscription checks.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentContainerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.ScannerManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.ShopProfile
import com.welrolia.yescloudbill.views.dialogs.CustomerDialog
import com.welrolia.yescloudbill.views.dialogs.ExpenseDialog
import com.welrolia.yescloudbill.views.dialogs.NotificationDialog
import com.welrolia.yescloudbill.views.fragments.ProductsForCartingFragment

class MainActivity : PosBaseActivity(), BaseManager.Listener {
    /**
     * Built once in onCreate and reused for every open. It stays null only when onCreate returned
     * early for lack of a shift.
     */
    private var mExpenseDialog: ExpenseDialog? = null
    /**
     * This class never assigns it. openSearchDialog does nothing while it is null.
     */
    var mProductsFragment: ProductsForCartingFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs before the shift check, so a stored report is sent even when the activity redirects
        // and finishes.
        checkForCrashReportStored()
        val currentShift = ShiftManager.getCurrentShift()
        // With no open shift, the return after finish() skips all later setup, so no dialogs,
        // listeners or server refreshes start on a closing activity.
        if (currentShift == null) {
            ShiftManager.openShiftStartActivity(this)
            finish()
            return
        }
        // The alert is asynchronous, so setup below continues whatever the user later chooses.
        if (ShiftManager.isCurrentShiftTwoDaysOld(currentShift)) {
            openPreviousDayShiftAlert()
        }
        val unReadNotifications = ShopManager.getUnReadNotifications()
        // isNullOrEmpty covers both null and an empty list. Each notification gets its own dialog,
        // all shown at once and stacked.
        if (!unReadNotifications.isNullOrEmpty()) {
            for (shopNotification in unReadNotifications) {
                NotificationDialog(this, shopNotification).show()
            }
        }
        mExpenseDialog = ExpenseDialog(this)
        // Fills the summary right away. onResume fills it again and then keeps it current through
        // dataChanged.
        setUpCartDetails()
        setupView()
        setListeners()
        PrintFormatManager.reloadBillFormat(this)
        // Requested on every creation, besides the manual sync.
        ItemManager.refreshCategoriesAndItemsFromServer(this)
    }

    private fun openPreviousDayShiftAlert() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(this.getString(R.string.string_previous_days_shift_title))
            .setMessage(this.getString(R.string.string_previous_days_shift))
            .setCancelable(false)
            .setNegativeButton(this.getString(R.string.string_no)) { di, i -> di.dismiss() }
            .setPositiveButton(this.getString(R.string.string_continue)) { dialog, which -> this@MainActivity.openReportsPage() }
        builder.create().show()
    }

    protected override fun onResume() {
        super.onResume()
        // The listener is held only while resumed. Cart changes made while paused are shown on
        // resume, because onResume calls setUpCartDetails.
        CartManager.addListener(this)
        setUpCartDetails()
    }

    protected override fun onPause() {
        super.onPause()
        CartManager.removeListener(this)
    }

    /**
     * Sender and type are ignored, so any CartManager notification redraws the whole summary. The
     * call may arrive off the main thread, so the view work is posted with runOnUiThread.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        runOnUiThread(Runnable { this.setUpCartDetails() })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key, whatever its code, goes to ScannerManager first. The super call below still
        // handles it normally.
        ScannerManager.onKeyDown(this, keyCode, event)
        // Moves focus to btDummy after each key, so the next keys do not go to whichever view held
        // focus.
        findViewById<Button>(R.id.btDummy).requestFocus()
        return super.onKeyDown(keyCode, event)
    }

    private fun setupView() {
        setScreenContents()
        setMenuButtons()
        // The weight view is shown only while the Bluetooth scale subscription is valid, and
        // hidden with GONE otherwise.
        findViewById<FragmentContainerView?>(R.id.layoutWeightFromScale)
            ?.setVisibility(if (ShopManager.isBluetoothScaleSubscriptionValid()) View.VISIBLE else View.GONE)
    }

    private fun setScreenContents() {
        val shopProfile: ShopProfile? = ShopManager.getShopProfile()
        // Shows an empty name when there is no shop profile.
        findViewById<AppCompatTextView?>(R.id.shopName)?.setText(shopProfile?.shopName ?: "")
    }

    private fun setMenuButtons() {
        // These rules match the item removals in openMoreOptionsMenu. They run only from onCreate,
        // so the buttons do not update after a salesperson or subscription change until the
        // activity is recreated.
        findViewById<AppCompatTextView?>(R.id.btLock)
            ?.setVisibility(if (SalespersonManager.getSelectedSalesperson() == null) View.GONE else View.VISIBLE)
        findViewById<AppCompatTextView?>(R.id.btExpense)
            ?.setVisibility(if (!ShopManager.isExpenseSubscriptionValid()) View.GONE else View.VISIBLE)
        findViewById<AppCompatTextView?>(R.id.btCustomers)
            ?.setVisibility(if (ShopManager.isCustomerSupportSubscriptionValid()) View.VISIBLE else View.GONE)
    }

    private fun setListeners() {
        findViewById<AppCompatImageView?>(R.id.btCustomer)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no selected cart the click is ignored.
                val cart: Cart = CartManager.getSelectedCart() ?: return
                CustomerDialog(v.getContext(), cart, false).show()
            }
        })
        findViewById<LinearLayout?>(R.id.cartSummaryLayout)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@MainActivity, CartActivity::class.java))
            }
        })
        findViewById<AppCompatImageView?>(R.id.btPrint)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button's context is passed on to CartManager, which does the order creation
                // and its checks.
                CartManager.createOrderForCurrentCartAfterVerification(v.getContext())
            }
        })
        findViewById<AppCompatImageView?>(R.id.btScan)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openScanPage()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btReports)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openReportsPage()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btManage)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openManagePage()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btSync)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                syncButtonClicked()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btCustomers)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openCustomersPage()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btLock)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                lockSalesperson()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btActiveCarts)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openActiveCartsPage()
            }
        })
        // Unlike the other lookups, this one uses no safe call, so a layout without btSearch
        // throws here.
        findViewById<AppCompatTextView>(R.id.btSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openSearchDialog()
            }
        })
        findViewById<AppCompatTextView?>(R.id.btMore)?.setOnClickListener { v: View? -> openMoreOptionsMenu() }
        findViewById<AppCompatTextView?>(R.id.btExpense)
            ?.setOnClickListener(View.OnClickListener { view: View? -> openExpenseDialog() })
    }

    private fun openMoreOptionsMenu() {
        val popupMenu = PopupMenu(this, findViewById<AppCompatTextView>(R.id.btMore))
        // The listener is attached before inflation. Menu items call the same private methods as
        // the toolbar buttons. The "reload items" item runs the same sync as btSync.
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val id = item.getItemId()
                if (id == R.id.action_active_carts) {
                    openActiveCartsPage()
                } else if (id == R.id.action_customers) {
                    openCustomersPage()
                } else if (id == R.id.action_expense) {
                    openExpenseDialog()
                } else if (id == R.id.action_lock) {
                    lockSalesperson()
                } else if (id == R.id.action_manage) {
                    openManagePage()
                } else if (id == R.id.action_reload_items) {
                    syncButtonClicked()
                } else if (id == R.id.action_reports) {
                    openReportsPage()
                }
                // Returns true for every item, including ids that match no branch.
                return true
            }
        })
        popupMenu.inflate(R.menu.menu_main)
        // The checks run each time the menu opens, so the popup reflects the current salesperson
        // and subscriptions, unlike the buttons set in setMenuButtons.
        if (SalespersonManager.getSelectedSalesperson() == null) {
            popupMenu.getMenu().removeItem(R.id.action_lock)
        }
        if (!ShopManager.isExpenseSubscriptionValid()) {
            popupMenu.getMenu().removeItem(R.id.action_expense)
        }
        if (!ShopManager.isCustomerSupportSubscriptionValid()) {
            popupMenu.getMenu().removeItem(R.id.action_customers)
        }
        popupMenu.show()
    }

    private fun openSearchDialog() {
        if (mProductsFragment != null) {
            mProductsFragment!!.openSearchDialog()
        }
    }

    private fun openReportsPage() {
        startActivity(Intent(this, ShiftReportActivity::class.java))
    }

    private fun openCustomersPage() {
        startActivity(Intent(this, CustomersActivity::class.java))
    }

    private fun openActiveCartsPage() {
        startActivity(Intent(this, ActiveCartsActivity::class.java))
    }

    private fun openManagePage() {
        startActivity(Intent(this, ManageActivity::class.java))
    }

    private fun lockSalesperson() {
        SalespersonManager.lockSalesperson(this)
    }

    private fun syncButtonClicked() {
        // Both requests are only started here. The toast reports that a sync was requested, not
        // that it finished.
        ItemManager.refreshCategoriesAndItemsFromServer(this)
        ConfigManager.fetchSettingsFromServer(this)
        AlertHelper.toastOnUiThread(this, getString(R.string.string_request_cloud_sync))
    }

    private fun openExpenseDialog() {
        if (mExpenseDialog != null) {
            mExpenseDialog!!.show()
        }
    }

    private fun openScanPage() {
        // The camera scan starts only when this activity is a BaseActivity; otherwise the click
        // does nothing.
        val baseActivity = if (this is BaseActivity) this else null
        if (baseActivity != null) {
            ScannerManager.scanCodeUsingCamera(baseActivity)
        }
    }

    private fun setUpCartDetails() {
        // The guard returns early when the layout has no total view, for example if it is called
        // before setContentView.
        if (findViewById<AppCompatTextView?>(R.id.tvTotalAmount) == null) return
        // The total already includes discount and taxes. amountFormat's result and the currency
        // symbol fill the two arguments of amount_with_currency.
        val amount = amountFormat(
            CartManager.getTotalWithDiscountAndTaxes()
        )
        findViewById<AppCompatTextView?>(R.id.tvTotalAmount)?.setText(
            resources.getString(
                R.string.amount_with_currency,
                ConfigManager.getCurrencySymbol(),
                amount
            )
        )
        // The item count from CartManager is the single argument of cart_quantity_summary.
        findViewById<AppCompatTextView?>(R.id.tvItemsInCart)?.setText(
            resources.getString(
                R.string.cart_quantity_summary, CartManager.getCartItemCount()
            )
        )
    }

    private fun checkForCrashReportStored() {
        // An empty default means no report is stored, and the method returns at once.
        val errorMessage: String = SharedPrefManager.getString("error_report", "")
        if (errorMessage.isEmpty()) return

        // The key is removed before reporting, so each stored message is sent at most once. If
        // reporting fails, the message is not kept.
        SharedPrefManager.remove("error_report")
        ShopManager.reportError(this, errorMessage)
    }
}
