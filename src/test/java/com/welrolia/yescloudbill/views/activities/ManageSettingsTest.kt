/*
 * Drives the ManageActivity settings page under Robolectric against the server held by TestApp. It
 * checks that each control ends up in local preferences or manager fields, and in the shop's
 * settings or bill format on that server. setUp resets the app, grants subscriptions, signs in and
 * waits for the user profile before building the activity, then keeps the settings fragment's root
 * view for the helpers below. Pushes arrive asynchronously, so every server check polls with
 * TestApp.waitUntil instead of asserting at once. Manager fields captured when the test class is
 * built are written back in restore.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.views.dialogs.InitialPosSetupDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The settings page stores each value and pushes it through ShopManager to the server. */
@RunWith(RobolectricTestRunner::class)
class ManageSettingsTest {
    /**
     * Shop 1 in the server store, re-read on each access so changes made by the server thread are
     * seen; the double bang fails the test at once if the fixture has no shop 1.
     */
    private val shop get() = TestApp.server.store.shops[1]!!
    private val ctx get() = RuntimeEnvironment.getApplication()

    // The managers are objects that outlive a test: the values changed here are put back afterwards.
    private val saved = listOf(ConfigManager.currencySymbol, ConfigManager.preventNegativeStockBilling, ConfigManager.selectedOrderType)
    /**
     * Captured when the test instance is constructed, which happens before setUp, so this is the
     * value in force before the page could change it.
     */
    private val savedOrderTypes = ConfigManager.orderTypesEnabled
    private val savedTax = TaxManager.taxPreference

    private lateinit var settings: View
    private lateinit var manage: Activity

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.grantSubscriptions()
        TestApp.signIn()
        // The load is asynchronous and both callbacks are empty, so nothing here waits on them
        // directly; the next line does the waiting.
        UserManager.loadUserProfile(ctx, { }, { })
        // The activity is built only after UserManager reports the shop update permission, so the
        // page is created with the profile already in place.
        TestApp.waitUntil { UserManager.isUserHaveShopUpdatePermission() }
        val intent = Intent(ctx, ManageActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.settings)
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // named by PAGE_ID has its view by the next line.
        manage = Robolectric.buildActivity(ManageActivity::class.java, intent).setup().get()
        // requireView throws if the fragment in contentPanel has no view yet, which would mean the
        // page did not open.
        settings = (manage as ManageActivity).supportFragmentManager.findFragmentById(R.id.contentPanel)!!.requireView()
    }

    /**
     * Runs even when a test fails, so a failed test does not leave changed settings for the next
     * one.
     */
    @After
    fun restore() {
        ConfigManager.currencySymbol = saved[0]
        ConfigManager.preventNegativeStockBilling = saved[1]
        ConfigManager.selectedOrderType = saved[2]
        ConfigManager.orderTypesEnabled = savedOrderTypes
        TaxManager.taxPreference = savedTax
    }

    private fun text(id: Int, value: String) = settings.findViewById<EditText>(id).setText(value)
    private fun click(id: Int) = settings.findViewById<View>(id).performClick()
    /**
     * Gives null both for a missing key and for an explicit JSON null, so a null-safe comparison
     * in waitUntil stays false until a real value arrives.
     */
    private fun server(key: String) = shop.settings.get(key)?.takeIf { !it.isJsonNull }

    @Test
    fun switchesAreStoredAndPushed() {
        val pushed = mapOf(
            R.id.switchMrpOnBill to "show_mrp_column_on_invoice", R.id.switchSelectTableDialog to "enable_table_selection_pos",
            R.id.switchSalespersonLogin to "salesperson_login", R.id.switchAdvancedQuantityControl to "advanced_quantity_control",
            R.id.switchPayPage to "show_payment_page", R.id.switchSkipPayPageOnBill to "skip_payment_page_on_invoice",
            R.id.switchPrintBillOnPayment to "print_invoice_on_payment_update", R.id.switchPaymentMode to "show_payment_mode_on_invoice",
            R.id.switchAmountWith3Fractions to "amount_with_three_fraction", R.id.switchTotalYouSaveOnBill to "print_total_save_on_invoice",
            R.id.switchConfirmQuantityDialog to "confirm_bluetooth_scale_weight", R.id.switchCounterfoil to "counter_foil_with_invoice",
            R.id.switchFullPaymentOnly to "order_with_full_payment_only"
        )
        // Each switch is turned over and back, so the managers end as they began.
        for ((id, key) in pushed) repeat(2) {
            val switch = settings.findViewById<SwitchCompat>(id)
            // The key is cleared under the store's lock before each click, so the wait below can
            // pass only on the value this click pushes and not on one left from the previous
            // round.
            synchronized(TestApp.server.store) { shop.settings.remove(key) }
            switch.performClick()
            // Compares with the switch's state after the click: off to on waits for true, and the
            // second round waits for false.
            TestApp.waitUntil { server(key)?.asBoolean == switch.isChecked }
        }

        // After the loop every switch is back where it started, so this click turns the MRP switch
        // from its default off to on, which the stored true confirms.
        click(R.id.switchMrpOnBill)
        assertEquals(true, SharedPrefManager.get("mrp_on_bill_status", false))
        click(R.id.switchKotWithBill)
        assertEquals(true, SharedPrefManager.get("kot_with_bill_status", false))
        // Turning KOT-with-bill on also reveals its IP input; the token switch below does the same
        // for its input.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layoutKotWithBillIp).visibility)
        click(R.id.switchToken)
        assertEquals(true, SharedPrefManager.get("token_status", false))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.tokenInputLayout).visibility)
    }

    @Test
    fun textSectionsAndBillConfig() {
        text(R.id.etCurrency, "Rs."); text(R.id.etCurrencyName, "Rupee")
        click(R.id.btSettingsSave)
        TestApp.waitUntil { server("currency_symbol")?.asString == "Rs." }

        text(R.id.etBillFooter1, "Come again"); text(R.id.etBillName, "BILL")
        click(R.id.btBillHeaderSave)
        TestApp.waitUntil { shop.billFormat.get("footer1")?.asString == "Come again" }
        // The bill title is only checked in local preferences, while the footer is checked on the
        // server's bill format.
        assertEquals("BILL", SharedPrefManager.getString("bill_title_name", ""))

        // Two rounds cover both directions: on pushes EXCLUDE_TAX and shows the tax input, off
        // pushes NO_TAX and hides it.
        repeat(2) {
            // Cleared first for the same reason as in the switch loop, since NO_TAX may already be
            // the stored value.
            synchronized(TestApp.server.store) { shop.settings.remove("tax_preference") }
            click(R.id.switchTax)
            val on = settings.findViewById<SwitchCompat>(R.id.switchTax).isChecked
            TestApp.waitUntil { server("tax_preference")?.asString == if (on) Const.Tax.EXCLUDE_TAX else Const.Tax.NO_TAX }
            assertEquals(if (on) View.VISIBLE else View.GONE, settings.findViewById<View>(R.id.taxInputLayout).visibility)
        }

        settings.findViewById<RadioButton>(R.id.rbCountryUAE).isChecked = true
        settings.findViewById<RadioButton>(R.id.rbInclusiveTax).isChecked = true
        click(R.id.btTaxConfigSave)
        // The wait is on the region; after it succeeds the preference pushed by the same save is
        // read without waiting.
        TestApp.waitUntil { server("tax_region")?.asString == "UAE" }
        assertEquals(Const.Tax.INCLUDE_TAX, server("tax_preference")!!.asString)
        // Inclusive tax is stored as INCLUDE_TAX on the server and as TAX_PREF_INCLUDING in
        // TaxManager.
        assertEquals(TaxManager.TAX_PREF_INCLUDING, TaxManager.taxPreference)

        text(R.id.etTokenNumberPrefix, "TK"); text(R.id.etNextTokenNumber, "5")
        click(R.id.btTokenNumberSave)
        TestApp.waitUntil { server("token_no_prefix")?.asString == "TK" }
        // The default of 1 differs from the 5 typed in, so a missing save would fail this check.
        assertEquals(5, SharedPrefManager.getInt("token_number_next", 1))

        click(R.id.cbDelivery)
        click(R.id.btSaveOrderType)
        // order_types is one comma-separated string, so it is split before looking for DELIVERY.
        TestApp.waitUntil { server("order_types")?.asString?.split(",")?.contains("DELIVERY") == true }

        // Position 2 of the dropdown is the entry these assertions pair with
        // Const.StockControlOptions.SHOP and a true stock check on the server.
        settings.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).let { it.onItemClickListener.onItemClick(null, it, 2, 2) }
        TestApp.waitUntil { server("stock_availability_check_for_sale")?.asBoolean == true }
        assertEquals(Const.StockControlOptions.SHOP, ConfigManager.preventNegativeStockBilling)

        // The logo pick (request 101); its result is driven in shopLogoPickIsStoredAndShown.
        click(R.id.btSelectLogo)
        assertEquals(101, shadowOf(manage).nextStartedActivityForResult.requestCode)

        // A new bill prefix restarts the app and reaches the server.
        click(R.id.btBillConfigEdit)
        val dialog = ShadowDialog.getLatestDialog() as InitialPosSetupDialog
        dialog.findViewById<EditText>(R.id.etBillNumberPrefix).setText("QB-")
        dialog.findViewById<View>(R.id.btNext).performClick()
        // The dialog fills the next bill number itself after Next; Start invoicing is pressed only
        // once that field has text.
        TestApp.waitUntil { dialog.findViewById<EditText>(R.id.etNextBillNumber).text.isNotEmpty() }
        dialog.findViewById<View>(R.id.btStartInvoicing).performClick()
        // StartActivity is looked up on the application's shadow because it is started from the
        // application context and not from the manage activity.
        assertEquals(StartActivity::class.java.name, shadowOf(ctx).nextStartedActivity?.component?.className)
        TestApp.waitUntil { server("invoice_no_prefix")?.asString == "QB-" }
    }

    // The picked image is decoded by ImageDecoder, which needs native graphics (and java.io opened, in the pom).
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shopLogoPickIsStoredAndShown() {
        val png = File(ctx.cacheDir, "picked.png")
        // A 400 by 100 bitmap written at full quality as the file to be picked.
        png.outputStream().use { Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.id.btSelectLogo)
        val pick = shadowOf(manage).nextStartedActivityForResult
        // Feeds the picker's result back to the activity, with the file URI as the picked image.
        shadowOf(manage).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val logo = ShopManager.getShopLogo()!!
        // The 400 by 100 image is stored as 200 by 50, half on each side, which keeps its 4 to 1
        // ratio.
        assertEquals(listOf(200, 50), listOf(logo.width, logo.height))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.ivShopLogo).visibility)
    }
}
