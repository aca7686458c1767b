package com.welrolia.yescloudbill.managers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.welrolia.yescloudbill.BuildConfig
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.ErrorReport
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.Notification
import com.welrolia.yescloudbill.models.ShopProfile
import com.welrolia.yescloudbill.models.TerminalSettings
import com.welrolia.yescloudbill.utils.ImageUtils

import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.runOnUiThread

/**
 * Holds the shop list in memory and the selected shop profile in memory and in SharedPrefManager.
 * The subscription checks read the selected profile's validity dates. Settings changed on this
 * device are pushed to the server's shop settings, and the shop logo is kept as a file in the
 * app's files dir, its path stored under "shop_logo_uri".
 */
object ShopManager : BaseManager() {

    /**
     * The basic subscription counts as about to expire from this many days before its end date.
     */
    private const val SUBSCRIPTION_EXPIRY_WARNING_DAYS = 7L

    /**
     * Logo width in pixels; it fits both the 2 inch (384 dot) and 3 inch paper.
     */
    private const val SHOP_LOGO_WIDTH = 200

    private var mShops: List<ShopProfile>? = null

    // Read from the stored profile on first use, so a selected shop survives a restart.
    private var mShopProfile: ShopProfile? = getStoredShopProfile()

    private var mNotifications: List<Notification>? = null

    fun init(context: Context) {
        mShopProfile = getStoredShopProfile()
    }

    fun clear() {
        mShops = null
        mShopProfile = null
        mNotifications = null
        SharedPrefManager.remove(Const.SharedKeys.SELECTED_SHOP_PROFILE)
        removeShopLogo()
    }

    //region Shops and shop profile

    fun getShops(): List<ShopProfile>? {
        return mShops
    }

    fun loadShopsFromServer(
        context: Context,
        onSuccess: (List<ShopProfile>) -> Unit,
        onError: (String) -> Unit
    ) {
        val observable = ApiService.get(context).getShopsList()
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                mShops = response.data
                notifyAllListeners()
                context.runOnUiThread { onSuccess(response.data) }
            },
            { errorMessage ->
                onError(errorMessage)
            }
        )
    }

    fun getShopProfile(): ShopProfile? {
        return mShopProfile
    }

    /**
     * Property form of getShopProfile(), for the callers that read it as a property.
     */
    val shopProfile: ShopProfile?
        @JvmName("shopProfileValue") get() = mShopProfile

    /**
     * Equal profiles skip the store and the notify.
     */
    fun setShopProfile(shopProfile: ShopProfile) {
        if (mShopProfile == shopProfile) return
        mShopProfile = shopProfile
        SharedPrefManager.store(Const.SharedKeys.SELECTED_SHOP_PROFILE, shopProfile)
        notifyAllListeners()
    }

    fun isShopSelected(): Boolean {
        return getShopProfile() != null
    }

    /**
     * Loads the selected shop's profile, then its unread notifications, so that the main page,
     * opened after onSuccess, finds them. A failed notifications request does not stop onSuccess.
     * onSuccess runs on the UI thread; onError on the request's thread.
     */
    fun loadShopProfile(context: Context, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val observable = ApiService.get(context).getShopProfile()
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                setShopProfile(response.data)
                loadNotifications(context) {
                    context.runOnUiThread { onSuccess() }
                }
            },
            { errorMessage ->
                onError(errorMessage)
            }
        )
    }

    /**
     * The default ShopProfile has id 0, so a stored profile with id 0 counts as none.
     */
    private fun getStoredShopProfile(): ShopProfile? {
        val shopProfile =
            SharedPrefManager.get(Const.SharedKeys.SELECTED_SHOP_PROFILE, ShopProfile()) as ShopProfile?
        return if (shopProfile == null || shopProfile.id == 0) null else shopProfile
    }
    //endregion

    //region Subscriptions

    /**
     * A subscription is valid only while its end date is present and not past.
     */
    private fun isValidityInForce(validity: Date?): Boolean {
        return validity != null && !validity.before(Date())
    }

    fun isBasicSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.licenceValidity)
    }

    /**
     * True while the basic subscription is still valid but ends within the warning period.
     */
    fun isBasicSubscriptionAboutToExpire(): Boolean {
        val validity = getShopProfile()?.licenceValidity ?: return false
        if (!isValidityInForce(validity)) return false
        return validity.time - Date().time <= TimeUnit.DAYS.toMillis(SUBSCRIPTION_EXPIRY_WARNING_DAYS)
    }

    fun isKotSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.kotValidity)
    }

    /**
     * Property form of isKotSubscriptionValid(), for the callers that read it as a property.
     */
    val isKotSubscriptionValid: Boolean
        @JvmName("kotSubscriptionValid") get() = isKotSubscriptionValid()

    fun isImageSupportSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.imageSupportValidity)
    }

    fun isPosScaleSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.smartScaleValidity)
    }

    fun isExpenseSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.expenseValidity)
    }

    fun isBluetoothScaleSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.bluetoothScaleValidity)
    }

    fun isCustomerSupportSubscriptionValid(): Boolean {
        return isValidityInForce(getShopProfile()?.customerSupportValidity)
    }

    /**
     * Property form of isCustomerSupportSubscriptionValid(), for the callers that read it as a
     * property.
     */
    val isCustomerSupportSubscriptionValid: Boolean
        @JvmName("customerSupportSubscriptionValid") get() = isCustomerSupportSubscriptionValid()
    //endregion

    //region Invoicing setup

    /**
     * Invoicing needs a configured next bill number; InitialPosSetupDialog sets it.
     */
    fun isSetupRequiredForInvoicing(): Boolean {
        return !ConfigManager.isNextBillNumberConfigured()
    }

    /**
     * Passes the next bill number for the prefix: the server's highest plus 1. When a next number
     * is already configured for this prefix, it is updated too, but never moved back, so bills made
     * here and not yet synced keep their numbers; a first configuration is left to the setup
     * dialog. If the request fails, the error is shown and the stored next number is passed.
     */
    fun getHighestBillNoFromServer(
        context: Context,
        prefix: String = ConfigManager.billNumberPrefix,
        onComplete: (Int) -> Unit
    ) {
        val observable = ApiService.get(context).getHighestBillNumber(prefix)
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                var nextBillNumber = (response.data.highestBillNo ?: 0) + 1
                if (prefix == ConfigManager.billNumberPrefix && ConfigManager.isNextBillNumberConfigured()) {
                    nextBillNumber = maxOf(nextBillNumber, ConfigManager.nextBillNumber)
                    ConfigManager.nextBillNumber = nextBillNumber
                }
                onComplete(nextBillNumber)
            },
            { errorMessage ->
                AlertHelper.toastOnUiThread(context, errorMessage)
                onComplete(ConfigManager.nextBillNumber)
            }
        )
    }
    //endregion

    //region Shop settings on the server

    /**
     * The print segment and cutter values are never null in TerminalSettings, so every update
     * carries the current ones; fields left null are not sent.
     */
    private fun currentSettings(): TerminalSettings {
        return TerminalSettings(
            printSegmentHeight = ConfigManager.imagePrintSegmentHeight,
            printSegmentDelay = ConfigManager.imagePrintSegmentSleepTime,
            printCutterHeight = ConfigManager.printerCutHeight.toInt(),
            printCutterDelay = ConfigManager.printerCutDelay.toInt()
        )
    }

    /**
     * Without a context or a legacy server login nothing is sent. The values are already stored
     * on the device, so a failure only shows its message.
     */
    private fun updateShopSettingsInServer(context: Context?, settings: TerminalSettings) {
        context ?: return
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        val observable = ApiService.get(context).updateShopSettings(settings)
        ApiHelper.apiRequest(observable,
            context,
            { },
            { errorMessage ->
                AlertHelper.toastOnUiThread(context, errorMessage)
            }
        )
    }

    fun updateBillConfigInServer(context: Context?, billNumberPrefix: String) {
        updateShopSettingsInServer(context, currentSettings().copy(invoiceNumberPrefix = billNumberPrefix))
    }

    fun updateTokenConfigInServer(context: Context?, tokenPrefix: String?) {
        updateShopSettingsInServer(context, currentSettings().copy(tokenNumberPrefix = tokenPrefix))
    }

    /**
     * The preference is sent as text, the reverse of ConfigManager's mapping: 1 excluding tax,
     * 2 including tax, anything else no tax.
     */
    fun updateTaxPreferenceInServer(context: Context?, taxPreference: Int, taxRegion: String) {
        val taxPreferenceText = when (taxPreference) {
            TaxManager.TAX_PREF_EXCLUDED -> Const.Tax.EXCLUDE_TAX
            TaxManager.TAX_PREF_INCLUDING -> Const.Tax.INCLUDE_TAX
            else -> Const.Tax.NO_TAX
        }
        updateShopSettingsInServer(
            context,
            currentSettings().copy(taxPreference = taxPreferenceText, taxRegion = taxRegion)
        )
    }

    fun updateSaveSettingsInServer(
        context: Context?,
        currency: String,
        currencyName: String?,
        currencySubName: String?,
        kotWithBillIp: String?,
        consolidatedKotIp: String?
    ) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(
                currencySymbol = currency,
                currencyName = currencyName,
                currencyFractionName = currencySubName,
                kotWithInvoicePrinterIp = kotWithBillIp,
                consolidatedKotPrinterIp = consolidatedKotIp
            )
        )
    }

    /**
     * Sent comma-separated, the form ConfigManager splits when reading it back.
     */
    fun updateOrderTypesInServer(context: Context?, orderTypes: List<String>) {
        updateShopSettingsInServer(context, currentSettings().copy(orderTypes = orderTypes.joinToString(",")))
    }

    /**
     * Only the shop-wide verification turns the server's stock check on.
     */
    fun updateStockAvailabilityCheckInServer(context: Context?, preventNegativeStockBilling: String) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(
                stockAvailabilityCheckForSale = preventNegativeStockBilling == Const.StockControlOptions.SHOP
            )
        )
    }

    fun updateOrderWithFullPaymentStatusInServer(context: Context?, orderWithFullPaymentOnly: Boolean, payPageEnabled: Boolean) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(orderWithFullPaymentOnly = orderWithFullPaymentOnly, showPaymentPage = payPageEnabled)
        )
    }

    fun updateMrpOnBillStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(showMrpColumnOnInvoice = enabled))
    }

    fun updateTableSelectionStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(enableTableSelectionPos = enabled))
    }

    fun updateSalespersonLoginStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(salespersonLogin = enabled))
    }

    fun updateAdvancedQtyControlStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(advancedQuantityControl = enabled))
    }

    fun updatePayPageOnBillStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(showPaymentPage = enabled))
    }

    fun updateSkipPayPageStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(skipPaymentPageOnInvoice = enabled))
    }

    fun updatePrintBillOnPaymentStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(printInvoiceOnPaymentUpdate = enabled))
    }

    fun updatePaymentModeOnBillStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(showPaymentModeOnInvoice = enabled))
    }

    fun updateAmountInThreeFractionsInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(amountWithThreeFraction = enabled))
    }

    fun updateTotalYouSaveOnInvoiceStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(printTotalSaveOnInvoice = enabled))
    }

    fun updateQuantityConfirmDialogStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(confirmBluetoothScaleWeight = enabled))
    }

    fun updateCounterfoilWithBillStatusInServer(context: Context?, enabled: Boolean) {
        updateShopSettingsInServer(context, currentSettings().copy(counterFoilWithInvoice = enabled))
    }

    fun updateInvoicePrinterConfigInServer(context: Context?, printerType: String, printFormat: String) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(invoicePrinterType = printerType, invoiceFormat = printFormat)
        )
    }

    fun updateBarcodePrinterConfigInServer(context: Context?, printerType: String, printFormat: String, customNote: String) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(
                barcodePrinterType = printerType,
                barcodePrinterFormat = printFormat,
                barcodeCustomNote = customNote
            )
        )
    }

    fun updateKotFormatInServer(context: Context?, kitchenKotFormat: String, consolidatedKotFormat: String) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(kitchenKotFormat = kitchenKotFormat, consolidatedKotFormat = consolidatedKotFormat)
        )
    }

    fun updatePrintConfigInServer(
        context: Context?,
        segmentHeight: Int,
        segmentSleepTime: Int,
        cutHeight: Long,
        cutDelay: Long
    ) {
        updateShopSettingsInServer(
            context,
            currentSettings().copy(
                printSegmentHeight = segmentHeight,
                printSegmentDelay = segmentSleepTime,
                printCutterHeight = cutHeight.toInt(),
                printCutterDelay = cutDelay.toInt()
            )
        )
    }
    //endregion

    //region Notifications

    /**
     * Asks for the shop's unread notifications with a short timeout, so start-up does not wait
     * long on them. onComplete runs after success or failure; a failure keeps the previous list.
     */
    private fun loadNotifications(context: Context, onComplete: () -> Unit) {
        val observable = ApiService.get(context, Const.API_TIMEOUT).getNotifications()
        ApiHelper.apiRequest(observable,
            context,
            { response ->
                mNotifications = response.data
                onComplete()
            },
            {
                onComplete()
            }
        )
    }

    fun getUnReadNotifications(): List<Notification>? {
        return mNotifications?.filter { it.read != true }
    }

    /**
     * The notification counts as read here only after the server accepts it.
     */
    fun markNotificationAsRead(context: Context, notification: Notification, onSuccess: () -> Unit) {
        val observable = ApiService.get(context).readNotification(notification.id)
        ApiHelper.apiRequest(observable,
            context,
            {
                mNotifications?.filter { it.id == notification.id }?.forEach { it.read = true }
                onSuccess()
            },
            { errorMessage ->
                AlertHelper.toastOnUiThread(context, errorMessage)
            }
        )
    }
    //endregion

    //region Shop logo

    fun getShopLogo(): Bitmap? {
        val path = SharedPrefManager.getString(Const.SharedKeys.SHOP_LOGO_URI, "")
        if (path.isEmpty() || !File(path).exists()) return null
        return ImageUtils.getBitmapFromFilepath(path)
    }

    /**
     * The logo as ESC/POS raster bytes, or null without a logo.
     */
    val shopLogoBytes: ByteArray?
        get() = getShopLogo()?.let { ImageUtils.decodeBitmap(it) }

    fun copyShopLogoFromContentProvider(context: Context, uri: Uri?) {
        uri ?: return
        val path = ImageUtils.copyImageFromContentProvider(context, uri.toString(), SHOP_LOGO_WIDTH) ?: return
        setShopLogoPath(path)
    }

    /**
     * Downloads on a background thread. A failed download keeps the current logo.
     */
    fun copyShopLogoFromInternet(context: Context, url: String) {
        Thread {
            try {
                ImageUtils.copyImageFromInternet(context, url, SHOP_LOGO_WIDTH)?.let { path ->
                    setShopLogoPath(path)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }.start()
    }

    fun removeShopLogo() {
        deleteShopLogoFile()
        SharedPrefManager.remove(Const.SharedKeys.SHOP_LOGO_URI)
        notifyAllListeners()
    }

    /**
     * Replaces the stored logo: the previous file is deleted.
     */
    private fun setShopLogoPath(path: String) {
        deleteShopLogoFile()
        SharedPrefManager.storeString(Const.SharedKeys.SHOP_LOGO_URI, path)
        notifyAllListeners()
    }

    private fun deleteShopLogoFile() {
        val path = SharedPrefManager.getString(Const.SharedKeys.SHOP_LOGO_URI, "")
        if (path.isNotEmpty()) File(path).delete()
    }
    //endregion

    /**
     * Sends an error report for the selected shop. The result is not reported back.
     */
    fun reportError(context: Context, message: String) {
        val errorReport = ErrorReport(
            message,
            getShopProfile()?.id,
            BuildConfig.VERSION_NAME,
            BuildConfig.FLAVOR
        )
        val observable = ApiService.get(context).reportError(errorReport)
        ApiHelper.apiRequest(observable, context, { })
    }
}
