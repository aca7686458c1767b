/*
 * Routes the app at launch: without a legacy login or a usable offline licence it goes to login;
 * with a shop and terminal already attached it loads the shop profile, checks the subscription,
 * loads the user profile and opens the home page; otherwise it fetches shops and then terminals,
 * picking one automatically when only one fits and otherwise opening a selection screen. Server
 * loads report back through success and failure callbacks. Failures either toast and return to
 * login, or switch the layout to an error state whose retry button repeats the profile load.
 * Managers start only after the basic subscription check passes.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.NotificationHelper
import com.welrolia.yescloudbill.managers.BluetoothScaleManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.managers.licence.OfflineLicenceManager
import com.welrolia.yescloudbill.managers.licence.WelroliaLicenceManager
import com.welrolia.yescloudbill.managers.print.type.SunmiPrinterManager
import com.welrolia.yescloudbill.models.ShopProfile
import com.welrolia.yescloudbill.models.Terminal
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.WhatsappUtils
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.dialogs.InitialPosSetupDialog

class StartActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key; when true, initialiseAllManagers also reloads payment modes,
         * salespersons, settings, KOT tables and customers from the server.
         */
        const val INITIALISE_REQUIRED = "INITIALISE_REQUIRED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Listeners are set before routing so the retry button works if the first profile load
        // fails.
        setListeners()
        if (!isReadyToOpenHomePage()) {
            openLoginPage()
        } else if (isShopAndTerminalAttached()) {
            loadShopProfileAndOpenMain()
        } else {
            loadShopForSelection()
        }
    }

    private fun loadShopForSelection() {
        // A failed shop fetch clears the user details and reopens login, so the user must sign in
        // again.
        ShopManager.loadShopsFromServer(this, this::setShopsList) {
            AlertHelper.toastOnUiThread(this@StartActivity, it)
            UserManager.clearDetailsForLogout()
            openLoginPage()
        }
    }

    private fun setShopsList(shops: List<ShopProfile>) {
        // An empty list returns without navigating, which leaves the loading layout on screen;
        // exactly one shop is stored and terminal loading continues, while two or more open
        // ShopListActivity.
        if (shops.isEmpty()) {
            return
        }
        if (shops.size == 1) {
            ShopManager.setShopProfile(shops[0])
        } else {
            openShopSelectionPage()
            return
        }

        loadTerminalsForSelection()
    }

    private fun loadTerminalsForSelection() {
        TerminalManager.loadSalesTerminalsFromServer(this, this::processTerminalsList) {
            // Failure here only toasts and does not navigate, unlike the shop-loading failure.
            AlertHelper.toastOnUiThread(this@StartActivity, it)
        }
    }

    private fun processTerminalsList(terminals: List<Terminal>) {
        if (terminals.isEmpty()) {
            return
        }
        // Auto-attach needs exactly one terminal with a null or empty macId; for example, one
        // terminal with a macId set, or two terminals, both go to TerminalListActivity.
        if (terminals.size == 1 && terminals[0].macId.isNullOrEmpty()) {
            TerminalManager.attachTerminal(this, terminals[0])
        } else {
            openTerminalSelectionPage()
        }
    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btRetry).setOnClickListener {
            // The spinner is restored first so that a repeated failure shows the new message
            // through setErrorPage.
            setLoadingPage()
            loadShopProfileAndOpenMain()
        }
    }

    private fun loadShopProfileAndOpenMain() {
        ShopManager.loadShopProfile(this, {
            onLoadUserProfile()
        }) {
            // setErrorPage changes views, so the error callback hops to the UI thread first.
            runOnUiThread { setErrorPage(it) }
        }
    }

    private fun onLoadUserProfile() {
        // An expired basic subscription ends the flow here, before the user profile or any manager
        // is loaded.
        if (!ShopManager.isBasicSubscriptionValid()) {
            openSubscriptionExpiredPage()
            return
        }
        UserManager.loadUserProfile(this, {
            if (ShopManager.isSetupRequiredForInvoicing()) {
                // When invoicing setup is needed, the home page opens only from the dialog's
                // callback, and the bill number prefix is pushed to the server only for users with
                // shop update permission.
                InitialPosSetupDialog(this) {
                    Utils.openHomePage(this)
                    if (UserManager.isUserHaveShopUpdatePermission()) {
                        ShopManager.updateBillConfigInServer(this, ConfigManager.getBillNumberPrefix())
                    }
                }.show()
            } else {
                Utils.openHomePage(this)
            }
        }) { runOnUiThread { setErrorPage(it) } }
        // Runs as soon as loadUserProfile returns, not from its success callback.
        initialiseAllManagers()

        if (ShopManager.isBasicSubscriptionAboutToExpire()) {
            // The body shows the licence validity, or "--" when the profile or its validity is
            // missing; tapping it opens the support intent.
            NotificationHelper.postNotification(
                this, 0, WhatsappUtils.getSupportIntent(),
                "welrolia-subscription", getString(R.string.string_subscription_expired_on),
                "${getString(R.string.string_subscription_will_expired_on)} ${ShopManager.getShopProfile()?.licenceValidity ?: "--"}, ${
                    getString(R.string.string_contact_our_customer_service_to_renew)
                }"
            )
        }
    }

    private fun initialiseAllManagers() {
        /*if we have to forcibly initialise any manager
         * then we have to use and pass this boolean*/
        val initialiseRequired = intent.getBooleanExtra(INITIALISE_REQUIRED, false)
        ItemManager.init(this)
        WelroliaLicenceManager.init(this)
        SalespersonManager.init()
        CartManager.init()
        SunmiPrinterManager.initialiseIfSunmiPrinter(this)
        PaymentModesManager.init()
        ShiftManager.init()
        ShopManager.init(this)
        /*payment modes are loaded when forced or when none are available yet*/
        if (initialiseRequired || PaymentModesManager.getPaymentModes().isNullOrEmpty()) {
            PaymentModesManager.loadFromServer(this)
        }

        if (initialiseRequired) {
            SalespersonManager.loadSalesPersonsFromServer(this)
            ConfigManager.fetchSettingsFromServer(this)
        }

        // Add-on managers start only when their subscription is valid; their server reloads also
        // need the INITIALISE_REQUIRED extra.
        if (ShopManager.isKotSubscriptionValid()) {
            KotManager.init(this)
            if (initialiseRequired) {
                KotManager.loadTablesFromServer(this)
            }
        }
        if (ShopManager.isPosScaleSubscriptionValid()) {
            PosScalesManager.init(this)
        }
        if (ShopManager.isBluetoothScaleSubscriptionValid()) {
            BluetoothScaleManager.init(this)
        }

        if (ShopManager.isCustomerSupportSubscriptionValid()) {
            CustomerManager.init()
            if (initialiseRequired) {
                CustomerManager.loadCustomersFromServer(this)
            }
        }
    }

    private fun isReadyToOpenHomePage(): Boolean {
        // Ready means logged in on the legacy server, or an offline licence exists that does not
        // ask for credentials every time.
        return UserManager.isLoggedInOnLegacyPosServer() ||
                (OfflineLicenceManager.isLicenceAvailable()
                        && OfflineLicenceManager.isRequireCredentialsAlways().not())
    }

    private fun isShopAndTerminalAttached(): Boolean {
        // Both must hold; a selected shop without an attached terminal takes the selection path.
        return ShopManager.isShopSelected() && TerminalManager.isTerminalAttached()
    }

    private fun openLoginPage() {
        // Each open method finishes this activity, so Back does not return to the start screen.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun openShopSelectionPage() {
        startActivity(Intent(this, ShopListActivity::class.java))
        finish()
    }

    private fun openTerminalSelectionPage() {
        startActivity(Intent(this, TerminalListActivity::class.java))
        finish()
    }

    private fun openSubscriptionExpiredPage() {
        startActivity(Intent(this, SubscriptionExpiredActivity::class.java))
        finish()
    }

    /**
     * Error state: retry button and message shown, spinner hidden; setLoadingPage reverses each of
     * these changes.
     */
    private fun setErrorPage(message: String) {
        findViewById<WelroliaButton>(R.id.btRetry).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMessage).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMessage).text = message
        findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
    }

    private fun setLoadingPage() {
        findViewById<WelroliaButton>(R.id.btRetry).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvMessage).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvMessage).text = ""
        findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE
    }
}
