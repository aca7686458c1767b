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
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.ImageUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * ESC/POS content for 2-inch paper: the sections of FormatUtil3Inch at 32 characters a line (the
 * printer's normal font) instead of 48. Columns that do not fit beside the item name go on a
 * second line. The text sections are internal because FormatUtil2InchSunmi prints the same text
 * without the printer commands.
 */
object FormatUtil2Inch {
    internal const val CHARACTERS_IN_LINE = 32
    internal const val VERSION = "v2.6.31"

    // Item rows: "#" and name on one line, then Qty 7 + MRP 8 + Rate 8 + Amount 9 = 32,
    // right-aligned so that without MRP the other columns keep their places.
    private const val LENGTH_C1_NO = 3
    private const val LENGTH_QTY = 7
    private const val LENGTH_MRP = 8
    private const val LENGTH_RATE = 8
    private const val LENGTH_AMOUNT = 9

    // KOT rows: 3 + name 18 + qty 7 + " [ ]" 4 = 32.
    private const val LENGTH_KOT_NAME = 18

    // Item summary second line: 3 blanks + category 13 + qty 7 + amount 9 = 32.
    private const val LENGTH_CATEGORY = 13

    // Tax table: four columns of 8.
    private const val LENGTH_TAX_COLUMN = CHARACTERS_IN_LINE / 4

    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): ByteArray {
        var bytes = getInvoiceHeadContent()
        bytes += Const.Print.CHARS_SIZE_0_CHARS + Const.Print.ALIGN_CENTER
        bytes += Utils.toBytes("\n${getBillTitle(duplicate, buyback)}\n")
        bytes += Const.Print.ALIGN_LEFT
        bytes += Utils.toBytes("\n" + getInvoiceInfoText(order) + getInvoiceItemsText(order) + "\n")

        // Double-size characters: 16 to the line.
        bytes += Const.Print.CHARS_SIZE_1_CHARS
        bytes += Utils.toBytes(labelValue("TOTAL", "${ConfigManager.currencySymbol} ${order.payable.amountFormat()}", CHARACTERS_IN_LINE / 2))
        bytes += Const.Print.CHARS_SIZE_0_CHARS
        bytes += Utils.toBytes("\n" + getInvoicePaymentText(order) + getInvoiceTaxTableText(order))

        FormatCommonUtils.getPaymentQr(order)?.let {
            bytes += Const.Print.ALIGN_CENTER + Utils.toBytes("\nScan QR Code for Payment\n") + ImageUtils.decodeBitmap(it)
        }
        QrHelper.getTaxQr(order)?.let { bytes += Const.Print.ALIGN_CENTER + it }

        bytes += Utils.toBytes("\n") + Const.Print.ALIGN_CENTER
        order.cart?.tokenNumber?.let {
            bytes += Const.Print.CHARS_SIZE_1_CHARS + Utils.toBytes("\nTOKEN NO: $it\n")
        }
        bytes += Const.Print.CHARS_SIZE_0_CHARS
        val format = PrintFormatManager.getBillFormat()
        nonEmpty(format.footer1, format.footer2).forEach { bytes += Utils.toBytes("$it\n") }

        val cutFeed = Utils.toBytes(getCutFeed())
        bytes += Utils.toBytes("$VERSION\n") + cutFeed

        // A duplicate gets neither the counter foil nor the drawer command.
        if (!duplicate) {
            if (ConfigManager.counterFoilWithBillStatus) {
                bytes += Const.Print.PRINT_CUT_CHARS + Const.Print.ALIGN_LEFT + Utils.toBytes(getCounterFoilText(order))
            }
            bytes += PrintFormatManager.openDrawerCommand + cutFeed
        }

        return bytes
    }

    fun getSalesSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): ByteArray {
        return getTitleContent("Sales Summary") +
                Utils.toBytes("\n" + getSalesSummaryText(startDate, endDate, orders, expenses, salesPerson)) +
                getTrailerContent()
    }

    fun getSalesItemSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): ByteArray {
        return getTitleContent("Sales Item Summary") +
                Utils.toBytes("\n" + getSalesItemSummaryText(startDate, endDate, orders, expenses, salesPerson)) +
                getTrailerContent()
    }

    fun getKotContent(cart: Cart, time: Date, cartItems: List<CartItem>, titles: List<String>? = null): ByteArray {
        var bytes = Const.Print.ALIGN_CENTER + Const.Print.CHARS_SIZE_1_CHARS
        bytes += Utils.toBytes("KOT NO :${cart.id}\n\n")
        titles?.forEach { bytes += Utils.toBytes("$it\n\n") }
        if (!cart.orderType.isNullOrEmpty()) {
            bytes += Utils.toBytes("Order: ${cart.orderType}\n\n")
        }

        bytes += Const.Print.ALIGN_LEFT + Const.Print.CHARS_SIZE_0_CHARS
        bytes += Utils.toBytes(getKotText(cart, time, cartItems))

        cart.tokenNumber?.let {
            bytes += Const.Print.CHARS_SIZE_1_CHARS + Const.Print.ALIGN_CENTER + Utils.toBytes("\nTOKEN NO: $it\n")
        }

        return bytes + Utils.toBytes("\n")
    }

    fun getShiftSummaryContent(shift: Shift, startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): ByteArray {
        // The shift report starts with the shop header, logo included.
        var bytes = getInvoiceHeadContent()
        bytes += Const.Print.CHARS_SIZE_1_CHARS + Utils.toBytes("Shift Report For ${shift.name}\n")
        bytes += Const.Print.ALIGN_LEFT + Const.Print.CHARS_SIZE_0_CHARS
        bytes += Utils.toBytes("\n" + getShiftSummaryText(shift, startDate, endDate, orders, expenses, salesPerson))
        return bytes + getTrailerContent()
    }

    /** Logo, shop name in double size, then the address lines, all centred. */
    private fun getInvoiceHeadContent(): ByteArray {
        val format = PrintFormatManager.getBillFormat()

        var bytes = Const.Print.ALIGN_CENTER
        ShopManager.shopLogoBytes?.let { bytes += it }

        bytes += Const.Print.CHARS_SIZE_1_CHARS
        if (!format.shopName.isNullOrEmpty()) bytes += Utils.toBytes("${format.shopName}\n")
        bytes += Const.Print.CHARS_SIZE_0_CHARS

        nonEmpty(format.address1, format.address2, format.address3, format.address4, format.telNo, format.tin)
            .forEach { bytes += Utils.toBytes("$it\n") }

        return bytes
    }

    private fun getTitleContent(title: String): ByteArray {
        return Const.Print.CHARS_SIZE_1_CHARS + Const.Print.ALIGN_CENTER + Utils.toBytes("$title\n") +
                Const.Print.ALIGN_LEFT + Const.Print.CHARS_SIZE_0_CHARS
    }

    private fun getTrailerContent(): ByteArray {
        return Const.Print.CHARS_SIZE_0_CHARS + Const.Print.ALIGN_CENTER + Utils.toBytes("$VERSION\n" + getCutFeed())
    }

    // ---- Text shared with FormatUtil2InchSunmi ----

    /** The non-empty lines among the given ones, in order. */
    internal fun nonEmpty(vararg lines: String?): List<String> = lines.filterNotNull().filter { it.isNotEmpty() }

    internal fun line(c: Char): String = c.charsWithLength(CHARACTERS_IN_LINE) + "\n"

    /** printerCutHeight blank lines, fed before the paper is cut. */
    internal fun getCutFeed(): String = "\n".repeat(ConfigManager.printerCutHeight.toInt())

    /**
     * The label on the left and the value on the right of one line. When both do not fit with a
     * space between them, the value goes right-aligned on a line of its own.
     */
    internal fun labelValue(label: String, value: String, width: Int = CHARACTERS_IN_LINE): String {
        val gap = width - label.length - value.length
        return if (gap > 0) {
            label + ' '.charsWithLength(gap) + value + "\n"
        } else {
            label + "\n" + value.makeLengthByPrepend(width) + "\n"
        }
    }

    /** Duplicate comes before buy back; a normal bill has the configured title. */
    internal fun getBillTitle(duplicate: Boolean, buyback: Boolean): String = when {
        duplicate -> "DUPLICATE INVOICE"
        buyback -> "BUY BACK"
        else -> SharedPrefManager.getString("bill_title_name", "TAX INVOICE")
    }

    internal fun getInvoiceInfoText(order: Order): String {
        val sb = StringBuilder()
        sb.append(labelValue("Bill No: ${order.billNumber}", "KOT NO: ${order.cart?.id ?: "-"}"))
        sb.append(labelValue("Date: ${DateUtils.getFormattedDate(order.time)}", "Time: ${DateUtils.getFormattedTime(order.time)}"))

        order.cart?.kotTable?.let { sb.append(labelValue("Table: $it", "Chair: ${order.cart?.kotChair ?: "-"}")) }
        if (!order.orderType.isNullOrEmpty()) sb.append("Order Type: ${order.orderType}\n")
        order.waiter?.let { sb.append("Waiter: ${it.name}\n") }
        order.cashier?.let { sb.append("Cashier: ${it.name}\n") }

        order.cart?.customer?.let {
            sb.append("Name: ${it.name}\n")
            sb.append("Mobile: ${it.mobile}\n")
            if (!it.taxNumber.isNullOrEmpty()) sb.append("${TaxManager.trnLabel}: ${it.taxNumber}\n")
            sb.append("Place: ${it.area}\n")
        }

        sb.append(line('='))
        return sb.toString()
    }

    /** Column heads, item rows, their totals, then discount, tax and cess down to the "=" line. */
    internal fun getInvoiceItemsText(order: Order): String {
        val showMrp = SharedPrefManager.get("mrp_on_bill_status", false)
        // Matched by exact text; "Actual Rate" and anything unknown print the actual rate.
        val displayRate = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")

        val sb = StringBuilder()
        sb.append("#".makeLengthByAppend(LENGTH_C1_NO, ' ') + "Item\n")
        sb.append(valueColumns("Qty", if (showMrp) "MRP" else null, "Rate", "Amount"))
        sb.append(line('-'))

        var totalQty = 0f
        var totalYouSave = 0f
        var itemsTotal = 0f

        order.items.forEachIndexed { index, item ->
            totalQty += item.qty
            totalYouSave += item.youSaveValue

            val rate = when (displayRate) {
                "Base Rate" -> item.displayRate
                "Actual Rate + Tax" -> item.rateAndTax
                "Base Rate + Tax" -> item.baseRateAndTax
                else -> item.rate
            }
            // Each row is rounded before it is added, so the total matches the printed column.
            val total = when (displayRate) {
                "Base Rate", "Base Rate + Tax" -> item.qty * rate
                "Actual Rate + Tax" -> item.payable
                else -> item.totalBeforeTax()
            }.amountRound()
            itemsTotal += total

            sb.append("${index + 1}".makeLengthByAppend(LENGTH_C1_NO, ' ') + item.name + "\n")
            sb.append(valueColumns(item.qty.weightFormat(), if (showMrp) item.mrp.amountFormat() else null, rate.amountFormat(), total.amountFormat()))
            if (!item.notes.isNullOrBlank()) sb.append("   [${item.notes}]\n")
        }

        sb.append(line('-'))
        // The total qty stays under Qty and the total under Amount.
        val totals = valueColumns(totalQty.weightFormat(), if (showMrp) "" else null, "", itemsTotal.amountFormat())
        sb.append(labelValue("${order.items.size} items", totals.trim()))
        sb.append(line('-'))

        // Any non-zero discount prints; savings only when positive and switched on.
        if (order.discount != 0f) sb.append(labelValue("Total discount:", order.discount.amountFormat()))
        if (ConfigManager.isPrintTotalYouSaveOnInvoice && totalYouSave > 0) {
            sb.append(labelValue("Total you save on items:", totalYouSave.amountFormat()))
        }

        sb.append(labelValue(if (TaxManager.isTaxEnabled()) "Total before tax:" else "Total:", order.totalBeforeTax().amountFormat()))

        // India splits the tax into CGST and SGST halves; UAE, Oman and Saudi print one VAT line.
        if (TaxManager.isTaxEnabled()) {
            when (TaxManager.getTaxRegion()) {
                "India" -> {
                    val half = (order.tax / 2).amountFormat()
                    sb.append(labelValue("CGST:", half))
                    sb.append(labelValue("SGST:", half))
                }
                "UAE", "Oman", "Saudi" -> sb.append(labelValue("VAT:", order.tax.amountFormat()))
            }
        }

        if (order.cess > 0f) sb.append(labelValue("CESS:", order.cess.amountFormat()))

        sb.append(line('='))
        return sb.toString()
    }

    /** Tenders, credit, paid and due or balance, then the amount in words. */
    internal fun getInvoicePaymentText(order: Order): String {
        val sb = StringBuilder()

        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {
            OrderManager.getTenderJournals(order).forEach {
                sb.append(labelValue(it.paymentMode?.name ?: "-", it.amount.amountFormat()))
            }
        }

        if (ConfigManager.isPayPageEnabled) {
            val customer = order.cart?.customer
            if (customer != null && order.customerCreditUsed != 0f) {
                sb.append(labelValue("CREDIT", order.customerCreditUsed.amountFormat()))
            }
            // Negative when less was tendered than payable: DUE, otherwise BALANCE.
            val tenderMinusPayable = order.totalTender - order.payable
            sb.append(labelValue("PAID:", order.totalTender.amountFormat()))
            sb.append(labelValue(if (tenderMinusPayable < 0) "DUE:" else "BALANCE:", abs(tenderMinusPayable).amountFormat()))
            customer?.creditBalance?.let { sb.append(labelValue("CREDIT BALANCE", it.amountFormat())) }
        }

        NumberToWords.getAmountInWordsSegmented(order.payable, CHARACTERS_IN_LINE).forEach { sb.append("$it\n") }

        return sb.toString()
    }

    /**
     * One row per non-zero tax rate, in order of first appearance. With GST the tax goes in CGST
     * and SGST halves and the row total is left out for want of width; otherwise tax and total.
     * Nothing when tax is off or every item is zero-rated.
     */
    internal fun getInvoiceTaxTableText(order: Order): String {
        if (!TaxManager.isTaxEnabled()) return ""
        val groups = order.items.filter { it.taxPercent != 0f }.groupBy { it.taxPercent }
        if (groups.isEmpty()) return ""

        val isGst = TaxManager.getTaxRegion() == "India"
        val sb = StringBuilder(line('='))

        sb.append("Tax".makeLengthByAppend(LENGTH_TAX_COLUMN, ' ') + "Taxable".makeLengthByPrepend(LENGTH_TAX_COLUMN))
        sb.append(if (isGst) taxColumns("CGST", "SGST") else taxColumns("Tax Amt", "Total"))
        sb.append(line('-'))

        groups.forEach { (taxPercent, items) ->
            val taxable = items.sumOf { it.totalBeforeTax().toDouble() }.toFloat()
            val tax = items.sumOf { it.tax.toDouble() }.toFloat()
            val total = items.sumOf { it.payable.toDouble() }.toFloat()

            sb.append(((if (isGst) "GST@" else "VAT@") + taxPercent).makeLengthByAppend(LENGTH_TAX_COLUMN, ' '))
            sb.append(taxable.amountFormat().makeLengthByPrepend(LENGTH_TAX_COLUMN))
            sb.append(if (isGst) taxColumns((tax / 2).amountFormat(), (tax / 2).amountFormat()) else taxColumns(tax.amountFormat(), total.amountFormat()))
        }

        sb.append(line('='))
        return sb.toString()
    }

    /** Date and time on one line, then bill number and payable. */
    internal fun getCounterFoilText(order: Order): String {
        return labelValue("Date: ${DateUtils.getFormattedDate(order.time)}", "Time: ${DateUtils.getFormattedTime(order.time)}") +
                labelValue("Bill No: ${order.billNumber}", "TOTAL: ${ConfigManager.currencySymbol}${order.payable.amountFormat()}")
    }

    /**
     * Deleted carts come from the current shift, whatever the date range; their lines print
     * unless the log list is known to be empty.
     */
    internal fun getSalesSummaryText(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        val deletedCartLogs = CartManager.getDeletedCartLogs(ShiftManager.getCurrentShift())

        val sb = StringBuilder()
        sb.append(labelValue("SalesPerson:", salesPerson?.name ?: "All"))
        sb.append(labelValue("From Date:", DateUtils.getFormattedDateTime(startDate.time)))
        sb.append(labelValue("To Date:", DateUtils.getFormattedDateTime(endDate.time)))
        sb.append(labelValue("Number of bills:", "${orders.size}"))
        sb.append(labelValue("Total bill amount:", OrderManager.getBillTotal(orders).amountFormat()))

        PaymentModesManager.getPaymentModes()?.forEach {
            sb.append(labelValue("Received On ${it.name}:", OrderManager.getTotalTender(orders, it).amountFormat()))
        }

        sb.append(labelValue("Total discount:", OrderManager.getTotalDiscount(orders).amountFormat()))
        sb.append(labelValue("Total credits:", OrderManager.getTotalCredits(orders).amountFormat()))

        expenses.forEach { sb.append(labelValue(it.description, it.amount.amountFormat())) }
        sb.append(labelValue("Total Expense:", ExpenseManager.getExpensesSummary(expenses).amountFormat()))

        if (deletedCartLogs?.size != 0) {
            sb.append(labelValue("Total Carts Deleted:", "${deletedCartLogs?.size}"))
            sb.append(labelValue("Total Carts Value:", CartManager.getTotalPayableForDeletedCarts(deletedCartLogs).amountFormat()))
        }

        return sb.toString()
    }

    /** TOTAL is the items' total less expenses; the discount is shown but not taken off. */
    internal fun getSalesItemSummaryText(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        val summary = OrderManager.getItemSummaryOfOrders(orders)

        val sb = StringBuilder()
        sb.append(labelValue("SalesPerson:", salesPerson?.name ?: "All"))
        sb.append(labelValue("From Date:", DateUtils.getFormattedDateTime(startDate.time)))
        sb.append(labelValue("To Date:", DateUtils.getFormattedDateTime(endDate.time)))
        sb.append(labelValue("Number of items sold:", "${summary.size}"))
        sb.append("\n")

        sb.append(line('='))
        sb.append("#".makeLengthByAppend(LENGTH_C1_NO, ' ') + "Item\n")
        sb.append(summaryColumns("Category", "Qty", "Amount"))
        sb.append(line('-'))

        var itemsTotal = 0f
        summary.forEachIndexed { index, data ->
            // No category id or an unknown category prints "---".
            val category = data.categoryId?.let { ItemManager.getCategory(it)?.name } ?: "---"
            itemsTotal += data.totalPayable
            sb.append("${index + 1}".makeLengthByAppend(LENGTH_C1_NO, ' ') + data.itemName + "\n")
            sb.append(summaryColumns(category, data.totalQuantity.weightFormat(), data.totalPayable.amountFormat()))
        }

        val totalExpense = ExpenseManager.getExpensesSummary(expenses)
        val totalSales = itemsTotal - totalExpense

        sb.append(line('-'))
        sb.append(labelValue("TOTAL EXPENSES", (totalExpense * -1).amountFormat()))
        sb.append(line('='))
        sb.append(labelValue("TOTAL", "${ConfigManager.currencySymbol} ${totalSales.amountFormat()}"))
        sb.append(labelValue("SALES DISCOUNT", OrderManager.getTotalDiscountOfOrders(orders).amountFormat()))
        sb.append("\n")

        NumberToWords.getAmountInWordsSegmented(totalSales, CHARACTERS_IN_LINE).forEach { sb.append("$it\n") }

        return sb.toString()
    }

    /** Date, waiter, customer, the item table with a tick box per row, total qty and table. */
    internal fun getKotText(cart: Cart, time: Date, cartItems: List<CartItem>): String {
        val sb = StringBuilder()
        sb.append(labelValue("Date: ${DateUtils.getFormattedDate(time)}", "Time: ${DateUtils.getFormattedTime(time)}"))
        cart.waiter?.let { sb.append("Waiter: ${it.name}\n") }
        cart.customer?.let {
            sb.append("Name: ${it.name}\n")
            sb.append("Mobile: ${it.mobile}\n")
            sb.append("Place: ${it.area}\n")
        }

        sb.append(line('='))
        sb.append("#".makeLengthByAppend(LENGTH_C1_NO, ' ') + "Item".makeLengthByAppend(LENGTH_KOT_NAME, ' ') + "Qty".makeLengthByPrepend(LENGTH_QTY) + "\n")
        sb.append(line('-'))

        var totalQty = 0f
        cartItems.forEachIndexed { index, cartItem ->
            // Every cart item must carry an item; the name comes from ItemManager, blank if unknown.
            val item = ItemManager.getItem(cartItem.item!!.id)
            totalQty += cartItem.qty
            sb.append("${index + 1}".makeLengthByAppend(LENGTH_C1_NO, ' ') +
                    (item?.name ?: "").makeLengthByAppend(LENGTH_KOT_NAME, ' ') +
                    cartItem.qty.weightFormat().makeLengthByPrepend(LENGTH_QTY) + " [ ]\n")
            if (!cartItem.notes.isNullOrBlank()) sb.append("   [${cartItem.notes}]\n")
        }

        sb.append(line('-'))
        sb.append("".makeLengthByPrepend(LENGTH_C1_NO + LENGTH_KOT_NAME) + totalQty.weightFormat().makeLengthByPrepend(LENGTH_QTY) + "\n")

        // The chair follows as "> chair" only when set.
        if (cart.kotTable != null) sb.append("${cart.kotTable} ${cart.kotChair?.let { "> $it" } ?: ""}\n")

        return sb.toString()
    }

    /**
     * Opening balances, payments in and out per payment mode, expenses, discount, credits and the
     * closing balances (opening + in - out per mode; expenses, discount and credits are not
     * taken off).
     */
    internal fun getShiftSummaryText(shift: Shift, startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        val paymentModes = PaymentModesManager.getPaymentModes()

        val sb = StringBuilder()
        sb.append(labelValue("Operator:", salesPerson?.name ?: "---"))
        sb.append(labelValue("Generated on:", DateUtils.getFormattedDateTime(Date())))
        sb.append(labelValue("From Date:", DateUtils.getFormattedDateTime(startDate.time)))
        sb.append(labelValue("To Date:", DateUtils.getFormattedDateTime(endDate.time)))
        sb.append(line('-'))

        sb.append("Opening Balances\n")
        paymentModes?.forEach {
            sb.append(labelValue("  ${it.name}", ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, it).amountFormat()))
        }
        sb.append(labelValue("Total Opening Balance:", ShiftManager.getTotalShiftOpeningBalance(shift).amountFormat()))
        sb.append(line('-'))

        // In and out are worked out once per mode and reused for the closing balances.
        val payments = paymentModes?.map { paymentMode ->
            val journals = ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode)
            Triple(paymentMode, ShiftManager.getTotalPaymentIn(journals), ShiftManager.getTotalPaymentOut(journals))
        }.orEmpty()

        sb.append("Payments In\n")
        var totalPaymentsIn = 0f
        payments.forEach {
            totalPaymentsIn += it.second
            sb.append(labelValue("  ${it.first.name}", it.second.amountFormat()))
        }
        sb.append(labelValue("Total Payment In:", totalPaymentsIn.amountFormat()))
        sb.append(line('-'))

        sb.append("Payments Out\n")
        var totalPaymentsOut = 0f
        payments.forEach {
            totalPaymentsOut += it.third
            sb.append(labelValue("  ${it.first.name}", it.third.amountFormat()))
        }
        sb.append(labelValue("Total Payment Out:", totalPaymentsOut.amountFormat()))
        sb.append(line('-'))

        expenses.forEach { sb.append(labelValue(it.description, it.amount.amountFormat())) }
        sb.append(labelValue("Total Expenses:", ExpenseManager.getExpensesSummary(expenses).amountFormat()))
        sb.append(labelValue("Total Discount:", OrderManager.getTotalDiscount(orders).amountFormat()))
        sb.append(labelValue("Total Credits:", OrderManager.getTotalCredits(orders).amountFormat()))
        sb.append(line('-'))

        sb.append("Closing Balances\n")
        var expectedBalance = 0f
        payments.forEach { (paymentMode, paymentIn, paymentOut) ->
            val balance = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode) + paymentIn - paymentOut
            expectedBalance += balance
            sb.append(labelValue("  ${paymentMode.name}", balance.amountFormat()))
        }
        sb.append(labelValue("Expected Closing Balance:", expectedBalance.amountFormat()))
        sb.append(line('-'))

        return sb.toString()
    }

    /** A null MRP leaves that column out; the line is right-aligned to the full width. */
    private fun valueColumns(qty: String, mrp: String?, rate: String, amount: String): String {
        val columns = qty.makeLengthByPrepend(LENGTH_QTY) +
                (mrp?.makeLengthByPrepend(LENGTH_MRP) ?: "") +
                rate.makeLengthByPrepend(LENGTH_RATE) +
                amount.makeLengthByPrepend(LENGTH_AMOUNT)
        return columns.makeLengthByPrepend(CHARACTERS_IN_LINE) + "\n"
    }

    private fun summaryColumns(category: String, qty: String, amount: String): String {
        return "".makeLengthByPrepend(LENGTH_C1_NO) + category.makeLengthByAppend(LENGTH_CATEGORY, ' ') +
                qty.makeLengthByPrepend(LENGTH_QTY) + amount.makeLengthByPrepend(LENGTH_AMOUNT) + "\n"
    }

    private fun taxColumns(first: String, second: String): String {
        return first.makeLengthByPrepend(LENGTH_TAX_COLUMN) + second.makeLengthByPrepend(LENGTH_TAX_COLUMN) + "\n"
    }
}
