/*
 * Holds the terminal's configuration as properties of one singleton. Each property is loaded from
 * SharedPrefManager, with a default, when the object is first touched, and its setter writes it
 * back on every assignment. Readers use the in-memory fields, and writers go through the setters
 * so memory and storage stay in step. fetchSettingsFromServer is the remote path: when the user is
 * logged in on the legacy POS server, it requests the shop settings and saveTerminalSettings
 * copies them into the matching properties or straight into preferences. Listeners are notified
 * only after the whole batch has been applied.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context

import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.TerminalSettingsResponseModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.TerminalSettings

import rx.Observable

/**
 * Every property initializer runs once, on first access to the object. A value later written to
 * one of these keys directly through SharedPrefManager is not seen by the field during that
 * process, so change values through the setters.
 */
object ConfigManager : BaseManager() {
    /**
     * Each setter below sets the field first and then persists it under the same key. Renaming a
     * key string would leave previously stored values unread, and the property would fall back to
     * its default.
     */
    var isSkipPayPageOnBill : Boolean = SharedPrefManager.get("skip_pay_page_on_bill_status", false)
        set(value) {
            field = value
            SharedPrefManager.store("skip_pay_page_on_bill_status", value)
        }

    /**
     * Any false assignment also calls SalespersonManager.lockSalesperson(), even when the value
     * was already false. That includes saveTerminalSettings applying a false salespersonLogin from
     * the server.
     */
    var isSalesPersonLoginRequired : Boolean = SharedPrefManager.get("salesperson_login_required", false)
        set(value) {
            field = value
            SharedPrefManager.store("salesperson_login_required", value)
            if(!value)
                SalespersonManager.lockSalesperson()
        }

    /**
     * The default is true, unlike most flags here. saveTerminalSettings writes to this same key
     * string, so the two must stay identical.
     */
    var isPayPageEnabled : Boolean = SharedPrefManager.get("pay_age_on_bill_status", true)
        set(value) {
            field = value
            SharedPrefManager.store("pay_age_on_bill_status", value)
        }

    var isOrderWithFullPaymentOnly : Boolean = SharedPrefManager.get("order_with_full_payment_status", true)
        set(value) {
            field = value
            SharedPrefManager.store("order_with_full_payment_status", value)
        }

    /**
     * Reads the same key as nextBillNumber but with a default of -1 instead of 1, so it can tell a
     * stored number from one never stored. nextBillNumber alone reports 1 in both cases.
     */
    fun isNextBillNumberConfigured() = SharedPrefManager.getInt("bill_number_next", -1) != -1

    var isPrintBillOnPayment : Boolean = SharedPrefManager.get("print_bill_on_payment", false)
        set(value) {
            field = value
            SharedPrefManager.store("print_bill_on_payment", value)
        }

    var nextBillNumber : Int = SharedPrefManager.getInt("bill_number_next", 1)
        set(value) {
            field = value
            SharedPrefManager.store("bill_number_next", value)
        }
    @JvmName("nextBillNumberGetter")
    fun getNextBillNumber() = nextBillNumber

    /**
     * Starts empty until saveTerminalSettings receives an invoiceNumberPrefix or the setter is
     * called directly.
     */
    var billNumberPrefix : String = SharedPrefManager.getString("bill_number_prefix_2", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("bill_number_prefix_2", value)
        }
    @JvmName("billNumberPrefixGetter")
    fun getBillNumberPrefix() = billNumberPrefix

    // Display Settings
    var currencySymbol : String = SharedPrefManager.getString("currency", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("currency", value)
        }
    @JvmName("currencySymbolGetter")
    fun getCurrencySymbol() = currencySymbol

    /**
     * Persisted as a list through the generic store and get pair. The default ["DINE IN", "TAKE
     * AWAY"] applies only while nothing is stored. Server values are uppercased in
     * saveTerminalSettings, so they match the case of the default.
     */
    var orderTypesEnabled : List<String> = SharedPrefManager.get("order_types_enabled", listOf("DINE IN", "TAKE AWAY").toList())
        set(value) {
            field = value
            SharedPrefManager.store("order_types_enabled", value)
        }

    var selectedOrderType : String = SharedPrefManager.getString("order_type", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("order_type", value)
        }
    @JvmName("selectedOrderTypeGetter")
    fun getSelectedOrderType() = selectedOrderType

    /**
     * Local-only, like the USB printer ids and names, the barcode printer IP, the selected order
     * type and scale, and the add-to-cart and display-rate options. saveTerminalSettings never
     * assigns these, so a server sync leaves them as last set on the device.
     */
    var networkInvoicePrinterIp : String = SharedPrefManager.getString("network_invoice_printer_ip", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("network_invoice_printer_ip", value)
        }
    @JvmName("networkInvoicePrinterIpGetter")
    fun getNetworkInvoicePrinterIp() = networkInvoicePrinterIp

    var networkBarcodePrinterIp : String = SharedPrefManager.getString("network_barcode_printer_ip", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("network_barcode_printer_ip", value)
        }

    var barcodeCustomNote : String = SharedPrefManager.getString("barcode_custom_note", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("barcode_custom_note", value)
        }

    /**
     * A free-form string. saveTerminalSettings stores whatever invoicePrinterType the server
     * sends, without checking it, and "PDF" is only the first-run default.
     */
    var printerTypeForInvoice : String = SharedPrefManager.getString("printer_type", "PDF")
        set(value) {
            field = value
            SharedPrefManager.storeString("printer_type", value)
        }
    @JvmName("printerTypeForInvoiceGetter")
    fun getPrinterTypeForInvoice() = printerTypeForInvoice

    var printFormatForInvoice : String = SharedPrefManager.getString("print_format", "Share")
        set(value) {
            field = value
            SharedPrefManager.storeString("print_format", value)
        }
    @JvmName("printFormatForInvoiceGetter")
    fun getPrintFormatForInvoice() = printFormatForInvoice

    var printFormatForKitchenKot : String = SharedPrefManager.getString("print_format_kot", "3 Inch")
        set(value) {
            field = value
            SharedPrefManager.storeString("print_format_kot", value)
        }

    var printFormatForConsolidatedKot : String = SharedPrefManager.getString("print_format_consolidated_kot", "3 Inch")
        set(value) {
            field = value
            SharedPrefManager.storeString("print_format_consolidated_kot", value)
        }

    var selectedUsbPrinterIdForInvoice : String
            = SharedPrefManager.getString("selected_usb_printer_id_for_invoice", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("selected_usb_printer_id_for_invoice", value)
        }

    var selectedUsbPrinterNameForInvoice : String
            = SharedPrefManager.getString("selected_usb_printer_name_for_invoice", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("selected_usb_printer_name_for_invoice", value)
        }

    var selectedUsbPrinterIdForBarcode : String
            = SharedPrefManager.getString("selected_usb_printer_id_for_barcode", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("selected_usb_printer_id_for_barcode", value)
        }

    var selectedUsbPrinterNameForBarcode : String
            = SharedPrefManager.getString("selected_usb_printer_name_for_barcode", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("selected_usb_printer_name_for_barcode", value)
        }

    var printerTypeForBarcode : String = SharedPrefManager.getString("printer_type_for_barcode", "PDF")
        set(value) {
            field = value
            SharedPrefManager.storeString("printer_type_for_barcode", value)
        }
    @JvmName("printerTypeForBarcodeGetter")
    fun getPrinterTypeForBarcode() = printerTypeForBarcode

    var printFormatForBarcode : String = SharedPrefManager.getString("print_format_barcode", "38 X 25")
        set(value) {
            field = value
            SharedPrefManager.storeString("print_format_barcode", value)
        }
    @JvmName("printFormatForBarcodeGetter")
    fun getPrintFormatForBarcode() = printFormatForBarcode

    var printFormatCustomPrnForBarcode : String = SharedPrefManager.getString("CUSTOM PRN", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("CUSTOM PRN", value)
        }

    var isPrintTotalYouSaveOnInvoice : Boolean = SharedPrefManager.get("print_total_you_save_on_bill_status", false)
        set(value) {
            field = value
            SharedPrefManager.store("print_total_you_save_on_bill_status", value)
        }

    var isThreeDecimalsForCurrency : Boolean = SharedPrefManager.get("three_digit_amount_fraction_enabled", false)
        set(value) {
            field = value
            SharedPrefManager.store("three_digit_amount_fraction_enabled", value)
        }

    var selectedBluetoothScale : String = SharedPrefManager.getString("selected_bluetooth_scale", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("selected_bluetooth_scale", value)
        }

    // Advanced settings
    var tableSelectionRequiredForKot : Boolean = SharedPrefManager.get("table_selection_required_for_kot", false)
        set(value) {
            field = value
            SharedPrefManager.store("table_selection_required_for_kot", value)
        }

    var counterFoilWithBillStatus : Boolean = SharedPrefManager.get("counterfoil_with_bill_status", false)
        set(value) {
            field = value
            SharedPrefManager.store("counterfoil_with_bill_status", value)
        }

    /**
     * Written with store(key, Int) but read with getInt, so both sides must keep the same type for
     * this key. Every sync overwrites it with printSegmentHeight.
     */
    var imagePrintSegmentHeight: Int = SharedPrefManager.getInt("image_print_segment_height", 1000)
        set(value) {
            field = value
            SharedPrefManager.store("image_print_segment_height", value)
        }
    @JvmName("imagePrintSegmentHeightGetter")
    fun getImagePrintSegmentHeight() = imagePrintSegmentHeight

    /**
     * The default is 0. Every sync overwrites it with printSegmentDelay.
     */
    var imagePrintSegmentSleepTime: Int = SharedPrefManager.getInt("image_print_segment_sleep_time", 0)
        set(value) {
            field = value
            SharedPrefManager.store("image_print_segment_sleep_time", value)
        }
    @JvmName("imagePrintSegmentSleepTimeGetter")
    fun getImagePrintSegmentSleepTime() = imagePrintSegmentSleepTime

    /**
     * Read through the generic get with a Long default of 3L, unlike the Int segment settings
     * above. saveTerminalSettings converts the server value with toLong before assigning it.
     */
    var printerCutHeight: Long = SharedPrefManager.get("printer_cut_height", 3L)
        set(value) {
            field = value
            SharedPrefManager.store("printer_cut_height", value)
        }
    @JvmName("printerCutHeightGetter")
    fun getPrinterCutHeight() = printerCutHeight

    var printerCutDelay: Long = SharedPrefManager.get("printer_cut_delay", 0L)
        set(value) {
            field = value
            SharedPrefManager.store("printer_cut_delay", value)
        }
    @JvmName("printerCutDelayGetter")
    fun getPrinterCutDelay() = printerCutDelay

    var bluetoothScaleWeightConfirmationRequired: Boolean
    = SharedPrefManager.get("bluetooth_scale_weight_confirmation_required", false)
        set(value) {
            field = value
            SharedPrefManager.store("bluetooth_scale_weight_confirmation_required", value)
        }

    var printKotTicketsByCategory: Boolean = SharedPrefManager.get("print_kot_tickets_by_category", false)
        set(value) {
            field = value
            SharedPrefManager.store("print_kot_tickets_by_category", value)
        }

    /**
     * saveTerminalSettings only ever writes "Across Shop Verification" or "Allow Negative Stock".
     * Any other locally chosen option survives a sync unless the server turns the stock check on.
     */
    var preventNegativeStockBilling: String = SharedPrefManager.getString("prevent_negative_stock_billing", "Allow Negative Stock")
        set(value) {
            field = value
            SharedPrefManager.storeString("prevent_negative_stock_billing", value)
        }

    var invoiceDisplayRate: String = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")
        set(value) {
            field = value
            SharedPrefManager.storeString("invoice_display_rate", value)
        }

    var addToCartOption: String = SharedPrefManager.getString("add_to_cart_option", "Add to cart as append")
        set(value) {
            field = value
            SharedPrefManager.storeString("add_to_cart_option", value)
        }
    /**
     * The property is persisted under payment_upi_url. A sync that carries no upiPaymentId clears
     * it to an empty string.
     */
    var upiPaymentId: String = SharedPrefManager.getString("payment_upi_url", "")
        set(value) {
            field = value
            SharedPrefManager.storeString("payment_upi_url", value)
        }


    /**
     * Returns at once when not logged in on the legacy POS server, so locally stored values stay
     * in use. On success, ApiHelper.apiRequest hands it.data to saveTerminalSettings. On failure,
     * the error goes to AlertHelper.toastOnUiThread and no setting changes.
     */
    fun fetchSettingsFromServer(context: Context) {
        if(!UserManager.isLoggedInOnLegacyPosServer()) return

        val shopSettings: Observable<TerminalSettingsResponseModel> = ApiService.get(context).getShopSettings()
        ApiHelper.apiRequest(shopSettings, context, {
            saveTerminalSettings(context, it.data)
        }, {
            AlertHelper.toastOnUiThread(context, it)
        })
    }

    /**
     * Applies server settings field by field. Nullable fields go through ?.let, so a null keeps
     * the current local value. The currency fields, the UPI id, the shop logo and the print
     * segment and cutter values are applied even when absent: they become an empty string, remove
     * the logo, or take the server number. Assigning a property runs its setter, which persists it
     * and, for the salesperson flag, may lock the salesperson.
     */
    private fun saveTerminalSettings(context: Context, settings: TerminalSettings) {
        settings.invoiceNumberPrefix?.let {
            billNumberPrefix = it
            SharedPrefManager.storeString("bill_number_prefix_2", it)
        }
        // The token prefix, payment mode, MRP column, quantity popup and KOT printer IPs have no
        // property in this object. They are only written to preferences, so readers must fetch
        // them from SharedPrefManager under these exact keys.
        settings.tokenNumberPrefix?.let {
            SharedPrefManager.storeString("token_number_prefix_2", it)
        }
        settings.showPaymentPage?.let {
            isPayPageEnabled = it
            SharedPrefManager.store("pay_age_on_bill_status", it)
        }
        settings.skipPaymentPageOnInvoice?.let {
            isSkipPayPageOnBill = it
            SharedPrefManager.store("skip_pay_page_on_bill_status", it)
        }
        settings.orderWithFullPaymentOnly?.let {
            isOrderWithFullPaymentOnly = it
            SharedPrefManager.store("order_with_full_payment_status", it)
        }
        settings.salespersonLogin?.let {
            isSalesPersonLoginRequired = it
            SharedPrefManager.store("salesperson_login_required", it)
        }
        settings.printInvoiceOnPaymentUpdate?.let {
            isPrintBillOnPayment = it
            SharedPrefManager.store("print_bill_on_payment", it)
        }
        settings.showPaymentModeOnInvoice?.let {
            SharedPrefManager.store("payment_mode_on_bill_status", it)
        }
        settings.showMrpColumnOnInvoice?.let {
            SharedPrefManager.store("mrp_on_bill_status", it)
        }
        settings.counterFoilWithInvoice?.let {
            counterFoilWithBillStatus = it
            SharedPrefManager.store("counterfoil_with_bill_status", it)
        }
        settings.printTotalSaveOnInvoice?.let {
            isPrintTotalYouSaveOnInvoice = it
            SharedPrefManager.store("print_total_you_save_on_bill_status", it)
        }
        settings.amountWithThreeFraction?.let {
            isThreeDecimalsForCurrency = it
            SharedPrefManager.store("three_digit_amount_fraction_enabled", it)
        }
        settings.confirmBluetoothScaleWeight?.let {
            bluetoothScaleWeightConfirmationRequired = it
            SharedPrefManager.store("bluetooth_scale_weight_confirmation_required", it)
        }
        settings.advancedQuantityControl?.let {
            SharedPrefManager.store("qty_popup_status", it)
        }
        settings.enableTableSelectionPos?.let {
            tableSelectionRequiredForKot = it
            SharedPrefManager.store("table_selection_required_for_kot", it)
        }
        settings.orderTypes?.let {
            // For example, "dine in,take away" becomes ["DINE IN", "TAKE AWAY"]. split does not
            // trim, so "dine in, take away" yields "DINE IN" and " TAKE AWAY", and an empty string
            // yields the one-element list [""].
            orderTypesEnabled = it.uppercase().split(",")
            SharedPrefManager.store("order_types_enabled", orderTypesEnabled)
        }
        settings.invoicePrinterType?.let {
            printerTypeForInvoice = it
            SharedPrefManager.storeString("printer_type", it)
        }
        settings.invoiceFormat?.let {
            printFormatForInvoice = it
            SharedPrefManager.storeString("print_format", it)
        }
        settings.kitchenKotFormat?.let {
            printFormatForKitchenKot = it
            SharedPrefManager.storeString("print_format_kot", it)
        }
        settings.consolidatedKotFormat?.let {
            printFormatForConsolidatedKot = it
            SharedPrefManager.storeString("print_format_consolidated_kot", it)
        }
        settings.barcodePrinterType?.let {
            printerTypeForBarcode = it
            SharedPrefManager.storeString("printer_type_for_barcode", it)
        }
        settings.barcodePrinterFormat?.let {
            printFormatForBarcode = it
            SharedPrefManager.storeString("print_format_barcode", it)
        }
        settings.barcodeCustomNote?.let {
            barcodeCustomNote = it
            SharedPrefManager.storeString("barcode_custom_note", it)
        }
        settings.consolidatedKotPrinterIp?.let {
            SharedPrefManager.storeString("consolidated_kot_ip", it)
        }
        settings.kotWithInvoicePrinterIp?.let {
            SharedPrefManager.storeString("kot_with_bill_ip", it)
        }
        settings.taxRegion?.let {
            TaxManager.saveTaxRegion(it)
        }
        settings.taxPreference?.let {
            // Only the exact strings "Excluding Tax" and "Including Tax" map to their constants.
            // Any other value, including different casing, selects TAX_PREF_NO_TAX, while a null
            // taxPreference leaves the current setting.
            TaxManager.taxPreference = when(it) {
                "Excluding Tax" -> TaxManager.TAX_PREF_EXCLUDED
                "Including Tax" -> TaxManager.TAX_PREF_INCLUDING
                else -> TaxManager.TAX_PREF_NO_TAX
            }
        }
        // A shop-wide stock check forces cross-shop verification; turning it off falls back to allowing negative stock
        if (settings.stockAvailabilityCheckForSale == true) {
            // The flag must be exactly true: a null is handled like false by the branch below.
            // When true, this value replaces whatever option the device had.
            preventNegativeStockBilling = "Across Shop Verification"
            SharedPrefManager.storeString("prevent_negative_stock_billing", "Across Shop Verification")
        } else if (preventNegativeStockBilling == "Across Shop Verification") {
            // Reached only when the flag is false or null and the stored option is the cross-shop
            // one. For example, a device on "Allow Negative Stock" or any third option keeps it.
            preventNegativeStockBilling = "Allow Negative Stock"
            SharedPrefManager.storeString("prevent_negative_stock_billing", "Allow Negative Stock")
        }
        // A null logo removes the stored one through ShopManager. Otherwise,
        // ShopManager.copyShopLogoFromInternet receives the context and the server value.
        if (settings.shopLogo == null) {
            ShopManager.removeShopLogo()
        } else
            ShopManager.copyShopLogoFromInternet(context, settings.shopLogo)

        // Unlike the ?.let fields above, a missing value here becomes an empty string, so a sync
        // without currency data clears the local symbol and names. The currency name and fraction
        // name exist only in preferences.
        currencySymbol = settings.currencySymbol ?: ""
        SharedPrefManager.storeString("currency_name", settings.currencyName ?: "")
        SharedPrefManager.storeString("currency_sub_name", settings.currencyFractionName ?: "")

        // A sync without a UPI id clears the local one.
        upiPaymentId = settings.upiPaymentId ?: ""

        // Assigned without any null handling, so every sync overwrites the local segment height
        // and delay with the server's numbers.
        imagePrintSegmentHeight = settings.printSegmentHeight
        imagePrintSegmentSleepTime = settings.printSegmentDelay

        // The server values are widened with toLong to fit the Long properties. For example, a
        // cutter height of 3 is stored as 3L.
        printerCutHeight = settings.printCutterHeight.toLong()
        printerCutDelay = settings.printCutterDelay.toLong()

        // Called last, so listeners registered with BaseManager see the whole batch applied rather
        // than a partly updated configuration.
        notifyAllListeners()
    }
}
