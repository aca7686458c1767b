/*
 * Shows the shop's settings screen and writes each change back to local storage, to ConfigManager,
 * TaxManager or PrintFormatManager, and often to the server through ShopManager. onCreateView
 * inflates the layout and hides or disables editing controls when the user lacks shop-update
 * permission. It then attaches listeners and fills every section from stored values. The
 * mProgrammaticUpdateInProgress flag, shared across the class, lets the populate methods set
 * switches and checkboxes without their listeners saving the same values back. While the fragment
 * is resumed it listens to three managers, and their notifications refresh the bill-format
 * preview, the tax section and the logo.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.toIntOrZero
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.utils.TextViewUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.views.dialogs.InitialPosSetupDialog

/**
 * Implements BaseManager.Listener so that ShopManager, PrintFormatManager and TaxManager can push
 * changes through dataChanged while the screen is resumed.
 */
class SettingsFragment : Fragment(), BaseManager.Listener {

    companion object {
        /**
         * Has no arguments to pass, so it only calls the constructor.
         */
        @JvmStatic
        fun newInstance() = SettingsFragment()
    }

    /**
     * Set in onCreateView and used by every other method for findViewById; touching it before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var mView: View
    /**
     * Is true only while a populate method, or orderWithFullPaymentStatusChanged, sets control
     * states in code. The guarded listeners return at once while it is set. Every setter sets it
     * back to false, and all of this runs on the UI thread, so no locking is used.
     */
    private var mProgrammaticUpdateInProgress = false

    /**
     * The chosen label string itself is stored and sent, so renaming an entry changes the value
     * that is persisted.
     */
    private val mStockControlOptions = listOf("Allow Negative Stock", "Terminal Verification", "Across Shop Verification")
    /**
     * Only stored locally through ConfigManager.invoiceDisplayRate; no server call is made for
     * this option.
     */
    private val mInvoiceDisplayRateOptions = listOf("Actual Rate", "Actual Rate + Tax", "Base Rate", "Base Rate + Tax")
    /**
     * The chosen label becomes ConfigManager.addToCartOption directly when it is picked.
     */
    private val mAddToCartOptions = listOf("Add to cart as append", "Add to cart as new item")

    /**
     * The order matters here. Permission hiding runs first and listeners are attached before any
     * values are filled. For that reason the populate methods that set switches or checkboxes
     * raise mProgrammaticUpdateInProgress. The bill-format preview and the tax section are not
     * filled here; they are filled later, by dataChanged or by the tax save and cancel actions.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_settings, container, false)
        setUpViews()
        setListener()
        setViewsForStockControlSettings()
        setViewsForInvoiceDisplayRate()
        setViewsForSameItemMultiple()
        // Must run before populateTaxQrData, whose Saudi-only values for the two QR fields
        // overwrite what populateBillHeaderData puts there.
        populateBillNumberData()
        populateTokenNumberData()
        populateSettingsData()
        populateBillHeaderData()
        populateTaxQrData()
        populateUserName()
        populateAppVersion()
        populateShopLogo()
        populateOrderType()
        return mView
    }
    
    /**
     * Runs before setListener, so the hidden buttons still get click listeners, but they cannot be
     * tapped while they are GONE.
     */
    private fun setUpViews() {
        if (!UserManager.isUserHaveShopUpdatePermission()) {
            hideShopUpdatePermission()
        }
    }
    
    /**
     * Save, cancel and edit buttons are removed from the layout, while switches and the
     * stock-control selector stay visible but disabled, so the user still sees the current values.
     */
    private fun hideShopUpdatePermission() {
        mView.findViewById<WelroliaPrimaryButton>(R.id.btLogout).visibility = View.GONE
        mView.findViewById<Button>(R.id.btBillConfigEdit).visibility = View.GONE
        mView.findViewById<Button>(R.id.btSettingsSave).visibility = View.GONE
        mView.findViewById<Button>(R.id.btSettingsCancel).visibility = View.GONE
        mView.findViewById<Button>(R.id.btBillHeaderSave).visibility = View.GONE
        mView.findViewById<Button>(R.id.btBillHeaderCancel).visibility = View.GONE
        mView.findViewById<Button>(R.id.btTaxQrSave).visibility = View.GONE
        mView.findViewById<AppCompatImageView>(R.id.btSyncBillNoConfig).visibility = View.GONE
        mView.findViewById<Button>(R.id.btTaxConfigSave).visibility = View.GONE
        mView.findViewById<Button>(R.id.btTaxConfigCancel).visibility = View.GONE
        mView.findViewById<Button>(R.id.btTokenNumberSave).visibility = View.GONE
        mView.findViewById<Button>(R.id.btTokenNumberCancel).visibility = View.GONE
        mView.findViewById<AppCompatButton>(R.id.btSelectLogo).visibility = View.GONE
        mView.findViewById<Button>(R.id.btSaveOrderType).visibility = View.GONE

        mView.findViewById<SwitchCompat>(R.id.switchTax).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchAdvancedQuantityControl).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchMrpOnBill).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchSelectTableDialog).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchSalespersonLogin).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchKotWithBill).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchConsolidatedKot).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchCounterfoil).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchPayPage).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchFullPaymentOnly).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchSkipPayPageOnBill).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchPrintBillOnPayment).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchPaymentMode).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchAmountWith3Fractions).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchTotalYouSaveOnBill).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchConfirmQuantityDialog).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchPrintEachCategoryTicket).isEnabled = false
        mView.findViewById<SwitchCompat>(R.id.switchToken).isEnabled = false

        mView.findViewById<ImageView>(R.id.reloadBillFormatButton).isEnabled = false
        mView.findViewById<AppCompatImageView>(R.id.reloadBillFormatButton2).isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).isEnabled = false
    }

    /**
     * Registration is paired with removal in onPause, so notifications only arrive while the
     * fragment is resumed and mView is already set.
     */
    override fun onResume() {
        super.onResume()
        ShopManager.addListener(this)
        PrintFormatManager.addListener(this)
        TaxManager.addListener(this)
    }

    override fun onPause() {
        super.onPause()
        ShopManager.removeListener(this)
        PrintFormatManager.removeListener(this)
        TaxManager.removeListener(this)
    }

    /**
     * The type argument is ignored, and the refresh is chosen only by which manager sent the call.
     * It is posted to the UI thread because managers may notify from another thread. If the
     * fragment is detached, activity is null and nothing is refreshed.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        activity?.runOnUiThread {
            if (sender is PrintFormatManager) {
                populateBillFormatData()
            } else if (sender is TaxManager) {
                populateTaxConfigSettings()
            } else if (sender is ShopManager) {
                populateShopLogo()
            }
        }
    }

    /**
     * Most switches check mProgrammaticUpdateInProgress inside their lambda. The tax switch relies
     * on the same check inside saveTaxConfigEnabled. The token switch and the order-type
     * checkboxes are handled differently, as described below.
     */
    private fun setListener() {
        mView.findViewById<WelroliaPrimaryButton>(R.id.btLogout).setOnClickListener { logoutButtonPressed(mView.context) }
        mView.findViewById<Button>(R.id.btBillConfigEdit).setOnClickListener { editBillConfigButtonPressed(mView.context) }
        mView.findViewById<Button>(R.id.btSettingsSave).setOnClickListener { saveSettingsButtonPressed() }
        mView.findViewById<Button>(R.id.btSettingsCancel).setOnClickListener { cancelSettingsButtonPressed() }
        mView.findViewById<Button>(R.id.btBillHeaderSave).setOnClickListener { saveBillHeaderButtonPressed() }
        mView.findViewById<Button>(R.id.btTaxQrSave).setOnClickListener { saveTaxQRButtonPressed() }
        mView.findViewById<Button>(R.id.btBillHeaderCancel).setOnClickListener { cancelBillHeaderButtonPressed() }
        mView.findViewById<AppCompatImageView>(R.id.btSyncBillNoConfig)
            .setOnClickListener {
                // The completion callback may arrive off the main thread, so the bill number
                // fields are refreshed through runOnUiThread, and only while an activity is
                // attached.
                ShopManager.getHighestBillNoFromServer(mView.context) {
                    activity?.runOnUiThread { populateBillNumberData() }
                }
            }
        // saveTaxConfigEnabled checks the flag itself, because populateTaxConfigSettings sets this
        // switch programmatically.
        mView.findViewById<SwitchCompat>(R.id.switchTax).setOnCheckedChangeListener { _, isChecked -> saveTaxConfigEnabled(isChecked) }
        mView.findViewById<Button>(R.id.btTaxConfigCancel).setOnClickListener { cancelTaxConfigButtonPressed() }
        mView.findViewById<Button>(R.id.btTaxConfigSave).setOnClickListener { saveTaxConfigButtonPressed() }

        // SwitchCompat with single button action when their status changed
        mView.findViewById<SwitchCompat>(R.id.switchAdvancedQuantityControl).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; advancedQuantityControlPopupStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchMrpOnBill).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; mrpOnBillStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchSelectTableDialog).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; updateTableSelectionRequiredForKot(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchSalespersonLogin).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; salespersonLoginStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchKotWithBill).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; kotWithBillStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchConsolidatedKot).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; consolidatedKotStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchCounterfoil).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; counterfoilWithBillStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchPayPage).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; payPageOnBillStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchFullPaymentOnly).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; orderWithFullPaymentStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchSkipPayPageOnBill).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; skipPayPageStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchPrintBillOnPayment).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; printBillOnPaymentStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchPaymentMode).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; paymentModeOnBillStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchAmountWith3Fractions).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; amountInThreeFractions(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchTotalYouSaveOnBill).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; totalYouSaveOnInvoiceStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchConfirmQuantityDialog).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; quantityConfirmDialogStatusChanged(isChecked) }
        mView.findViewById<SwitchCompat>(R.id.switchPrintEachCategoryTicket).setOnCheckedChangeListener { _, isChecked -> if (mProgrammaticUpdateInProgress) return@setOnCheckedChangeListener; printKotTicketsByCategoryStatusChanged(isChecked) }
        mView.findViewById<Button>(R.id.btTokenNumberSave).setOnClickListener { saveTokenNumberButtonPressed() }
        mView.findViewById<Button>(R.id.btTokenNumberCancel).setOnClickListener { cancelTokenNumberButtonPressed() }
        // This listener has no flag check. When populateSettingsData changes switchToken,
        // tokenStatusChanged therefore runs and stores token_status again.
        mView.findViewById<SwitchCompat>(R.id.switchToken).setOnCheckedChangeListener { _, isChecked -> tokenStatusChanged(isChecked) }
        mView.findViewById<ImageView>(R.id.reloadBillFormatButton).setOnClickListener { reloadBillFormatButtonPressed() }
        mView.findViewById<AppCompatImageView>(R.id.reloadBillFormatButton2).setOnClickListener { reloadBillFormatButtonPressed() }
        mView.findViewById<AppCompatButton>(R.id.btSelectLogo).setOnClickListener { selectLogoImage() }

        // Each checkbox only edits the local list of enabled order types. Nothing reaches the
        // server until btSaveOrderType is pressed.
        mView.findViewById<AppCompatCheckBox>(R.id.cbDineIn)
            .setOnCheckedChangeListener { _, isChecked -> toggleOrderType("DINE IN", isChecked) }
        mView.findViewById<AppCompatCheckBox>(R.id.cbTakeAway)
            .setOnCheckedChangeListener { _, isChecked -> toggleOrderType("TAKE AWAY", isChecked) }
        mView.findViewById<AppCompatCheckBox>(R.id.cbDelivery)
            .setOnCheckedChangeListener { _, isChecked -> toggleOrderType("DELIVERY", isChecked) }
        mView.findViewById<AppCompatCheckBox>(R.id.cbOnline)
            .setOnCheckedChangeListener { _, isChecked -> toggleOrderType("ONLINE", isChecked) }
        mView.findViewById<Button>(R.id.btSaveOrderType).setOnClickListener { saveOrderTypesButtonPressed() }
    }

    /**
     * The adapter is built from mStockControlOptions itself, so the position passed to the item
     * listener indexes the same list. A plain click opens the full dropdown instead of waiting for
     * typed text.
     */
    private fun setViewsForStockControlSettings() {
        val adapter = ArrayAdapter<String>(mView.context, android.R.layout.simple_spinner_dropdown_item, mStockControlOptions)
        mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).setAdapter(adapter)
        mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).setOnClickListener {
            mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).showDropDown()
        }
        mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).setOnItemClickListener { _, _, position, _ ->
            preventNegativeStockBillingStatus(mStockControlOptions[position])
        }
        populateStockControlSettings()
    }

    private fun populateStockControlSettings() {
        // The false argument stops AutoCompleteTextView from filtering and opening its dropdown
        // when the stored label is written in.
        mView.findViewById<AutoCompleteTextView>(R.id.selectPreventNegativeStock).setText(ConfigManager.preventNegativeStockBilling, false)
    }

    /**
     * Uses the same pattern as the stock-control selector: a click shows all four options, and the
     * picked position maps back into mInvoiceDisplayRateOptions.
     */
    private fun setViewsForInvoiceDisplayRate() {
        val adapter = ArrayAdapter<String>(mView.context, android.R.layout.simple_spinner_dropdown_item, mInvoiceDisplayRateOptions)
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceDisplayPriceConfig).setAdapter(adapter)
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceDisplayPriceConfig).setOnClickListener {
            mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceDisplayPriceConfig).showDropDown()
        }
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceDisplayPriceConfig).setOnItemClickListener { _, _, position, _ ->
            invoiceDisplayRateStatus(mInvoiceDisplayRateOptions[position])
        }
        populateInvoiceDisplayRateSettings()
    }

    private fun populateInvoiceDisplayRateSettings() {
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceDisplayPriceConfig).setText(ConfigManager.invoiceDisplayRate, false)
    }

    /**
     * Follows the same adapter, click and position pattern; the selection is stored straight into
     * ConfigManager without any server call.
     */
    private fun setViewsForSameItemMultiple() {
        val adapter = ArrayAdapter<String>(mView.context, android.R.layout.simple_spinner_dropdown_item, mAddToCartOptions)
        mView.findViewById<AutoCompleteTextView>(R.id.selectSameItemMultipleConfig).setAdapter(adapter)
        mView.findViewById<AutoCompleteTextView>(R.id.selectSameItemMultipleConfig).setOnClickListener {
            mView.findViewById<AutoCompleteTextView>(R.id.selectSameItemMultipleConfig).showDropDown()
        }
        mView.findViewById<AutoCompleteTextView>(R.id.selectSameItemMultipleConfig).setOnItemClickListener { _, _, position, _ ->
            ConfigManager.addToCartOption = mAddToCartOptions[position]
        }
        populateSameItemMultipleSettings()
    }

    private fun populateSameItemMultipleSettings() {
        mView.findViewById<AutoCompleteTextView>(R.id.selectSameItemMultipleConfig).setText(ConfigManager.addToCartOption, false)
    }

    /**
     * Only changes ConfigManager.orderTypesEnabled in memory and preferences;
     * saveOrderTypesButtonPressed sends the list. Checking a type that is already present does
     * nothing, so duplicates are not added.
     */
    private fun toggleOrderType(orderType: String, isEnabled: Boolean) {
        if (mProgrammaticUpdateInProgress) return // We do not want to toggle if update is triggered programmatically

        if (isEnabled) {
            if (ConfigManager.orderTypesEnabled.contains(orderType)) return

            ConfigManager.orderTypesEnabled = ConfigManager.orderTypesEnabled + orderType
        } else {
            // Only the first matching entry is removed. Example: unchecking "DINE IN" when the
            // list is ["DINE IN"] gives an empty list, so selectedOrderType becomes "" and
            // orderTypesEnabled becomes [].
            val orderTypes = ConfigManager.orderTypesEnabled.toMutableList()
            orderTypes.remove(orderType)

            // If no order type enabled, then set empty
            if (orderTypes.isEmpty()) ConfigManager.selectedOrderType = ""

            // The emptiness test above runs before this filter, so blank entries still count when
            // deciding whether to clear selectedOrderType.
            ConfigManager.orderTypesEnabled = orderTypes.filter { it.trim().isNotEmpty() }
        }
    }

    private fun saveOrderTypesButtonPressed() {
        // Sends a mutable copy of the current list, so later toggles do not change the list that
        // was handed over.
        ShopManager.updateOrderTypesInServer(context, ConfigManager.orderTypesEnabled.toMutableList())
    }

    /**
     * Only checks the boxes for the types that are present. Boxes for absent types keep their
     * current state, and unknown strings match no branch and are ignored.
     */
    private fun populateOrderType() {
        mProgrammaticUpdateInProgress = true // We want to set the status without triggering, so set this flag

        ConfigManager.orderTypesEnabled.forEach {
            when (it) {
                "DINE IN" -> mView.findViewById<AppCompatCheckBox>(R.id.cbDineIn).isChecked = true
                "TAKE AWAY" -> mView.findViewById<AppCompatCheckBox>(R.id.cbTakeAway).isChecked = true
                "DELIVERY" -> mView.findViewById<AppCompatCheckBox>(R.id.cbDelivery).isChecked = true
                "ONLINE" -> mView.findViewById<AppCompatCheckBox>(R.id.cbOnline).isChecked = true
            }
        }

        mProgrammaticUpdateInProgress = false
    }

    private fun populateBillNumberData() {
        // Safe calls let the method run against a layout that lacks these fields; the next number
        // comes from ConfigManager.getNextBillNumber().
        mView.findViewById<AppCompatEditText>(R.id.etBillNumberPrefix)?.setText(ConfigManager.billNumberPrefix)
        mView.findViewById<AppCompatEditText>(R.id.etNextBillNumber)?.setText(ConfigManager.getNextBillNumber().toString())
    }

    /**
     * The flag keeps the switchTax listener from saving the state it is only displaying here. The
     * tax input block is shown only while tax is enabled.
     */
    private fun populateTaxConfigSettings() {
        mProgrammaticUpdateInProgress = true

        val isTaxEnabled = TaxManager.isTaxEnabled
        mView.findViewById<SwitchCompat>(R.id.switchTax)?.isChecked = isTaxEnabled

        if (isTaxEnabled) mView.findViewById<LinearLayout>(R.id.taxInputLayout)?.visibility = View.VISIBLE
        else mView.findViewById<LinearLayout>(R.id.taxInputLayout)?.visibility = View.GONE

        // Of the four regions, only Saudi shows the tax QR card. Any other region string matches
        // no branch and leaves the radio group and the card as they were.
        when(TaxManager.getTaxRegion()) {
            "UAE" -> {
                mView.findViewById<RadioGroup>(R.id.rgTaxRegion)?.check(R.id.rbCountryUAE)
                mView.findViewById<CardView>(R.id.taxQrCardView)?.visibility = View.GONE
            }
            "Oman" -> {
                mView.findViewById<RadioGroup>(R.id.rgTaxRegion)?.check(R.id.rbCountryOman)
                mView.findViewById<CardView>(R.id.taxQrCardView)?.visibility = View.GONE
            }
            "India" -> {
                mView.findViewById<RadioGroup>(R.id.rgTaxRegion)?.check(R.id.rbCountryIndia)
                mView.findViewById<CardView>(R.id.taxQrCardView)?.visibility = View.GONE
            }
            "Saudi" -> {
                mView.findViewById<RadioGroup>(R.id.rgTaxRegion)?.check(R.id.rbCountrySaudi)
                mView.findViewById<CardView>(R.id.taxQrCardView)?.visibility = View.VISIBLE
            }
        }

        // Any preference other than TAX_PREF_INCLUDING, including TAX_PREF_NO_TAX, checks the
        // exclusive radio button.
        if (TaxManager.taxPreference == TaxManager.TAX_PREF_INCLUDING) mView.findViewById<RadioGroup>(R.id.rgTaxPreference)?.check(R.id.rbInclusiveTax)
        else mView.findViewById<RadioGroup>(R.id.rgTaxPreference)?.check(R.id.rbExclusiveTax)

        mProgrammaticUpdateInProgress = false
    }

    /**
     * Without stored values, the next token shows as 1 and the prefix as empty.
     */
    private fun populateTokenNumberData() {
        val nextTokenNumber = SharedPrefManager.getInt("token_number_next", 1).toString()
        val tokenNumberPrefix = SharedPrefManager.getString("token_number_prefix_2", "")
        mView.findViewById<AppCompatEditText>(R.id.etTokenNumberPrefix)?.setText(tokenNumberPrefix)
        mView.findViewById<AppCompatEditText>(R.id.etNextTokenNumber)?.setText(nextTokenNumber)
    }

    /**
     * Re-reads every stored value and sets the general switches, text fields and dependent
     * visibility. Many switch handlers call it after saving, so the screen always reflects stored
     * state.
     */
    private fun populateSettingsData() {
        mProgrammaticUpdateInProgress = true // We want to set the status without triggering, so set this flag

        val currencySubName = SharedPrefManager.getString("currency_sub_name", "")
        val isKotSubscriptionValid: Boolean = ShopManager.isKotSubscriptionValid
        // The two KOT rows appear only when ShopManager reports a valid KOT subscription.
        if (isKotSubscriptionValid) {
            mView.findViewById<LinearLayout>(R.id.kotWithBillWrapperLayout).visibility = View.VISIBLE
            mView.findViewById<LinearLayout>(R.id.consolidatedKotWrapperLayout).visibility = View.VISIBLE
        } else {
            mView.findViewById<LinearLayout>(R.id.kotWithBillWrapperLayout).visibility = View.GONE
            mView.findViewById<LinearLayout>(R.id.consolidatedKotWrapperLayout).visibility = View.GONE
        }
        mView.findViewById<AppCompatEditText>(R.id.etCurrency)?.setText(ConfigManager.currencySymbol)
        mView.findViewById<AppCompatEditText>(R.id.etCurrencyName)?.setText(SharedPrefManager.getString("currency_name", ""))
        mView.findViewById<AppCompatEditText>(R.id.etCurrencyFractionName)?.setText(currencySubName)
        mView.findViewById<SwitchCompat>(R.id.switchCounterfoil)?.isChecked = ConfigManager.counterFoilWithBillStatus
        mView.findViewById<SwitchCompat>(R.id.switchPayPage)?.isChecked = ConfigManager.isPayPageEnabled
        mView.findViewById<SwitchCompat>(R.id.switchPaymentMode)?.isChecked = SharedPrefManager.get("payment_mode_on_bill_status", false)
        mView.findViewById<SwitchCompat>(R.id.switchFullPaymentOnly)?.isChecked = ConfigManager.isOrderWithFullPaymentOnly
        mView.findViewById<SwitchCompat>(R.id.switchSkipPayPageOnBill)?.isChecked = ConfigManager.isSkipPayPageOnBill
        mView.findViewById<SwitchCompat>(R.id.switchPrintBillOnPayment)?.isChecked = ConfigManager.isPrintBillOnPayment
        mView.findViewById<SwitchCompat>(R.id.switchAdvancedQuantityControl)?.isChecked = SharedPrefManager.get("qty_popup_status", false)
        mView.findViewById<SwitchCompat>(R.id.switchMrpOnBill)?.isChecked = SharedPrefManager.get("mrp_on_bill_status", false)
        mView.findViewById<SwitchCompat>(R.id.switchSelectTableDialog)?.isChecked = ConfigManager.tableSelectionRequiredForKot
        mView.findViewById<SwitchCompat>(R.id.switchSalespersonLogin)?.isChecked = ConfigManager.isSalesPersonLoginRequired
        mView.findViewById<SwitchCompat>(R.id.switchAmountWith3Fractions)?.isChecked = ConfigManager.isThreeDecimalsForCurrency
        mView.findViewById<SwitchCompat>(R.id.switchKotWithBill)?.isChecked = SharedPrefManager.get("kot_with_bill_status", false)
        mView.findViewById<SwitchCompat>(R.id.switchConsolidatedKot)?.isChecked = SharedPrefManager.get("consolidated_kot_status", false)
        mView.findViewById<SwitchCompat>(R.id.switchTotalYouSaveOnBill)?.isChecked = ConfigManager.isPrintTotalYouSaveOnInvoice
        mView.findViewById<SwitchCompat>(R.id.switchConfirmQuantityDialog)?.isChecked = ConfigManager.bluetoothScaleWeightConfirmationRequired
        mView.findViewById<SwitchCompat>(R.id.switchPrintEachCategoryTicket)?.isChecked = ConfigManager.printKotTicketsByCategory

        // Visibility follows the switch as just set from storage. The stored IP is filled in only
        // when the feature is on; otherwise the field is hidden and keeps its old text.
        if (mView.findViewById<SwitchCompat>(R.id.switchKotWithBill)?.isChecked == true) {
            mView.findViewById<TextInputLayout>(R.id.layoutKotWithBillIp)?.visibility = View.VISIBLE
            mView.findViewById<AppCompatEditText>(R.id.etKotWithBillIp)?.setText(SharedPrefManager.getString("kot_with_bill_ip", ""))
        } else {
            mView.findViewById<TextInputLayout>(R.id.layoutKotWithBillIp)?.visibility = View.GONE
        }

        if (mView.findViewById<SwitchCompat>(R.id.switchConsolidatedKot)?.isChecked == true) {
            mView.findViewById<TextInputLayout>(R.id.layoutConsolidatedKotIp)?.visibility = View.VISIBLE
            mView.findViewById<AppCompatEditText>(R.id.etConsolidatedKotIp)?.setText(SharedPrefManager.getString("consolidated_kot_ip", ""))
        } else {
            mView.findViewById<TextInputLayout>(R.id.layoutConsolidatedKotIp)?.visibility = View.GONE
        }
        // The token input block is shown or hidden to match CartManager.isTokenNumberEnabled().
        mView.findViewById<SwitchCompat>(R.id.switchToken)?.isChecked = CartManager.isTokenNumberEnabled()
        if (mView.findViewById<SwitchCompat>(R.id.switchToken)?.isChecked == true) {
            mView.findViewById<LinearLayout>(R.id.tokenInputLayout)?.visibility = View.VISIBLE
        } else {
            mView.findViewById<LinearLayout>(R.id.tokenInputLayout)?.visibility = View.GONE
        }

        mProgrammaticUpdateInProgress = false
    }

    private fun populateBillHeaderData() {
        // Fills the editable header fields from the stored bill format. The bill title falls back
        // to the tax-invoice string resource when nothing has been saved.
        val format = PrintFormatManager.getBillFormat()
        mView.findViewById<AppCompatEditText>(R.id.etShopName)?.setText(format.shopName)
        mView.findViewById<AppCompatEditText>(R.id.etBillAddress1)?.setText(format.address1)
        mView.findViewById<AppCompatEditText>(R.id.etBillAddress2)?.setText(format.address2)
        mView.findViewById<AppCompatEditText>(R.id.etBillAddress3)?.setText(format.address3)
        mView.findViewById<AppCompatEditText>(R.id.etBillAddress4)?.setText(format.address4)
        mView.findViewById<AppCompatEditText>(R.id.etBillTelNo)?.setText(format.telNo)
        mView.findViewById<AppCompatEditText>(R.id.etBillGstNo)?.setText(format.tin)
        mView.findViewById<AppCompatEditText>(R.id.etBillFooter1)?.setText(format.footer1)
        mView.findViewById<AppCompatEditText>(R.id.etBillFooter2)?.setText(format.footer2)
        mView.findViewById<AppCompatEditText>(R.id.etShopNameForQR)?.setText(format.shopNameForTaxQR)
        mView.findViewById<AppCompatEditText>(R.id.etTrnForQR)?.setText(format.trnForTaxQR)
        mView.findViewById<AppCompatEditText>(R.id.etBillName)?.setText(SharedPrefManager.getString("bill_title_name", getString(R.string.string_tax_invoice)))
    }

    private fun populateTaxQrData() {
        // Only a stored region of exactly "Saudi" replaces the QR fields; for any other region
        // they keep the values from the bill format.
        val taxRegion = SharedPrefManager.getString("tax_region", "")
        if (taxRegion != "Saudi") return

        mView.findViewById<AppCompatEditText>(R.id.etShopNameForQR)?.setText(SharedPrefManager.getString("shop_name_for_tax", ""))
        mView.findViewById<AppCompatEditText>(R.id.etTrnForQR)?.setText(SharedPrefManager.getString("trn_no_for_tax", ""))
    }

    /**
     * TextViewUtils.setTextOrHide is used for each preview line, so each field of the format is
     * shown or hidden by that helper. This runs only from dataChanged when PrintFormatManager
     * notifies.
     */
    private fun populateBillFormatData() {
        val format = PrintFormatManager.getBillFormat()
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatTitle), format.shopName)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatAddress1), format.address1)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatAddress2), format.address2)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatAddress3), format.address3)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatAddress4), format.address4)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatTelno), format.telNo)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatGstin), format.tin)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatFooter1), format.footer1)
        TextViewUtils.setTextOrHide(mView.findViewById(R.id.tvBillFormatFooter2), format.footer2)
    }

    /**
     * The same callback is passed for success and failure. The local logout and finish happen
     * whether or not detaching the terminal on the server succeeds. Details are cleared only in
     * performLogout: the detach request reads the terminal token when it is sent.
     */
    private fun logoutButtonPressed(ctx: Context) {
        // Both success and failure callbacks run performLogout.
        TerminalManager.detachTerminalFromServer(ctx, { performLogout() }, { performLogout() })
    }

    private fun performLogout() {
        // Clears the user's details before finishing the host activity. If no activity is
        // attached, the details are still cleared.
        UserManager.clearDetailsForLogout()
        activity?.finish()
    }

    private fun populateUserName() {
        // A missing profile, shop name or licence validity shows as empty text; the validity date
        // is formatted by DateUtils.getFormattedDate.
        val shopProfile = ShopManager.getShopProfile()
        mView.findViewById<AppCompatTextView>(R.id.tvShopName)?.text =
            shopProfile?.shopName ?: ""
        mView.findViewById<AppCompatTextView>(R.id.tvPlanValidity)?.text =
            shopProfile?.licenceValidity?.let { licenceValidity ->
                DateUtils.getFormattedDate(licenceValidity)
            } ?: ""
    }

    private fun populateAppVersion() {
        // The label is set from a literal in this method, so it changes only when that literal is
        // edited.
        mView.findViewById<AppCompatTextView>(R.id.tvAppVersion).text = "2.6.31"
    }

    /**
     * Shared by every save and cancel action: it hides the soft keyboard through
     * Utils.hideKeyboard.
     */
    private fun buttonPressed() {
        Utils.hideKeyboard(activity)
    }

    private fun cancelButtonPressed() {
        buttonPressed()
    }

    /**
     * Discards unsaved edits by reloading the token fields from storage before hiding the
     * keyboard.
     */
    private fun cancelTokenNumberButtonPressed() {
        populateTokenNumberData()
        cancelButtonPressed()
    }

    /**
     * Reloads the region and preference controls from TaxManager, which drops any radio changes
     * that were not saved.
     */
    private fun cancelTaxConfigButtonPressed() {
        populateTaxConfigSettings()
        cancelButtonPressed()
    }

    /**
     * Refilling from storage resets the text fields, and the guard flag stops the switch listeners
     * from firing during the reset.
     */
    private fun cancelSettingsButtonPressed() {
        populateSettingsData()
        cancelButtonPressed()
    }

    /**
     * Restores the header fields from the stored bill format. It does not re-run
     * populateTaxQrData, so the QR fields get the format's values.
     */
    private fun cancelBillHeaderButtonPressed() {
        populateBillHeaderData()
        cancelButtonPressed()
    }

    private fun saveButtonPressed() {
        buttonPressed()
    }

    /**
     * On success the app restarts and the new prefix is sent to the server.
     */
    private fun editBillConfigButtonPressed(ctx: Context) {
        // The dialog gets an EditBillConfigButtonPressedAction built with the same context.
        val dialog = InitialPosSetupDialog(ctx, EditBillConfigButtonPressedAction(ctx))
        dialog.show()
    }

    /**
     * Stores the prefix and the next number first, then reads the prefix back from preferences to
     * send to the server. The next number is parsed with toIntOrZero before it is stored.
     */
    private fun saveTokenNumberButtonPressed() {
        SharedPrefManager.storeString(
            "token_number_prefix_2",
            mView.findViewById<AppCompatEditText>(R.id.etTokenNumberPrefix)?.text.toString()
        )
        SharedPrefManager.store(
            "token_number_next",
            mView.findViewById<AppCompatEditText>(R.id.etNextTokenNumber)?.text.toString().toIntOrZero()
        )

        AlertHelper.toast(context, getString(R.string.string_token_number_configs_updated))
        ShopManager.updateTokenConfigInServer(
            context,
            SharedPrefManager.getString("token_number_prefix_2")
        )
        saveButtonPressed()
    }
    
    private fun saveTaxConfigEnabled(enabled: Boolean) {
        if (mProgrammaticUpdateInProgress) return // Abort if already in program. update
        // Switch on maps to TAX_PREF_EXCLUDED and off to TAX_PREF_NO_TAX. The same value goes to
        // the server along with the current region, and the section is then redrawn from
        // TaxManager.
        TaxManager.taxPreference = if (enabled) TaxManager.TAX_PREF_EXCLUDED else TaxManager.TAX_PREF_NO_TAX
        ShopManager.updateTaxPreferenceInServer(context, if (enabled) TaxManager.TAX_PREF_EXCLUDED else TaxManager.TAX_PREF_NO_TAX, TaxManager.getTaxRegion())
        populateTaxConfigSettings()
    }
    
    private fun saveTaxConfigButtonPressed() {
        // Starts as "UAE", so if no region radio button is checked, "UAE" is saved.
        var taxRegion = "UAE"
        when (mView.findViewById<RadioGroup>(R.id.rgTaxRegion)?.checkedRadioButtonId) {
            R.id.rbCountryUAE -> {
                taxRegion = "UAE"
            }
            R.id.rbCountryOman -> {
                taxRegion = "Oman"
            }
            R.id.rbCountryIndia -> {
                taxRegion = "India"
            }
            R.id.rbCountrySaudi -> {
                taxRegion = "Saudi"
            }
        }

        TaxManager.saveTaxRegion(taxRegion)

        // Example: with rbExclusiveTax checked the result is TAX_PREF_EXCLUDED. With
        // rbInclusiveTax checked, or nothing checked, it stays TAX_PREF_INCLUDING.
        var taxPreference = TaxManager.TAX_PREF_INCLUDING
        if (mView.findViewById<RadioGroup>(R.id.rgTaxPreference)?.checkedRadioButtonId == R.id.rbExclusiveTax)
            taxPreference = TaxManager.TAX_PREF_EXCLUDED
        TaxManager.taxPreference = taxPreference

        // Sends the same region and preference that were just stored locally, then redraws the
        // section so the QR card follows the new region.
        ShopManager.updateTaxPreferenceInServer(context, taxPreference, taxRegion)

        AlertHelper.toast(context, getString(R.string.string_tax_config_updated))

        populateTaxConfigSettings()
        saveButtonPressed()
    }

    private fun saveSettingsButtonPressed() {
        // Uses a non-safe call, unlike the fields below, so a layout without etCurrency fails here
        // before anything is saved. The currency symbol goes through ConfigManager, while the
        // other values go straight into preferences.
        ConfigManager.currencySymbol = mView.findViewById<AppCompatEditText>(R.id.etCurrency).text.toString()
        SharedPrefManager.storeString("currency_name", mView.findViewById<AppCompatEditText>(R.id.etCurrencyName)?.text.toString())
        SharedPrefManager.storeString("currency_sub_name", mView.findViewById<AppCompatEditText>(R.id.etCurrencyFractionName)?.text.toString())
        SharedPrefManager.storeString("kot_with_bill_ip", mView.findViewById<AppCompatEditText>(R.id.etKotWithBillIp)?.text.toString())
        SharedPrefManager.storeString("consolidated_kot_ip", mView.findViewById<AppCompatEditText>(R.id.etConsolidatedKotIp)?.text.toString())

        AlertHelper.toastOnUiThread(context, getString(R.string.string_settings_updated))

        // The server receives values read back from storage, so it gets exactly what was just
        // stored.
        ShopManager.updateSaveSettingsInServer(
            context, 
            ConfigManager.currencySymbol, 
            SharedPrefManager.getString("currency_name"), 
            SharedPrefManager.getString("currency_sub_name"),
            SharedPrefManager.getString("kot_with_bill_ip"),
            SharedPrefManager.getString("consolidated_kot_ip")
        )
        saveButtonPressed()
    }

    private fun saveBillHeaderButtonPressed() {
        // If the fragment is detached, context is null and the whole method returns. Then neither
        // the format nor the bill title is stored and no toast is shown.
        PrintFormatManager.storeBillFormat(
            context ?: return,
            mView.findViewById<AppCompatEditText>(R.id.etShopName)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillAddress1)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillAddress2)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillAddress3)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillAddress4)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillTelNo)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillGstNo)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillFooter1)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etBillFooter2)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etShopNameForQR)?.text.toString(),
            mView.findViewById<AppCompatEditText>(R.id.etTrnForQR)?.text.toString()
        )
        SharedPrefManager.storeString("bill_title_name", mView.findViewById<AppCompatEditText>(R.id.etBillName)?.text.toString())

        AlertHelper.toastOnUiThread(context, getString(R.string.string_bill_format_updated))
    }

    private fun saveTaxQRButtonPressed() {
        // Writes the same preference keys that populateTaxQrData reads for the Saudi region.
        SharedPrefManager.storeString("shop_name_for_tax", mView.findViewById<AppCompatEditText>(R.id.etShopNameForQR)?.text.toString())
        SharedPrefManager.storeString("trn_no_for_tax", mView.findViewById<AppCompatEditText>(R.id.etTrnForQR)?.text.toString())

        AlertHelper.toastOnUiThread(context, getString(R.string.string_tax_qr_updated))
    }

    /**
     * The switch is stored, the screen is refilled, and then the stored value is read back and
     * sent to the server. The enabled value is only a default for that read.
     */
    private fun mrpOnBillStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("mrp_on_bill_status", enabled)
        populateSettingsData()
        ShopManager.updateMrpOnBillStatusInServer(context, SharedPrefManager.get("mrp_on_bill_status", enabled))
    }

    /**
     * Example: picking "Terminal Verification" stores that exact text and sends the same text to
     * the server.
     */
    private fun preventNegativeStockBillingStatus(option: String) {
        ConfigManager.preventNegativeStockBilling = option
        ShopManager.updateStockAvailabilityCheckInServer(context, ConfigManager.preventNegativeStockBilling)
    }

    private fun invoiceDisplayRateStatus(option: String) {
        ConfigManager.invoiceDisplayRate = option
    }

    /**
     * Stores the new value, refills the settings, then sends the value read back from
     * ConfigManager.
     */
    private fun updateTableSelectionRequiredForKot(enabled: Boolean) {
        ConfigManager.tableSelectionRequiredForKot = enabled
        populateSettingsData()
        ShopManager.updateTableSelectionStatusInServer(context, ConfigManager.tableSelectionRequiredForKot)
    }

    private fun salespersonLoginStatusChanged(enabled: Boolean) {
        ConfigManager.isSalesPersonLoginRequired = enabled
        ShopManager.updateSalespersonLoginStatusInServer(context, ConfigManager.isSalesPersonLoginRequired)
    }

    /**
     * Unlike the neighbouring handlers, this one does not refill the screen; it stores the value
     * and sends it back from preferences.
     */
    private fun advancedQuantityControlPopupStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("qty_popup_status", enabled)
        ShopManager.updateAdvancedQtyControlStatusInServer(context, SharedPrefManager.get("qty_popup_status", enabled))
    }

    /**
     * Only stored locally, with no server call. The refill shows or hides the KOT IP field to
     * match.
     */
    private fun kotWithBillStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("kot_with_bill_status", enabled)
        populateSettingsData()
        AlertHelper.toast(context, getString(R.string.string_kot_with_bill_updated))
    }

    /**
     * Like the KOT-with-bill switch this is local only; its IP address is saved later by
     * saveSettingsButtonPressed.
     */
    private fun consolidatedKotStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("consolidated_kot_status", enabled)
        populateSettingsData()
        AlertHelper.toastOnUiThread(context, getString(R.string.string_consolidated_kot_updated))
    }

    /**
     * Stores the key, then refills the screen. populateSettingsData sets the token switch and
     * block from CartManager.isTokenNumberEnabled() rather than from this key directly.
     */
    private fun tokenStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("token_status", enabled)
        populateSettingsData()
    }

    /**
     * Sends the value read back from ConfigManager right after setting it.
     */
    private fun payPageOnBillStatusChanged(enabled: Boolean) {
        ConfigManager.isPayPageEnabled = enabled
        ShopManager.updatePayPageOnBillStatusInServer(context, ConfigManager.isPayPageEnabled)
    }

    /**
     * Turning full payment off also forces the pay page on. The flag is raised around setting
     * switchPayPage so payPageOnBillStatusChanged does not fire, and both values then go to the
     * server in one call. Turning it on leaves the pay page as it is.
     */
    private fun orderWithFullPaymentStatusChanged(enabled: Boolean) {
        ConfigManager.isOrderWithFullPaymentOnly = enabled
        if (!enabled) {
            mProgrammaticUpdateInProgress = true
            ConfigManager.isPayPageEnabled = true
            mView.findViewById<SwitchCompat>(R.id.switchPayPage).isChecked = true
            mProgrammaticUpdateInProgress = false
        }
        ShopManager.updateOrderWithFullPaymentStatusInServer(context, ConfigManager.isOrderWithFullPaymentOnly, ConfigManager.isPayPageEnabled)
    }

    /**
     * Stores the value and sends the same setting straight to the server, without refilling the
     * screen.
     */
    private fun skipPayPageStatusChanged(enabled: Boolean) {
        ConfigManager.isSkipPayPageOnBill = enabled
        ShopManager.updateSkipPayPageStatusInServer(context, ConfigManager.isSkipPayPageOnBill)
    }

    /**
     * Stores the value and sends the same setting straight to the server, without refilling the
     * screen.
     */
    private fun printBillOnPaymentStatusChanged(enabled: Boolean) {
        ConfigManager.isPrintBillOnPayment = enabled
        ShopManager.updatePrintBillOnPaymentStatusInServer(context, ConfigManager.isPrintBillOnPayment)
    }

    /**
     * Stores the value, refills the screen, then sends the value read back from preferences, as
     * mrpOnBillStatusChanged does.
     */
    private fun paymentModeOnBillStatusChanged(enabled: Boolean) {
        SharedPrefManager.store("payment_mode_on_bill_status", enabled)
        populateSettingsData()
        ShopManager.updatePaymentModeOnBillStatusInServer(context, SharedPrefManager.get("payment_mode_on_bill_status", enabled))
    }

    /**
     * Stores the value through ConfigManager, refills the screen and sends the stored value to the
     * server.
     */
    private fun amountInThreeFractions(enabled: Boolean) {
        ConfigManager.isThreeDecimalsForCurrency = enabled
        populateSettingsData()
        ShopManager.updateAmountInThreeFractionsInServer(context, ConfigManager.isThreeDecimalsForCurrency)
    }

    /**
     * Stores the value through ConfigManager, refills the screen and sends the stored value to the
     * server.
     */
    private fun totalYouSaveOnInvoiceStatusChanged(enabled: Boolean) {
        ConfigManager.isPrintTotalYouSaveOnInvoice = enabled
        populateSettingsData()
        ShopManager.updateTotalYouSaveOnInvoiceStatusInServer(context, ConfigManager.isPrintTotalYouSaveOnInvoice)
    }

    /**
     * The quantity-confirmation switch writes
     * ConfigManager.bluetoothScaleWeightConfirmationRequired, and the value is also sent to the
     * server.
     */
    private fun quantityConfirmDialogStatusChanged(enabled: Boolean) {
        ConfigManager.bluetoothScaleWeightConfirmationRequired = enabled
        populateSettingsData()
        ShopManager.updateQuantityConfirmDialogStatusInServer(context, ConfigManager.bluetoothScaleWeightConfirmationRequired)
    }

    /**
     * Only stored locally through ConfigManager; no server call follows.
     */
    private fun printKotTicketsByCategoryStatusChanged(enabled: Boolean) {
        ConfigManager.printKotTicketsByCategory = enabled
        populateSettingsData()
    }

    /**
     * Stores the value, refills the screen, then sends the stored value to the server.
     */
    private fun counterfoilWithBillStatusChanged(enabled: Boolean) {
        ConfigManager.counterFoilWithBillStatus = enabled
        populateSettingsData()
        ShopManager.updateCounterfoilWithBillStatusInServer(context, ConfigManager.counterFoilWithBillStatus)
    }

    private fun reloadBillFormatButtonPressed() {
        // Does nothing while detached. Any refreshed format reaches the preview only through the
        // PrintFormatManager notification to dataChanged.
        PrintFormatManager.reloadBillFormat(context ?: return)
    }

    /**
     * Loads the bitmap from the file path stored under shop_logo_uri. When it cannot be loaded,
     * including when the path is empty and the helper returns null, the image is hidden and the
     * no-logo text is shown.
     */
    private fun populateShopLogo() {
        val shopLogoUrl = SharedPrefManager.getString("shop_logo_uri", "")
        val bitmap = ImageUtils.getBitmapFromFilepath(shopLogoUrl)
        if (bitmap == null) {
            mView.findViewById<AppCompatImageView>(R.id.ivShopLogo).visibility = View.GONE
            mView.findViewById<AppCompatTextView>(R.id.tvNoShopLogo).visibility = View.VISIBLE
        } else {
            mView.findViewById<AppCompatImageView>(R.id.ivShopLogo).visibility = View.VISIBLE
            mView.findViewById<AppCompatTextView>(R.id.tvNoShopLogo).visibility = View.GONE
            mView.findViewById<AppCompatImageView>(R.id.ivShopLogo).setImageBitmap(bitmap)
        }
    }

    /**
     * The chooser is started from the host activity, so the result with SELECT_SHOP_LOGO goes to
     * that activity's onActivityResult, not to this fragment. If no activity is attached, nothing
     * is started.
     */
    private fun selectLogoImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        activity?.startActivityForResult(Intent.createChooser(intent, getString(R.string.string_select_logo)), Const.REQUEST_CODE.SELECT_SHOP_LOGO)
    }
}
