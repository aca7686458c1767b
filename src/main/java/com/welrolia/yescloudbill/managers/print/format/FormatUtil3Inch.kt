/*
 * Turns orders, carts, shifts and expense lists into printer byte arrays for a 48-character line:
 * sale invoices, KOT tickets, sales summaries, sales item summaries and shift reports. Each
 * section is built as text with fixed column widths taken from the constants below. The text is
 * converted with Utils.toBytes and mixed with Const.Print command bytes for alignment and
 * character size. Invoices and item summaries are returned as a list of byte arrays, one per page
 * of up to 30 rows. The header is joined to the first page and the totals and footer to the last,
 * so callers must send the pages in list order. Layout choices read SharedPrefManager,
 * ConfigManager and TaxManager at call time, so the output follows whatever settings are current.
 */
package com.welrolia.yescloudbill.managers.print.format

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.charsWithLength
import com.welrolia.yescloudbill.makeLengthByAppend
import com.welrolia.yescloudbill.makeLengthByPrepend
import com.welrolia.yescloudbill.weightFormat
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.managers.print.taxqr.QrHelper
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.OrderItem
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar
import java.util.Date
import kotlin.math.abs

@Suppress("SameParameterValue")
object FormatUtil3Inch {
    /**
     * Column widths of the invoice item table. With the MRP column they add up to 3+11+8+8+9+9 =
     * 48, the full line. Without it, the item column also takes the MRP width, giving 3+19+8+9+9 =
     * 48. Any change here must keep each sum at 48, or item rows will no longer line up under the
     * header written in getInvoiceHeadSummary.
     */
    private const val LENGTH_C_ALL = 48
    private const val LENGTH_C1_NO = 3
    private const val LENGTH_C2_ITEM = 11
    private const val LENGTH_C3_QTY = 8
    private const val LENGTH_C4_MRP = 8
    private const val LENGTH_C5_RATE = 9
    private const val LENGTH_C6_AMOUNT = 9
    /**
     * Width of the label part of a "label … value" row. The value then gets LENGTH_C_ALL -
     * LENGTH_C_END = 8 characters, so the value ends at the right edge.
     */
    private const val LENGTH_C_END = 40

    /**
     * Same value as LENGTH_C_ALL; the two are used interchangeably for separator lines and
     * full-width rows.
     */
    private const val CHARACTERS_IN_LINE = 48
    const val SEGMENT_SLEEP_TIME = 1000L

    /**
     * Assembles a full invoice as pages. The first page gets the shop head, the bill head and the
     * column headings in front of its item rows. The last page gets the tax table, the optional
     * payment and tax QR images, and the footer after its rows. When there is only one page, both
     * additions land on the same element. Indexing [0] is always valid because
     * getInvoiceDetailsContent returns at least one element, even for an order with no items.
     */
    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): List<ByteArray> {
        // One flag read here is passed to both the header and the item rows. This keeps the
        // headings and the rows using the same column set.
        val isMrpColumnNeeded = SharedPrefManager.get("mrp_on_bill_status", false)
        val billHeadBytes = getInvoiceHeadContent()
        val invoiceHeadSummary = getInvoiceHeadSummary(order, isMrpColumnNeeded, duplicate, buyback)
        // each 30 items on different pages. each page consists of invoice-head + items + summary
        val listCartItems = getInvoiceDetailsContent(order, isMrpColumnNeeded).toMutableList()
        // Page 0 already ends with the items summary if it is also the last page. Putting the head
        // in front of it keeps the order head, then rows, then summary.
        val lastPageCartItems = listCartItems[0]
        listCartItems[0] = billHeadBytes + invoiceHeadSummary + lastPageCartItems

        // last segment of billing content
        var footerBytes = getInvoiceTaxTableContent(order)

        // The payment QR is added only when both getPaymentQr and decodeBitmap return a value. If
        // either gives null, the caption is left out as well.
        FormatCommonUtils.getPaymentQr(order)?.let { paymentQr ->
            ImageUtils.decodeBitmap(paymentQr)?.let {
                footerBytes += Const.Print.ALIGN_CENTER + Const.Print.CHARS_SIZE_0_CHARS + Utils.toBytes("\nScan QR Code for Payment\n") + it
            }
        }

        // The tax QR is printed centred, right after the payment QR (when there is one).
        QrHelper.getTaxQr(order)?.let { footerBytes += Const.Print.ALIGN_CENTER + it }
        // The footer handles the token number, cut feed, counterfoil and drawer command. It
        // receives the duplicate flag so that reprints skip the counterfoil and drawer.
        footerBytes += getInvoiceFooterContent(order, duplicate)

        // append footer to last page cart items
        listCartItems[listCartItems.lastIndex] = listCartItems.last() + footerBytes

        // The result has one element per 30 items; for example, 65 items give three pages.
        return listCartItems
    }

    /**
     * Renders the item rows in pages of 30 and adds up running totals across all pages. The items
     * summary is appended to the last page. When the order has no items, chunked yields nothing,
     * so the summary becomes the only element. This is why callers can always use index 0 and
     * lastIndex.
     */
    private fun getInvoiceDetailsContent(order: Order, isMrpColumnNeeded: Boolean): List<ByteArray> {
        val list = mutableListOf<ByteArray>()
        // Serial number is declared outside the page loop, so numbering continues across pages:
        // the second page starts at 31.
        var i = 1
        var itemCount = 0f
        var totalYouSave = 0f
        // The sum of each line total after amountRound. Because it adds rounded values, it can
        // differ slightly from order.totalBeforeTax(), which the summary prints separately.
        var grandTotal = 0f

        // serial numbers continue across pages
        for (pageItems in order.items.chunked(30)) {
            var bytes = byteArrayOf()
            for (orderItem in pageItems) {
                itemCount += orderItem.qty
                totalYouSave += orderItem.youSaveValue
                // The setting is re-read for every item, but it is the same key each time. Any
                // value other than the three named strings falls through to the "Actual Rate"
                // branch.
                val showExcessTaxInRates = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")

                val itemRateToPrint: Float
                val itemTotal: Float
                when (showExcessTaxInRates) {
                    "Base Rate" -> {
                        itemRateToPrint = orderItem.displayRate
                        itemTotal = orderItem.qty * itemRateToPrint
                    }

                    "Actual Rate + Tax" -> {
                        itemRateToPrint = orderItem.rateAndTax
                        itemTotal = orderItem.payable
                    }

                    "Base Rate + Tax" -> {
                        itemRateToPrint = orderItem.baseRateAndTax
                        itemTotal = orderItem.qty * itemRateToPrint
                    }

                    else -> {
                        itemRateToPrint = orderItem.rate
                        itemTotal = orderItem.totalBeforeTax()
                    }
                }

                // The value is rounded once here. The same rounded value is printed on the row and
                // added to grandTotal, so the column total matches the printed rows.
                val itemTotalR = amountRound(itemTotal)
                grandTotal += itemTotalR

                // i++ passes the current number and then advances it for the next row.
                bytes += getCartItemString(orderItem, i++, isMrpColumnNeeded, itemRateToPrint, itemTotalR)
            }
            list.add(bytes)
        }

        // order.items.size is passed as the item count, so it counts lines, not quantity. Quantity
        // is passed separately as itemCount.
        val cartItemsSummary = getInvoiceItemsSummary(order, order.items.size, itemCount, totalYouSave, grandTotal, isMrpColumnNeeded)
        when (list.size) {
            0 -> list.add(cartItemsSummary)
            else -> list[list.lastIndex] = list.last() + cartItemsSummary
        }

        return list
    }

    /**
     * Builds the block printed under the item rows, in this order: count/qty/amount totals,
     * discount, savings, total before tax, tax split, cess, the large SUB TOTAL, payment mode
     * breakdown, paid/balance lines, and the amount in words.
     */
    private fun getInvoiceItemsSummary(
        order: Order,
        itemsCount: Int,
        itemsTotalQty: Float,
        totalYouSave: Float,
        grandTotal: Float,
        isMrpColumnNeeded: Boolean,
    ): ByteArray {
        var bytes = byteArrayOf()
        bytes += Utils.toBytes("${charsWithLength('-', CHARACTERS_IN_LINE)}\n")

        // The totals row lines up with the item columns. With MRP it uses 14+8+26 = 48, so the qty
        // ends at column 22 (after No and Item), matching the rows; 26 then covers MRP, Rate and
        // Amount. Without MRP it uses 22+8+18 = 48.
        if (isMrpColumnNeeded) {
            bytes += Utils.toBytes(makeLengthByAppend("$itemsCount items", LENGTH_C_END - 26, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(weightFormat(itemsTotalQty), 8, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(grandTotal), 26, ' ').plus("\n"))
        } else {
            bytes += Utils.toBytes(makeLengthByAppend("$itemsCount items", LENGTH_C_END - 18, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(weightFormat(itemsTotalQty), 8, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(grandTotal), 18, ' ').plus("\n"))
        }

        bytes += Utils.toBytes("${charsWithLength('-', CHARACTERS_IN_LINE)}\n")

        // A discount line appears for any nonzero discount, negative values included.
        if (order.discount != 0f) {
            bytes += Utils.toBytes(makeLengthByPrepend("Total discount: ${amountFormat(order.discount)}", LENGTH_C_ALL, ' ').plus("\n"))
        }

        // Savings are printed only when the config enables them and the summed saving is positive.
        if (ConfigManager.isPrintTotalYouSaveOnInvoice && totalYouSave > 0) {
            bytes += Utils.toBytes(makeLengthByPrepend("Total you save on items: ${amountFormat(totalYouSave)}", LENGTH_C_ALL, ' ').plus("\n"))
        }

        // The label depends on whether tax is enabled; the amount always comes from
        // order.totalBeforeTax().
        val totalBeforeTaxText = if (TaxManager.isTaxEnabled) "Total before tax :" else "Total :"
        bytes += Utils.toBytes(makeLengthByPrepend("$totalBeforeTaxText ${amountFormat(order.totalBeforeTax())}", 48, ' ').plus("\n"))

        // This adds nothing when tax is off or the region is not one of those handled in
        // populateTaxDetailsToInvoice.
        bytes += populateTaxDetailsToInvoice(order.tax)

        if (order.cess > 0f) {
            bytes += Utils.toBytes(makeLengthByPrepend("CESS: ${amountFormat(order.cess)}", LENGTH_C_ALL, ' ').plus("\n"))
        }

        bytes += Utils.toBytes("${charsWithLength('=', CHARACTERS_IN_LINE)}\n")

        bytes += Utils.toBytes("\n")
        // SUB TOTAL is printed with CHARS_SIZE_1_CHARS across two 12-character fields
        // (LENGTH_C_ALL / 4). Size 0 is restored straight after, so the lines that follow are not
        // affected.
        bytes += Const.Print.CHARS_SIZE_1_CHARS
        bytes += Utils.toBytes(makeLengthByAppend("SUB TOTAL", LENGTH_C_ALL / 4, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("${ConfigManager.currencySymbol} ${amountFormat(order.payable)}", LENGTH_C_ALL / 4, ' ').plus("\n"))
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        bytes += Utils.toBytes("\n")

        // One row per tender journal of the order. A journal with no payment mode prints "-".
        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {
            for (journal in OrderManager.getTenderJournals(order)) {
                bytes += Utils.toBytes(makeLengthByAppend("${journal.paymentMode?.name ?: "-"}", LENGTH_C_END, ' ') +
                        makeLengthByPrepend(amountFormat(journal.amount), LENGTH_C_ALL - LENGTH_C_END, ' ') + '\n')
            }
        }

        if (ConfigManager.isPayPageEnabled) {
            // A credit row is printed only for orders with a customer and nonzero credit used.
            if (order.cart?.customer != null && order.customerCreditUsed != 0f) {
                bytes += Utils.toBytes(makeLengthByAppend("CREDIT", LENGTH_C_END, ' ') +
                        makeLengthByPrepend(amountFormat(order.customerCreditUsed), LENGTH_C_ALL - LENGTH_C_END, ' ') + '\n')
            }
            // A positive difference is change given back and a negative one is still owed. For
            // example, payable 450 with tender 500 prints BALANCE 50; tender 400 prints DUE 50,
            // because abs drops the sign. The widths 22 + 18 + 8 fill the 48-character line.
            val tenderMinusPayable = order.totalTender - order.payable
            bytes += Utils.toBytes(makeLengthByAppend("PAID: ${amountFormat(order.totalTender)}", 22, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(if (tenderMinusPayable < 0) "DUE: " else "BALANCE: ", 18, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(abs(tenderMinusPayable)), LENGTH_C_ALL - LENGTH_C_END, ' ') + "\n\n")
            // The customer's credit balance is printed whenever it is non-null, even when it is
            // zero.
            order.cart?.customer?.creditBalance?.let {
                bytes += Utils.toBytes(makeLengthByAppend("CREDIT BALANCE", LENGTH_C_END, ' ') +
                        makeLengthByPrepend(amountFormat(it), LENGTH_C_ALL - LENGTH_C_END, ' ') + '\n')
            }
        }

        // The payable amount in words, split into segments for the 48-character line, with each
        // segment printed on its own line.
        NumberToWords.getAmountInWordsSegmented(order.payable, 48).forEach {
            bytes += Utils.toBytes("$it\n")
        }

        return bytes
    }

    /**
     * Formats one item row with the same column set as the heading row. The rate and total are
     * passed in, so the rate mode chosen in getInvoiceDetailsContent decides what is shown.
     * Non-blank notes are appended in brackets on the same output line as the row.
     */
    private fun getCartItemString(orderItem: OrderItem, slNo: Int, isMrpColumnNeeded: Boolean, itemRateToPrint: Float, itemTotal: Float): ByteArray {
        // With MRP: No 3, Item 11, Qty 8, MRP 8, Rate 9, Amount 9. Serial number and name use
        // makeLengthByAppend, while the numeric columns use makeLengthByPrepend, matching the
        // heading row.
        val temp = if (isMrpColumnNeeded) {
            makeLengthByAppend("$slNo", LENGTH_C1_NO, ' ') +
                    makeLengthByAppend(orderItem.name, LENGTH_C2_ITEM, ' ') +
                    makeLengthByPrepend(weightFormat(orderItem.qty), LENGTH_C3_QTY, ' ') +
                    makeLengthByPrepend(amountFormat(orderItem.mrp), LENGTH_C4_MRP, ' ') +
                    makeLengthByPrepend(amountFormat(itemRateToPrint), LENGTH_C5_RATE, ' ') +
                    makeLengthByPrepend(amountFormat(itemTotal), LENGTH_C6_AMOUNT, ' ')
        } else {
            // Without MRP the item name gets 11 + 8 = 19 characters, so Qty, Rate and Amount stay
            // at the same positions as in the MRP layout.
            makeLengthByAppend("$slNo", LENGTH_C1_NO, ' ') +
                    makeLengthByAppend(orderItem.name, LENGTH_C2_ITEM + LENGTH_C4_MRP, ' ') +
                    makeLengthByPrepend(weightFormat(orderItem.qty), LENGTH_C3_QTY, ' ') +
                    makeLengthByPrepend(amountFormat(itemRateToPrint), LENGTH_C5_RATE, ' ') +
                    makeLengthByPrepend(amountFormat(itemTotal), LENGTH_C6_AMOUNT, ' ')
        }

        val notes = if (orderItem.notes.isNullOrBlank()) {
            ""
        } else {
            "   [${orderItem.notes}]"
        }

        makeLengthByAppend(notes, LENGTH_C_ALL, ' ')

        // The row text, the note text and a newline are converted together into one byte array.
        return Utils.toBytes(temp + notes + "\n")
    }

    /**
     * Builds the bill heading and returns it as bytes. It contains the title, bill/KOT numbers,
     * date and time, the optional table, order type, staff and customer lines, and the item column
     * headings.
     */
    private fun getInvoiceHeadSummary(order: Order, isMrpColumnNeeded: Boolean, isDuplicate: Boolean, isBuyBack: Boolean): ByteArray {
        val date = DateUtils.getFormattedDate(order.time)
        val time = DateUtils.getFormattedTime(order.time)

        var bytes = Const.Print.CHARS_SIZE_0_CHARS
        bytes += Const.Print.ALIGN_CENTER
        // The first matching case wins: a duplicate is titled as a duplicate even if it is also a
        // buy back. Otherwise the configured title is used, with "TAX INVOICE" as the default.
        val billTitle = when {
            isDuplicate -> "DUPLICATE INVOICE\n"
            isBuyBack -> "BUY BACK\n"
            else -> "${SharedPrefManager.getString("bill_title_name", "TAX INVOICE")}\n"
        }
        bytes += Utils.toBytes("\n$billTitle")
        bytes += Const.Print.ALIGN_LEFT + Utils.toBytes("\n")

        // Each of these rows is split into two halves of 24 characters, left label and right
        // label, making a 48-character line. The KOT number is the cart id, or "-" when the order
        // has no cart.
        val billNo = makeLengthByAppend("Bill No: ${order.billNumber}", 24, ' ')
        val kotNo = makeLengthByPrepend("KOT NO: ${order.cart?.id ?: "-"}", 24, ' ')

        bytes += Utils.toBytes(billNo) + Utils.toBytes(kotNo) + Utils.toBytes("\n")

        var temp = makeLengthByAppend("Date: $date", 24, ' ') + makeLengthByPrepend("Time: $time", 24, ' ') + "\n"

        // Table and chair are printed only when the cart has a table; a missing chair shows as
        // '-'.
        if (order.cart?.kotTable != null) {
            temp += makeLengthByAppend("Table: ${order.cart?.kotTable ?: '-'}", 24, ' ')
            temp += makeLengthByPrepend("Chair: ${order.cart?.kotChair ?: '-'}\n", 24, ' ')
        }

        // Order type is printed only when it is non-null and non-empty.
        order.orderType?.let {
            if (it.isNotEmpty()) {
                temp += "Order Type: $it\n"
            }
        }

        if (order.waiter != null) {
            temp += "Waiter: ${order.waiter?.name}\n"
        }

        if (order.cashier != null) {
            temp += "Cashier: ${order.cashier?.name}\n"
        }

        // The customer block is printed only when the order's cart has a customer. The tax number
        // line, labelled with TaxManager.trnLabel, appears only when that number is present.
        order.cart?.customer?.let {
            temp += "Name: ${it.name}\n"
            temp += "Mobile: ${it.mobile}\n"
            if (!it.taxNumber.isNullOrEmpty()) {
                temp += "${TaxManager.trnLabel}: ${it.taxNumber}\n"
            }
            temp += "Place: ${it.area}\n"
        }

        temp += charsWithLength('=', CHARACTERS_IN_LINE)
        temp += "\n"

        // The headings use the same widths as the item rows in getCartItemString, so the two stay
        // aligned.
        temp += makeLengthByAppend("#", LENGTH_C1_NO, ' ')
        if (isMrpColumnNeeded) {
            temp += makeLengthByAppend("Item", LENGTH_C2_ITEM, ' ')
            temp += makeLengthByPrepend("Qty", LENGTH_C3_QTY, ' ')
            temp += makeLengthByPrepend("MRP", LENGTH_C4_MRP, ' ')
        } else {
            temp += makeLengthByAppend("Item", LENGTH_C2_ITEM + LENGTH_C4_MRP, ' ')
            temp += makeLengthByPrepend("Qty", LENGTH_C3_QTY, ' ')
        }
        temp += makeLengthByPrepend("Rate", LENGTH_C5_RATE, ' ')
        temp += makeLengthByPrepend("Amount", LENGTH_C6_AMOUNT, ' ')

        temp += "\n"
        temp += charsWithLength('-', CHARACTERS_IN_LINE)
        temp += "\n"

        return bytes + Utils.toBytes(temp)
    }

    /**
     * Builds the centred shop head: logo bytes if any, the shop name at character size 1, then the
     * address lines, phone and tin at size 0. Each text field is skipped when it is null or empty.
     * If no bill format is available, only the logo and size commands are output. The shift report
     * reuses this head.
     */
    private fun getInvoiceHeadContent(): ByteArray {
        var bytes = Const.Print.ALIGN_CENTER
        ShopManager.shopLogoBytes?.let {
            bytes += it
        }

        val billFormat = PrintFormatManager.getBillFormat()

        bytes += Const.Print.CHARS_SIZE_1_CHARS

        if (!billFormat?.shopName.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.shopName}\n")

        bytes += Const.Print.CHARS_SIZE_0_CHARS

        if (!billFormat?.address1.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.address1}\n")

        if (!billFormat?.address2.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.address2}\n")

        if (!billFormat?.address3.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.address3}\n")

        if (!billFormat?.address4.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.address4}\n")

        if (!billFormat?.telNo.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.telNo}\n")

        if (!billFormat?.tin.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.tin}\n")

        return bytes
    }

    /**
     * Builds the closing part of the bill: the token number in large type, two footer lines, and a
     * feed of printerCutHeight newlines. For an original bill (not a duplicate) it then adds the
     * optional counterfoil and the drawer command.
     */
    private fun getInvoiceFooterContent(order: Order, isDuplicate: Boolean): ByteArray {
        val billFormat = PrintFormatManager.getBillFormat()

        var bytes = Utils.toBytes("\n")
        bytes += Const.Print.ALIGN_CENTER

        // The token number is printed only for carts that have one. CHARS_SIZE_0_CHARS is set
        // after the block either way, so the footer lines are always at normal size.
        if (order.cart?.tokenNumber != null) {
            bytes += Const.Print.CHARS_SIZE_1_CHARS
            bytes += Utils.toBytes("\nTOKEN NO: ${order.cart?.tokenNumber}\n")
        }
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        if (!billFormat?.footer1.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.footer1}\n")
        if (!billFormat?.footer2.isNullOrEmpty())
            bytes = bytes + Utils.toBytes("${billFormat?.footer2}\n")

        // The number of blank lines fed comes from config; for example, a cut height of 4 feeds
        // four lines. Fractional values are dropped by toInt.
        val newLine = "\n".repeat(ConfigManager.printerCutHeight.toInt())
        bytes = bytes + Utils.toBytes("v2.6.31\n") + Utils.toBytes(newLine)

        // Duplicates skip both the counterfoil and openDrawerCommand, so a reprint does not
        // trigger the drawer command.
        if (!isDuplicate) {
            if (ConfigManager.counterFoilWithBillStatus) {
                // PRINT_CUT_CHARS is emitted before the counterfoil, so the counterfoil comes
                // after it in the stream.
                bytes += Const.Print.PRINT_CUT_CHARS
                bytes += getCounterFoilContent(order)
            }
            bytes += PrintFormatManager.openDrawerCommand + Utils.toBytes(newLine)
        }

        return bytes
    }

    /**
     * A short slip with the bill number in bold, the date and time, and the payable as SUB TOTAL.
     * It uses the same 12 + 12 split as the invoice SUB TOTAL, but has no space after the currency
     * symbol.
     */
    private fun getCounterFoilContent(order: Order): ByteArray {
        val date = DateUtils.getFormattedDate(order.time)
        val time = DateUtils.getFormattedTime(order.time)

        var bytes = Const.Print.ALIGN_CENTER
        bytes += Const.Print.CHARS_SIZE_0_BOLD_CHARS
        bytes += Utils.toBytes("Bill No: ${order.billNumber}\n\n")
        bytes += Const.Print.ALIGN_LEFT
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        bytes += Utils.toBytes(makeLengthByAppend("Date: $date", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("Time: $time", 24, ' '))

        bytes += Const.Print.CHARS_SIZE_0_BOLD_CHARS
        bytes += Utils.toBytes(makeLengthByAppend("\nSUB TOTAL", LENGTH_C_ALL / 4, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("${ConfigManager.currencySymbol}${amountFormat(order.payable)}", LENGTH_C_ALL / 4, ' '))

        return bytes
    }

    /**
     * Prints a per-rate tax table when tax is enabled. Items are grouped by tax percent, and
     * zero-rate items are excluded. If tax is off or no item has a nonzero rate, empty bytes are
     * returned. The ifEmpty lambda returns from this whole function, not just from the chain.
     */
    private fun getInvoiceTaxTableContent(order: Order): ByteArray {
        if (!TaxManager.isTaxEnabled) return byteArrayOf()
        val items = order.items
            .filter { it.taxPercent != 0f }
            .groupBy { it.taxPercent }
            .ifEmpty { return byteArrayOf() }
        // Only the "India" region gets separate CGST/SGST columns; every other region gets a
        // single tax column with VAT@ labels.
        val showCgstSgst = TaxManager.taxRegion == "India"

        val temp0 = "${charsWithLength('=', LENGTH_C_ALL)}\n"

        var temp1 = ""
        // The columns fill 48 characters. India uses Tax 9, Taxable Value 14, CGST 8, SGST 8,
        // Total 9; other regions use 9, 14, Tax Amount 16, Total 9.
        temp1 += makeLengthByAppend("Tax", LENGTH_C_ALL / 5, ' ')
        temp1 += makeLengthByPrepend("Taxable Value", 14, ' ')

        if (showCgstSgst) {
            temp1 += makeLengthByPrepend("CGST", 8, ' ')
            temp1 += makeLengthByPrepend("SGST", 8, ' ')
        } else {
            temp1 += makeLengthByPrepend("Tax Amount", (LENGTH_C_ALL / 3), ' ')
        }

        temp1 += makeLengthByPrepend("Total", (LENGTH_C_ALL / 5), ' ')
        temp1 += "\n"

        temp1 += charsWithLength('-', LENGTH_C_ALL)

        var temp = Utils.toBytes(temp0) + Utils.toBytes(temp1)

        for (item in items) {
            val taxPercent = item.key
            val orderItemList = item.value

            var temp2 = "\n"

            temp2 += makeLengthByAppend(if (showCgstSgst) "GST@$taxPercent" else "VAT@$taxPercent", LENGTH_C_ALL / 5, ' ')
            // The sums are done in Double and converted back to Float. Taxable value, tax and
            // payable are each summed from the items in this rate group.
            val taxableValue = orderItemList.sumOf { it.totalBeforeTax().toDouble() }.toFloat()
            temp2 += makeLengthByPrepend(amountFormat(taxableValue), 14, ' ')
            val taxValue = orderItemList.sumOf { it.tax.toDouble() }.toFloat()

            if (showCgstSgst) {
                // The group tax is split evenly. For example, tax of 18.00 prints 9.00 under both
                // CGST and SGST.
                val cgstValue = taxValue / 2
                val sgstValue = taxValue / 2
                temp2 += makeLengthByPrepend(amountFormat(cgstValue), 8, ' ')
                temp2 += makeLengthByPrepend(amountFormat(sgstValue), 8, ' ')
            } else {
                temp2 += makeLengthByPrepend(amountFormat(taxValue), LENGTH_C_ALL / 3, ' ')
            }

            val orderValue = orderItemList.sumOf { it.payable.toDouble() }.toFloat()
            temp2 += makeLengthByPrepend(amountFormat(orderValue), LENGTH_C_ALL / 5, ' ')

            temp += Utils.toBytes(temp2)
        }

        val temp3 = "\n${charsWithLength('=', LENGTH_C_ALL)}\n"

        return temp + Utils.toBytes(temp3)
    }

    /**
     * Builds a single-page sales summary for the given date range. It includes the filter sales
     * person ("All" when null), bill count and total, takings per payment mode, discount, credits,
     * each expense line with the expense total, and deleted cart counts. The deleted cart logs
     * come from the current shift, not from the passed dates.
     */
    fun getSalesSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): ByteArray {
        val fromDateString = DateUtils.getFormattedDateTime(startDate.time)
        val toDateString = DateUtils.getFormattedDateTime(endDate.time)
        val billCount = orders.size
        val billTotal = OrderManager.getBillTotal(orders)
        val paymentModes = PaymentModesManager.paymentModes
        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredits = OrderManager.getTotalCredits(orders)
        val totalExpenses = ExpenseManager.getExpensesSummary(expenses)
        val currentShift = ShiftManager.getCurrentShift()
        val deletedCartLogs = CartManager.getDeletedCartLogs(currentShift)
        val totalValueOfCartDeleted = amountFormat(CartManager.getTotalPayableForDeletedCarts(deletedCartLogs))

        var bytes = Const.Print.CHARS_SIZE_1_CHARS
        bytes += Const.Print.ALIGN_CENTER
        bytes += Utils.toBytes("Sales Summary\n")
        bytes += Const.Print.ALIGN_LEFT
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        bytes += Utils.toBytes("\n")

        bytes += Utils.toBytes(makeLengthByAppend("SalesPerson:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(salesPerson?.name ?: "All", 24, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("From Date:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(fromDateString, 24, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("To Date:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(toDateString, 24, ' ').plus("\n"))

        // Label 40 plus value 8 gives a 48-character line; the same split is used for every total
        // row below.
        bytes += Utils.toBytes(makeLengthByAppend("Number of bills:", 40, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("$billCount", LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("Total bill amount:", 40, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(billTotal), LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

        // One row per configured payment mode with the tender total for these orders. No rows are
        // printed when the mode list is null.
        if (paymentModes != null) {
            for (paymentMode in paymentModes) {
                bytes += Utils.toBytes(makeLengthByAppend("Received On ${paymentMode.name}:", 40, ' '))
                val modeTotal = OrderManager.getTotalTender(orders, paymentMode)
                bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(modeTotal), LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))
            }
        }

        bytes += Utils.toBytes(makeLengthByAppend("Total discount:", 40, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalDiscount), LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("Total credits:", 40, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalCredits), LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

        // Expense rows are joined by newlines with no trailing one, so the newline on the next
        // line ends the last row. When there are no expenses, this leaves a single blank line.
        bytes += Utils.toBytes(expenses.joinToString("\n") {
            makeLengthByAppend(it.description, LENGTH_C_END, ' ') +
                    makeLengthByPrepend(amountFormat(it.amount), LENGTH_C_ALL - LENGTH_C_END, ' ')
        })
        bytes += Utils.toBytes("\n")

        bytes += Utils.toBytes(makeLengthByAppend("Total Expense:", 40, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalExpenses), LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

        // Deleted cart count and value rows are printed when the size is not 0, which includes the
        // case where the logs are null.
        if (deletedCartLogs?.size != 0) {
            bytes += Utils.toBytes(makeLengthByAppend("Total Carts Deleted:", 40, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend("${deletedCartLogs?.size}", LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))

            bytes += Utils.toBytes(makeLengthByAppend("Total Carts Value:", 40, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(totalValueOfCartDeleted, LENGTH_C_ALL - LENGTH_C_END, ' ').plus("\n"))
        }

        bytes += Const.Print.CHARS_SIZE_0_CHARS
        bytes += Const.Print.ALIGN_CENTER
        bytes += Utils.toBytes("v2.6.31\n")

        val newLine = "\n".repeat(ConfigManager.printerCutHeight.toInt())
        bytes += Utils.toBytes(newLine)

        return bytes
    }

    /**
     * Builds the sales item summary in pages of 30 rows, each row showing item, category, quantity
     * and payable, with serial numbers continuing across pages. The header goes in front of the
     * first page and the totals footer after the last. If no items were sold, an empty list is
     * returned with neither header nor footer.
     */
    fun getSalesItemSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): List<ByteArray> {
        val orderItemSummary = OrderManager.getItemSummaryOfOrders(orders)

        val headerContent = getSalesItemSummaryHeaderContent(startDate, endDate, orderItemSummary.size, salesPerson)

        val listItems = mutableListOf<ByteArray>()
        var i = 1
        var grandTotal = 0f
        // each 30 rows go to a separate page, serial numbers continue across pages
        for (pageItems in orderItemSummary.chunked(30)) {
            var bytes = byteArrayOf()
            for (data in pageItems) {
                // The row widths 3 + 18 + 10 + 8 + 9 add up to 48 and match the header in
                // getSalesItemSummaryHeaderContent.
                val l1 = makeLengthByAppend("$i", 3, ' ')
                val l2 = makeLengthByAppend(data.itemName, (LENGTH_C_ALL / 3) + 2, ' ')
                // The category name is looked up through ItemManager. A missing id or unknown
                // category prints "---".
                val categoryName = data.categoryId?.let {
                    val category = ItemManager.getCategory(it)
                    return@let category?.name
                } ?: "---"
                val l3 = makeLengthByAppend(categoryName, 10, ' ')
                val l4 = makeLengthByPrepend(weightFormat(data.totalQuantity), LENGTH_C_ALL / 6, ' ')
                // Sums payable per item row; expenses are subtracted from it only when the footer
                // is built.
                grandTotal += data.totalPayable
                val l5 = makeLengthByPrepend(amountFormat(data.totalPayable), (LENGTH_C_ALL / 6) + 1, ' ')
                val temp = l1 + l2 + l3 + l4 + l5 + "\n"
                bytes += Utils.toBytes(temp)

                i++
            }
            listItems.add(bytes)
        }

        val totalExpense = ExpenseManager.getExpensesSummary(expenses)

        // The footer TOTAL is the item total minus expenses. For example, items worth 1000 with
        // 150 of expenses print TOTAL 850.
        val footerContent = getSalesItemSummaryFooterContent(grandTotal - totalExpense, OrderManager.getTotalDiscountOfOrders(orders), totalExpense, orderItemSummary.size)

        // When there is one page, both header and footer are added to that same element.
        if (listItems.size > 0) {
            listItems[0] = headerContent + listItems[0]
            listItems[listItems.size - 1] = listItems[listItems.size - 1] + footerContent
        }

        return listItems
    }

    /**
     * Builds the report title, the filter lines and the column headings. The widths here must stay
     * equal to the per-row widths in getSalesItemSummaryContent.
     */
    private fun getSalesItemSummaryHeaderContent(fromDate: Calendar, toDate: Calendar, noOfItems: Int, salesPerson: SalesPerson?): ByteArray {
        val fromDateString = DateUtils.getFormattedDateTime(fromDate.time)
        val toDateString = DateUtils.getFormattedDateTime(toDate.time)

        var temp0 = Const.Print.CHARS_SIZE_1_CHARS
        temp0 += Const.Print.ALIGN_CENTER + Utils.toBytes("Sales Item Summary\n")
        temp0 += Const.Print.ALIGN_LEFT + Const.Print.CHARS_SIZE_0_CHARS
        temp0 += Utils.toBytes("\n")
        temp0 += Utils.toBytes("SalesPerson: ${salesPerson?.name ?: "All"}\n")
        temp0 += Utils.toBytes("From Date: $fromDateString \n")
        temp0 += Utils.toBytes("To Date: $toDateString \n")
        temp0 += Utils.toBytes("Number of items sold: $noOfItems \n")
        temp0 += Utils.toBytes("\n")
        temp0 += Utils.toBytes(charsWithLength('=', LENGTH_C_ALL)) + Utils.toBytes("\n")
        temp0 += Utils.toBytes(makeLengthByAppend("#", 3, ' '))
        temp0 += Utils.toBytes(makeLengthByAppend("Item", (LENGTH_C_ALL / 3) + 2, ' '))
        temp0 += Utils.toBytes(makeLengthByAppend("Category", 10, ' '))
        temp0 += Utils.toBytes(makeLengthByPrepend("Qty", LENGTH_C_ALL / 6, ' '))
        temp0 += Utils.toBytes(makeLengthByPrepend("Amount", (LENGTH_C_ALL / 6) + 1, ' '))
        temp0 += Utils.toBytes("\n") + Utils.toBytes(charsWithLength('-', LENGTH_C_ALL))
        temp0 += Utils.toBytes("\n")

        return temp0
    }

    /**
     * Builds the totals footer. The expense row is numbered one past the last item row and shows
     * the expense as a negative amount. It is followed by the large TOTAL, the sales discount, the
     * total in words, and the cut feed.
     */
    private fun getSalesItemSummaryFooterContent(totalSales: Float, totalSalesDiscount: Float, totalExpense: Float, numberSoldItems: Int): ByteArray {
        // For example, with 12 items listed the expense row is numbered 13. The widths 3 + 28 + 17
        // make 48.
        val temp = makeLengthByAppend("${numberSoldItems + 1}", 3, ' ') +
                makeLengthByAppend("TOTAL EXPENSES", 28, ' ') +
                makeLengthByPrepend(amountFormat(totalExpense * -1), 17, ' ')

        var bytes = Utils.toBytes(temp + "\n")

        val temp1 = charsWithLength('-', LENGTH_C_ALL)
        bytes += Utils.toBytes(temp1)
        bytes += Utils.toBytes("\n")
        bytes += Const.Print.CHARS_SIZE_1_CHARS

        bytes += Utils.toBytes(makeLengthByAppend("TOTAL", LENGTH_C_ALL / 4, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("${ConfigManager.currencySymbol} ${amountFormat(totalSales)}", LENGTH_C_ALL / 4, ' ').plus("\n"))
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        // The sales discount is split over two halves of 24 characters.
        val temp2 = makeLengthByAppend("SALES DISCOUNT", LENGTH_C_ALL / 2, ' ') +
                makeLengthByPrepend(amountFormat(totalSalesDiscount), LENGTH_C_ALL / 2, ' ') + "\n"
        bytes += Utils.toBytes(temp2)

        bytes += Utils.toBytes("\n")

        NumberToWords.getAmountInWordsSegmented(totalSales, 48).forEach {
            bytes += Utils.toBytes("$it\n")
        }

        bytes += Const.Print.ALIGN_CENTER + Utils.toBytes("v2.6.31\n")

        val newLine = "\n".repeat(ConfigManager.printerCutHeight.toInt())
        bytes += Utils.toBytes(newLine)

        return bytes
    }

    /**
     * Builds one KOT ticket for the given cart items. It has a large KOT number, any extra centred
     * title lines, the order type, date and time, staff and customer lines, and a row per item
     * with a "[ ]" box. These are followed by the total quantity, the table/chair line and the
     * token number. The local time string shadows the Date parameter of the same name.
     */
    fun getKotContent(cart: Cart, time: Date, cartItems: List<CartItem>, titles: List<String>? = null): ByteArray {
        val date = DateUtils.getFormattedDate(time)
        val time = DateUtils.getFormattedTime(time)

        var content = ""

        var bytes = Const.Print.ALIGN_CENTER
        bytes += Const.Print.CHARS_SIZE_1_CHARS
        bytes += Utils.toBytes("KOT NO :${cart.id}\n\n")

        titles?.forEach { row: String ->
            bytes += Const.Print.ALIGN_CENTER
            bytes += Utils.toBytes("$row\n\n")
        }

        if (!cart.orderType.isNullOrEmpty()) {
            bytes += Const.Print.ALIGN_CENTER
            bytes += Utils.toBytes("Order: ${cart.orderType}\n\n")
        }

        bytes += Const.Print.ALIGN_LEFT
        bytes += Const.Print.CHARS_SIZE_0_CHARS
        // The halves are 22 and 26 characters so that the date and time lines fill 48.
        bytes += Utils.toBytes(makeLengthByAppend("Date: $date", LENGTH_C_ALL / 2 - 2, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend("Time: $time\n", LENGTH_C_ALL / 2 + 2))

        if (cart.waiter != null) content += "Waiter: ${cart.waiter?.name}\n"

        if (cart.customer != null) {
            val customer = cart.customer
            content += "Name: ${customer?.name}\n"
            content += "Mobile: ${customer?.mobile}\n"
            content += "Place: ${customer?.area}\n"
        }

        content += charsWithLength('=', LENGTH_C_ALL) + "\n"

        content += makeLengthByAppend("#", LENGTH_C1_NO, ' ')
        content += makeLengthByAppend("Item", LENGTH_C2_ITEM + LENGTH_C4_MRP, ' ')
        // The Qty heading ends at column 3 + 19 + 18 = 40, the same place the row quantity ends (3
        // + 29 + 8).
        content += makeLengthByPrepend("Qty", 18, ' ')

        content += "\n"
        content += "${charsWithLength('-', LENGTH_C_ALL)}\n"

        bytes += Utils.toBytes(content)
        content = ""

        var itemQty = 0f
        for ((i, item) in cartItems.withIndex()) {
            // The item name comes from ItemManager by id, printed blank if it is not found. A cart
            // item whose item is null throws NullPointerException here.
            val mItem = ItemManager.getItem(item.item!!.id)
            itemQty += item.qty
            val slNo = makeLengthByAppend((i + 1).toString(), LENGTH_C1_NO, ' ')
            val name = makeLengthByAppend(mItem?.name ?: "", 29, ' ')
            val qty = makeLengthByPrepend(weightFormat(item.qty), LENGTH_C3_QTY, ' ')
            val checkbox = makeLengthByPrepend("[ ]", LENGTH_C6_AMOUNT - 1, ' ') // checkbox

            if (item.notes.isNullOrBlank()) {
                bytes += Utils.toBytes(slNo + name + qty + checkbox + "\n")
            } else {
                val note = makeLengthByAppend("   [${item.notes}]", 32, ' ')
                bytes += Utils.toBytes(slNo + name + "\n" + note + qty + checkbox + "\n")
            }
        }

        content += "${charsWithLength('-', LENGTH_C_ALL)}\n"

        // An empty 22-character prefix plus 18 characters puts the total quantity under the Qty
        // column, which ends at column 40.
        content += makeLengthByPrepend("", 22, ' ')
        content += makeLengthByPrepend(weightFormat(itemQty), 18, ' ')
        content += "\n"

        // Prints the table, followed by "> chair" only when a chair is set.
        if (cart.kotTable != null) content += "${cart.kotTable} ${cart.kotChair?.let { "> $it" } ?: ""}\n"

        bytes += Utils.toBytes(content)

        if (cart.tokenNumber != null) {
            bytes += Const.Print.CHARS_SIZE_1_CHARS
            bytes += Const.Print.ALIGN_CENTER
            bytes += Utils.toBytes("\nTOKEN NO: ${cart.tokenNumber}\n")
        }

        bytes += Utils.toBytes("\n")
        return bytes
    }

    /**
     * Returns the tax lines for the summary. India gets half of the total each as CGST and SGST;
     * for example, 36.00 gives 18.00 and 18.00. UAE, Oman and Saudi get a single VAT line. Any
     * other region, or tax switched off, gives an empty array.
     */
    private fun populateTaxDetailsToInvoice(taxTotal: Float): ByteArray {
        if (!TaxManager.isTaxEnabled) return byteArrayOf()
        var content = ""
        when (TaxManager.taxRegion) {
            "India" -> {
                val cgstValue = taxTotal / 2
                val sgstValue = taxTotal / 2
                content += makeLengthByPrepend("CGST: ${amountFormat(cgstValue)}", LENGTH_C_ALL, ' ') + '\n'
                content += makeLengthByPrepend("SGST: ${amountFormat(sgstValue)}", LENGTH_C_ALL, ' ') + '\n'
            }

            "UAE", "Oman", "Saudi" -> content += makeLengthByPrepend("VAT: ${amountFormat(taxTotal)}", LENGTH_C_ALL, ' ') + '\n'
        }
        return Utils.toBytes(content)
    }

    /**
     * Builds a shift report under the shop head. It contains per-mode opening balances, payments
     * in and out, expenses, discount, credits, and per-mode closing balances with their sum. All
     * per-mode sections follow the same PaymentModesManager list, and they are left empty when
     * that list is null.
     */
    fun getShiftSummaryContent(
        shift: Shift,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): ByteArray {
        val paymentModes = PaymentModesManager.paymentModes

        val fromDateString = DateUtils.getFormattedDateTime(startDate.time)
        val toDateString = DateUtils.getFormattedDateTime(endDate.time)
        val newDateString = DateUtils.getFormattedDateTime(Date())

        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredits = OrderManager.getTotalCredits(orders)
        val totalExpenses = ExpenseManager.getExpensesSummary(expenses)

        var bytes = getInvoiceHeadContent()
        bytes += Const.Print.CHARS_SIZE_1_CHARS
        bytes += Utils.toBytes("Shift Report For ${shift.name}\n")
        bytes += Const.Print.ALIGN_LEFT + Const.Print.CHARS_SIZE_0_CHARS
        bytes += Utils.toBytes("\n")

        bytes += Utils.toBytes(makeLengthByAppend("Operator:", 24, ' '))
        // The operator is shown as "---" when no sales person is passed.
        bytes += Utils.toBytes(makeLengthByPrepend("${salesPerson?.name ?: "---"}\n", 24, ' '))

        bytes += Utils.toBytes(makeLengthByAppend("Generated on:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(newDateString, 24, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("From Date:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(fromDateString, 24, ' ').plus("\n"))

        bytes += Utils.toBytes(makeLengthByAppend("To Date:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(toDateString, 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        bytes += Utils.toBytes("Opening Balances\n")
        paymentModes?.forEach { paymentMode ->
            val shiftOpeningBalance = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
            bytes += Utils.toBytes(makeLengthByAppend("  ${paymentMode.name}", 24, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(shiftOpeningBalance), 24, ' ').plus("\n"))
        }

        val totalShiftOpeningBalance = ShiftManager.getTotalShiftOpeningBalance(shift)
        bytes += Utils.toBytes(makeLengthByAppend("Total Opening Balance:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalShiftOpeningBalance), 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        // Each payment mode's journals are fetched once. The in and out totals are kept as a
        // Triple of mode, in and out, and reused by the in, out and closing sections.
        val paymentsMap = paymentModes?.map { paymentMode ->
            val shiftJournals = ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode)
            Triple(paymentMode, ShiftManager.getTotalPaymentIn(shiftJournals), ShiftManager.getTotalPaymentOut(shiftJournals))
        }

        // payment-in
        bytes += Utils.toBytes("Payments In\n")
        var totalPaymentsIn = 0f
        paymentsMap?.forEach { paymentMode ->
            val paymentIn = paymentMode.second
            totalPaymentsIn += paymentIn
            bytes += Utils.toBytes(makeLengthByAppend("  ${paymentMode.first.name}", 24, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(paymentIn), 24, ' ').plus("\n"))
        }
        bytes += Utils.toBytes(makeLengthByAppend("Total Payment In:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalPaymentsIn), 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        // payment-out
        bytes += Utils.toBytes("Payments Out\n")
        var totalPaymentsOut = 0f
        paymentsMap?.forEach { paymentMode ->
            val paymentOut = paymentMode.third
            totalPaymentsOut += paymentOut
            bytes += Utils.toBytes(makeLengthByAppend("  ${paymentMode.first.name}", 24, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(paymentOut), 24, ' ').plus("\n"))
        }
        bytes += Utils.toBytes(makeLengthByAppend("Total Payment Out:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalPaymentsOut), 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        // expenses
        expenses.forEach { expense ->
            bytes += Utils.toBytes(makeLengthByAppend(expense.description, 24, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(expense.amount), 24, ' ').plus("\n"))
        }
        bytes += Utils.toBytes(makeLengthByAppend("Total Expenses:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalExpenses), 24, ' ').plus("\n"))

        // discount
        bytes += Utils.toBytes(makeLengthByAppend("Total Discount:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalDiscount), 24, ' ').plus("\n"))

        // credits
        bytes += Utils.toBytes(makeLengthByAppend("Total Credits:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(totalCredits), 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        // Closing balance
        bytes += Utils.toBytes("Closing Balances\n")
        // Each mode's closing balance is opening + in - out. For example, opening 500, in 1200 and
        // out 200 give 1500. Expected Closing Balance adds these per-mode values only; the
        // expenses, discount and credits printed above do not enter this sum.
        var expectedBalance = 0f
        paymentsMap?.forEach { paymentMode ->
            val paymentIn = paymentMode.second
            val paymentOut = paymentMode.third
            // The opening balance is looked up again here rather than taken from the earlier
            // Opening Balances section.
            val openingBalance = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode.first)
            val balance = openingBalance + paymentIn - paymentOut
            expectedBalance += balance
            bytes += Utils.toBytes(makeLengthByAppend("  ${paymentMode.first.name}", 24, ' '))
            bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(balance), 24, ' ').plus("\n"))
        }

        bytes += Utils.toBytes(makeLengthByAppend("Expected Closing Balance:", 24, ' '))
        bytes += Utils.toBytes(makeLengthByPrepend(amountFormat(expectedBalance), 24, ' ').plus("\n"))
        bytes += Utils.toBytes("${charsWithLength('-', LENGTH_C_ALL)}\n")

        bytes += Const.Print.CHARS_SIZE_0_CHARS
        bytes += Const.Print.ALIGN_CENTER
        bytes += Utils.toBytes("v2.6.31\n")

        // The final feed uses the same configured cut height as the other reports.
        val newLine = "\n".repeat(ConfigManager.printerCutHeight.toInt())
        bytes += Utils.toBytes(newLine)

        return bytes
    }
}
