/*
 * Chooses how printable output is built for the configured invoice and kitchen print formats, and
 * keeps the shop's bill header and footer text in step across local preferences, the server and
 * online scales. Each content method reads a format name string and dispatches to a matching
 * formatter, wrapping single-array results so every caller gets a List<ByteArray>. Invoice and
 * report methods go through getSelectedPrintFormat, which first rewrites the bare image format
 * names, while KOT printing reads its own two config settings directly. Bill format changes are
 * written to a shared preference key, and a successful server reply replaces that stored copy and
 * notifies listeners.
 */
package com.welrolia.yescloudbill.managers.print.format

import android.content.Context

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.BillFormatRequestData
import com.welrolia.yescloudbill.api.BillFormatRequestModel
import com.welrolia.yescloudbill.api.BillFormatResponseModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar
import java.util.Date

import rx.Observable

/**
 * A singleton; notifyAllListeners comes from BaseManager and is called after each bill format the
 * server returns is stored.
 */
object PrintFormatManager : BaseManager() {

    /**
     * Returns the invoice print format name, first replacing the bare '3 Inch Image' and '2 Inch
     * Image' names with a language-specific name.
     */
    fun getSelectedPrintFormat(): String {

        var format = ConfigManager.printFormatForInvoice

        // replacing 3 Inch Image with its language-specific format
        if(format == "3 Inch Image") {
            // The two literals differ, so the condition is false and the English variant is
            // written back to ConfigManager; for example '3 Inch Image' becomes '3 Inch Image -
            // English'.
            ConfigManager.printFormatForInvoice = if("welrolia" == "weighvox") "3 Inch Image - Multi language" else "3 Inch Image - English"
        }
        // replacing 2 Inch Image with its language-specific format
        if(format == "2 Inch Image") {
            ConfigManager.printFormatForInvoice = if("welrolia" == "weighvox") "2 Inch Image - Multi language" else "2 Inch Image - English"
        }

        // Re-read after the possible write so the caller gets the replaced name rather than the
        // value read before it.
        format = ConfigManager.printFormatForInvoice

        return format
    }

    fun getBillFormat(): BillFormat {
        // Falls back to a default BillFormat when nothing is stored under this key, the same key
        // that storeBillFormatLocal and both server callbacks write.
        return SharedPrefManager.get("bill_format", BillFormat())
    }
    /**
     * JvmName renames the property getter so its JVM signature does not clash with the
     * getBillFormat() function.
     */
    @get:JvmName("billFormatGetter")
    val billFormat get() = getBillFormat()

    /**
     * Builds a new BillFormat from the edited fields and sends it to online scales, the server and
     * local storage, in that order.
     */
    fun storeBillFormat(context: Context,
                        shopName: String?,
                        address1: String?,
                        address2: String?,
                        address3: String?,
                        address4: String?,
                        telNo: String?,
                        tin: String?,
                        footer1: String?,
                        footer2: String?,
                        etShopNameForQR: String?,
                        etTrnForQR: String?) {

        // Carries over the stored modelId so the replacement keeps the identity of the current
        // record; only the text fields come from the arguments.
        val modelId = getBillFormat().modelId

        val model = BillFormat(modelId,
                shopName,
                address1,
                address2,
                address3,
                address4,
                telNo,
                tin,
                footer1,
                footer2,
                etShopNameForQR,
                etTrnForQR)

        // Scales receive the locally built model, not the version the server returns, so any
        // change the server makes is not reflected there.
        PosScalesManager.updateBillFormatToOnlineMachines(model)
        storeBillFormat(context, model)
    }

    /**
     * Both steps write the same preference key: the server's success callback stores the returned
     * format, and storeBillFormatLocal stores the model passed in, so the stored value is
     * whichever write runs last.
     */
    private fun storeBillFormat(context: Context, billFormat: BillFormat) {
        saveBillFormatToServer(context, billFormat)
        storeBillFormatLocal(billFormat)
    }

    fun storeBillFormatLocal(billFormat: BillFormat) {
        SharedPrefManager.store("bill_format", billFormat)
    }

    /**
     * Exposes the drawer-open printer command from Const.Print; it is the same for every print
     * format.
     */
    val openDrawerCommand: ByteArray get() = Const.Print.PRINT_OPEN_DRAWER

    /**
     * Returns a base delay chosen by the selected format, scaled by the configured multiplier.
     */
    fun getSegmentSleepTime(): Long {

        val sleep = when(getSelectedPrintFormat()) {
            "3 Inch Image - English",
            "2 Inch Image - English",
            "3 Inch Image - Multi language",
            "2 Inch Image - Multi language" -> 8L
            "3 Inch" -> 1000L
            "2 Inch",
            "2 Inch Sunmi",
            "3 Inch Sunmi" -> 500L
            else -> 0L
        }

        // Worked example: with imagePrintSegmentSleepTime at 2, an image format gives 8 × 2 = 16
        // and '3 Inch' gives 1000 × 2 = 2000; unknown formats give 0 whatever the multiplier.
        return sleep * ConfigManager.imagePrintSegmentSleepTime
    }

    private fun saveBillFormatToServer(context: Context, billFormat: BillFormat) {

        // Every update is sent under this device's machine number from Const.
        val machineNumber = Const.MACHINE_NUMBER

        val request = getBillFormatUpdateRequest(machineNumber, billFormat)

        val observable: Observable<BillFormatResponseModel> = ApiService.get(context).updateBillFormat(request)

        // On success the server's reply, not the model sent, becomes the stored bill format and
        // listeners are told; on failure the error is toasted on the UI thread and this callback
        // stores nothing.
        ApiHelper.apiRequest(observable, context, { result ->
            val newFormat: BillFormat = result.data!!
            SharedPrefManager.store("bill_format", newFormat)
            notifyAllListeners()
        },  { error ->
            AlertHelper.toastOnUiThread(context, "Error: $error")
        })
    }

    /**
     * Flattens the BillFormat into a list of entries, each text field paired with a fixed numeric
     * key; the keys skip values, so a new field needs its own key rather than the next index.
     */
    private fun getBillFormatUpdateRequest(machineNumber: Int, billFormat: BillFormat): BillFormatRequestModel {

        val data = mutableListOf<BillFormatRequestData>()

        data.add(BillFormatRequestData(0, billFormat.shopName))
        data.add(BillFormatRequestData(4, billFormat.address1))
        data.add(BillFormatRequestData(5, billFormat.address2))
        data.add(BillFormatRequestData(6, billFormat.address3))
        data.add(BillFormatRequestData(7, billFormat.address4))
        data.add(BillFormatRequestData(8, billFormat.telNo))
        data.add(BillFormatRequestData(9, billFormat.tin))
        data.add(BillFormatRequestData(10, billFormat.footer1))
        data.add(BillFormatRequestData(11, billFormat.footer2))
        data.add(BillFormatRequestData(20, billFormat.shopNameForTaxQR))
        data.add(BillFormatRequestData(21, billFormat.trnForTaxQR))

        return BillFormatRequestModel(machineNumber, data)

    }

    /**
     * Fetches the bill format from the server and replaces the local copy, notifying listeners on
     * success.
     */
    fun reloadBillFormat(context: Context) {

        // Returns without a request or an error toast unless the user is logged in on the legacy
        // POS server.
        if(!UserManager.isLoggedInOnLegacyPosServer()) {
            return
        }

        val observable: Observable<BillFormatResponseModel> = ApiService.get(context).getBillFormat()

        ApiHelper.apiRequest(observable, context, { result ->
            val newFormat: BillFormat = result.data!!
            SharedPrefManager.store("bill_format", newFormat)
            notifyAllListeners()
        },  { error ->
            AlertHelper.toastOnUiThread(context, "Error: $error")
        })
    }

    /**
     * Builds the invoice bytes for an order in the selected invoice format.
     */
    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): List<ByteArray> {

        val printerType = ConfigManager.printerTypeForInvoice

        // PDF printers get no bytes from here; callers receive an empty list rather than a list
        // holding one empty array.
        if(printerType == "PDF") {
            return emptyList()
        }

        // Image formatters and the '3 Inch' formatter return their own list of arrays, while the
        // others produce a single String or array wrapped as one element. An unknown name yields a
        // list holding one empty array, unlike the summary methods, which return an empty list.
        return when(getSelectedPrintFormat()) {
            "2 Inch Image - Multi language" -> FormatUtilImage2Inch.getBillContent(order, InvoiceType.MULTI_LANGUAGE, duplicate, buyback)
            "2 Inch Image - English" -> FormatUtilImage2Inch.getBillContent(order, InvoiceType.ENGLISH, duplicate, buyback)
            "3 Inch Image - Multi language" -> FormatUtilImage3Inch.getBillContent(order, InvoiceType.MULTI_LANGUAGE, duplicate, buyback)
            "3 Inch Image - English" -> FormatUtilImage3Inch.getBillContent(order, InvoiceType.ENGLISH, duplicate, buyback)
            "Share" -> listOf(FormatUtilShare.getBillContent(order, duplicate, buyback).toByteArray())
            "2 Inch" -> listOf(FormatUtil2Inch.getBillContent(order, duplicate, buyback))
            "2 Inch Sunmi" -> listOf(FormatUtil2InchSunmi.getBillContent(order, duplicate, buyback).toByteArray())
            "3 Inch" -> FormatUtil3Inch.getBillContent(order, duplicate, buyback)
            "3 Inch Sunmi" -> listOf(FormatUtil3InchSunmi.getBillContent(order, duplicate, buyback).toByteArray())
            else -> listOf("".toByteArray())
        }
    }

    fun getSalesSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson? = null): List<ByteArray> {

        // The bare image names are listed beside the language-specific ones, and both map to the
        // same image formatter.
        return when(getSelectedPrintFormat()) {
            "2 Inch Image - Multi language",
            "2 Inch Image - English",
            "2 Inch Image" -> FormatUtilImage2Inch.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson)
            "3 Inch Image - Multi language",
            "3 Inch Image - English",
            "3 Inch Image" -> FormatUtilImage3Inch.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson)
            "Share" -> listOf(FormatUtilShare.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "2 Inch" -> listOf(FormatUtil2Inch.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson))
            "2 Inch Sunmi" -> listOf(FormatUtil2InchSunmi.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "3 Inch" -> listOf(FormatUtil3Inch.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson))
            "3 Inch Sunmi" -> listOf(FormatUtil3InchSunmi.getSalesSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            else -> emptyList()
        }
    }

    fun getSalesItemSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson? = null): List<ByteArray> {

        // Same dispatch as getSalesSummaryContent, except that '3 Inch' returns the formatter's
        // list directly instead of wrapping one array.
        return when(getSelectedPrintFormat()) {
            "2 Inch Image - Multi language",
            "2 Inch Image - English",
            "2 Inch Image" -> FormatUtilImage2Inch.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson)
            "3 Inch Image - Multi language",
            "3 Inch Image - English",
            "3 Inch Image" -> FormatUtilImage3Inch.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson)
            "Share" -> listOf(FormatUtilShare.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "2 Inch" -> listOf(FormatUtil2Inch.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson))
            "2 Inch Sunmi" -> listOf(FormatUtil2InchSunmi.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "3 Inch" -> FormatUtil3Inch.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson)
            "3 Inch Sunmi" -> listOf(FormatUtil3InchSunmi.getSalesItemSummaryContent(startDate, endDate, orders, expenses, salesPerson).toByteArray())
            else -> emptyList()
        }
    }

    fun getKotContent(cart: Cart, time: Date, cartItems: List<CartItem>, titles: List<String>?, isConsolidated: Boolean): List<ByteArray> {

        // Chooses the consolidated or kitchen KOT format setting; these are read directly, so no
        // name replacement happens and the bare image names need their own cases.
        val printFormat = if(isConsolidated) {
            ConfigManager.printFormatForConsolidatedKot
        } else {
            ConfigManager.printFormatForKitchenKot
        }

        // Both 2 Inch image names, and bare '2 Inch Image', print through the text 2 Inch KOT
        // formatter, while every 3 Inch image name uses the image formatter. An unknown name
        // yields a list holding one empty array.
        return when (printFormat) {
            "3 Inch Invoice"  -> {
                // Invoice-style KOTs print a full bill: the cart's order if it has one, otherwise
                // a dummy order built from the cart and the items being sent, never marked
                // duplicate or buyback.
                val order = cart.order ?: CartManager.createDummyOrderForKot(cart, cartItems)

                FormatUtil3Inch.getBillContent(order, false, false)
            }
            "2 Inch Invoice" -> {

                val order = cart.order ?: CartManager.createDummyOrderForKot(cart, cartItems)

                listOf(FormatUtil2Inch.getBillContent(order, false, false))
            }
            "3 Inch Image Invoice" -> {

                val order = cart.order ?: CartManager.createDummyOrderForKot(cart, cartItems)

                // Image invoice KOTs always use the English invoice type, whatever the language
                // setting.
                FormatUtilImage3Inch.getBillContent(order, InvoiceType.ENGLISH, false, false)
            }
            "2 Inch Image - Multi language" -> listOf(FormatUtil2Inch.getKotContent(cart, time, cartItems, titles))
            "2 Inch Image - English" -> listOf(FormatUtil2Inch.getKotContent(cart, time, cartItems, titles))
            "3 Inch Image - Multi language" -> FormatUtilImage3Inch.getKotContent(cart, time, cartItems, titles)
            "3 Inch Image - English" -> FormatUtilImage3Inch.getKotContent(cart, time, cartItems, titles)
            "3 Inch Image" -> FormatUtilImage3Inch.getKotContent(cart, time, cartItems, titles)
            "Share" -> listOf(FormatUtilShare.getKotContent(cart, time, cartItems, titles).toByteArray())
            "2 Inch" -> listOf(FormatUtil2Inch.getKotContent(cart, time, cartItems, titles))
            "2 Inch Image" -> listOf(FormatUtil2Inch.getKotContent(cart, time, cartItems, titles))
            "2 Inch Sunmi" -> listOf(FormatUtil2InchSunmi.getKotContent(cart, time, cartItems, titles).toByteArray())
            "3 Inch" -> listOf(FormatUtil3Inch.getKotContent(cart, time, cartItems, titles))
            "3 Inch Sunmi" -> listOf(FormatUtil3InchSunmi.getKotContent(cart, time, cartItems, titles).toByteArray())
            else -> listOf(ByteArray(0))
        }
    }

    fun getShiftSummaryContent(shift: Shift, startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson? = null): List<ByteArray> {

        // Every 2 Inch image name, bare or language-specific, prints shift summaries through the
        // text 2 Inch formatter, while the 3 Inch image names use the image formatter; unknown
        // names give an empty list.
        return when(getSelectedPrintFormat()) {
            "2 Inch Image - Multi language",
            "2 Inch Image - English" -> listOf(FormatUtil2Inch.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson))
            "3 Inch Image - Multi language",
            "3 Inch Image - English",
            "3 Inch Image" -> FormatUtilImage3Inch.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson)
            "Share" -> listOf(FormatUtilShare.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "2 Inch" -> listOf(FormatUtil2Inch.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson))
            "2 Inch Image" -> listOf(FormatUtil2Inch.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson))
            "2 Inch Sunmi" -> listOf(FormatUtil2InchSunmi.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson).toByteArray())
            "3 Inch" -> listOf(FormatUtil3Inch.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson))
            "3 Inch Sunmi" -> listOf(FormatUtil3InchSunmi.getShiftSummaryContent(shift, startDate, endDate, orders, expenses, salesPerson).toByteArray())
            else -> emptyList()
        }
    }

}
