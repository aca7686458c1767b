/*
 * Builds plain-text bodies for a customer bill, a sales summary, an item-wise sales summary, a
 * kitchen order ticket and a shift report. Each method appends lines to a StringBuilder and
 * returns the result. The object keeps no state of its own. Each call reads the shop header and
 * footer from PrintFormatManager.billFormat, settings from SharedPrefManager, ConfigManager and
 * TaxManager, and figures from the order, expense, cart, shift and payment-mode managers, so the
 * text reflects whatever those hold at call time. Column alignment comes from makeLengthByAppend
 * and makeLengthByPrepend together with the width constants below. The methods do not depend on
 * each other and can be called in any order.
 */
package com.welrolia.yescloudbill.managers.print.format

import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.charsWithLength
import com.welrolia.yescloudbill.makeLengthByAppend
import com.welrolia.yescloudbill.makeLengthByPrepend
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.weightFormat
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

object FormatUtilShare {
    /**
     * Width of the dashed separator lines in the bill and the KOT. The shift report writes 45
     * directly instead of reading this constant.
     */
    private const val CHARACTERS_IN_LINE = 45
    /**
     * Target width for the KOT row-number column, passed to makeLengthByAppend for the "#" heading
     * and for each row index.
     */
    private const val LENGTH_C1_NO = 2
    private const val LENGTH_C2_ITEM = 30
    /**
     * Target width for the KOT quantity column, used for the "Qty" heading, each item's quantity
     * and the total quantity.
     */
    private const val LENGTH_C3_QTY = 8

    /**
     * Assembles the bill in a fixed order: header, title, bill details, customer, item rows,
     * totals and taxes, optional payment split, optional pay-page figures, amount in words, token,
     * then footer.
     */
    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): String {
        // With no cart the method returns a fixed message string instead of a bill, so callers
        // always receive text to show.
        if (order.cart == null) {
            return "Sorry, cannot found bill cart"
        }

        val content = StringBuilder()
        val time = DateUtils.getFormattedDateTime(order.time)

        val billFormat = PrintFormatManager.billFormat
        // Decides later whether the tax is printed as two CGST/SGST halves or as a single VAT
        // line.
        val isIndia = TaxManager.taxRegion == "India"

        // Each header line is skipped when it is null or empty, so an unset address leaves no
        // blank line. The shift report repeats this same block.
        if (!billFormat.shopName.isNullOrEmpty()) content.append("*${billFormat.shopName}*\n")
        if (!billFormat.address1.isNullOrEmpty()) content.append("${billFormat.address1}\n")
        if (!billFormat.address2.isNullOrEmpty()) content.append("${billFormat.address2}\n")
        if (!billFormat.address3.isNullOrEmpty()) content.append("${billFormat.address3}\n")
        if (!billFormat.address4.isNullOrEmpty()) content.append("${billFormat.address4}\n")
        if (!billFormat.telNo.isNullOrEmpty()) content.append("${billFormat.telNo}\n")
        if (!billFormat.tin.isNullOrEmpty()) content.append("${billFormat.tin}\n")
        content.append("\n")

        // When both flags are true, duplicate wins over buyback. Otherwise the title is read from
        // shared preferences on every call and defaults to "TAX INVOICE".
        if (duplicate) {
            content.append("*DUPLICATE INVOICE*\n")
        } else if (buyback) {
            content.append("*BUY BACK*\n")
        } else {
            val line = SharedPrefManager.getString("bill_title_name", "TAX INVOICE")
            content.append("*$line*\n")
        }
        content.append("\n")

        content.append("Bill No: ${order.billNumber}\n")
        content.append("Date: $time\n")

        // The waiter and cashier lines appear only when those fields are set on the order.
        order.waiter?.let {
            content.append("Waiter ${order.waiter?.name}\n")
        }
        order.cashier?.let {
            content.append("Cashier ${order.cashier?.name}\n")
        }
        if (!order.orderType.isNullOrEmpty()) {
            content.append("Order Type: ${order.orderType}\n")
        }
        // The table and chair lines are added only when the cart has a table, and the chair is
        // printed alongside it.
        order.cart?.kotTable?.let {
            content.append("Tale: ${order.cart?.kotTable}\n")
            content.append("Chair: ${order.cart?.kotChair}\n")
        }

        order.cart?.customer?.let {
            content.append("Name: ${it.name}\n")
            content.append("Mobile: ${it.mobile}\n")

            // The customer's tax number is printed only when it is non-empty, under the
            // region-specific label from TaxManager.trnLabel.
            if (!it.taxNumber.isNullOrEmpty()) {
                val trnLabel = TaxManager.trnLabel
                content.append("$trnLabel: ${it.taxNumber}\n")
            }
            content.append("Place: ${it.area}\n")
        }
        content.append(charsWithLength('-', CHARACTERS_IN_LINE))
        content.append("\n*Products*")
        content.append("\n")
        content.append(charsWithLength('-', CHARACTERS_IN_LINE))
        content.append("\n")

        // These running totals are built only from the item rows and feed the quantity/amount
        // summary and the "you save" line.
        var totalQty = 0f
        var totalAmount = 0f
        var totalSavedAmount = 0f

        // This preference picks which rate and which line amount are printed. Any value other than
        // the three named ones falls back to item.rate and item.totalBeforeTax().
        val rateLabel = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")
        order.items.forEachIndexed { index, item ->
            totalQty += item.qty
            totalSavedAmount += item.youSaveValue

            val displayRate = when (rateLabel) {
                "Base Rate" -> item.displayRate
                "Base Rate + Tax" -> item.baseRateAndTax
                "Actual Rate + Tax" -> item.rateAndTax
                else -> item.rate
            }
            // With "Base Rate", qty 2 and a display rate of 50, the line amount is 100. With
            // "Actual Rate + Tax", item.payable is used as it is.
            val displayPayable = when (rateLabel) {
                "Actual Rate + Tax" -> item.payable
                "Base Rate + Tax", "Base Rate" -> item.qty * displayRate
                else -> item.totalBeforeTax()
            }
            // Sums the rounded line amounts, so the Amount line matches the printed rows. It can
            // differ from order.totalBeforeTax() or order.payable printed further down.
            totalAmount += amountRound(displayPayable)

            /** Item Row ------------- 1 **/
            content.append("${index + 1}. *${item.name}*")
            // Each item row is its index, name, quantity with unit and amount, separated by tabs,
            // followed by a blank line.
            content.append("\t\t" + weightFormat(item.qty) + item.unit)
            content.append("\t\t*" + amountFormat(amountRound(displayPayable)) + "*")
            content.append("\n\n")
        }

        content.append(charsWithLength('-', CHARACTERS_IN_LINE) + "\n")

        // The figure before "Items" is the sum of quantities, not the number of rows: two items
        // with qty 2 and 3 print 5.
        content.append("*${weightFormat(totalQty)}* Items,\t\t ")
        content.append("Amount: *${amountFormat(totalAmount)}*\n")
        content.append(charsWithLength('-', CHARACTERS_IN_LINE) + "\n")

        /** Calculation Rows **/

        // Total discount
        if (order.discount != 0f) {
            // Only a zero discount is left out, so a negative discount is still printed.
            content.append("Total Discount:\t *${amountFormat(order.discount)}*\n")
        }

        // Total - Before tax
        val totalLabel = if (TaxManager.isTaxEnabled) "Total before tax :" else "Total :"
        // Only the label depends on whether tax is enabled. The value is always
        // order.totalBeforeTax().
        content.append("$totalLabel\t *${amountFormat(order.totalBeforeTax())}*\n")


        // Total you save
        if (ConfigManager.isPrintTotalYouSaveOnInvoice && totalSavedAmount > 0f) {
            // Printed only when the config flag is on and the summed youSaveValue is above zero.
            content.append("Total you save on items:\t *${amountFormat(totalSavedAmount)}*\n")
        }

        // Taxes
        if (TaxManager.isTaxEnabled) {
            if (isIndia) {
                // The India branch halves order.tax, so a tax of 18 prints CGST 9 and SGST 9.
                // Other regions print the whole tax as VAT.
                val cgstOrSgst = amountFormat(order.tax / 2)
                content.append("CGST: \t*$cgstOrSgst*\n")
                content.append("SGST: \t*$cgstOrSgst*\n")
            } else {
                content.append("VAT: \t*${amountFormat(order.tax)}*\n")
            }
        }

        // Cess
        if (order.cess > 0f) {
            // Cess is printed only when it is positive.
            content.append("CESS: \t*${amountFormat(order.cess)}*\n")
        }

        // Sub total
        content.append("*SUB TOTAL \t\t ${amountFormat(order.payable)}*\n")
        content.append(charsWithLength('-', CHARACTERS_IN_LINE) + "\n")

        /** Payment mode wise split **/
        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {
            // This preference defaults to false. Each tender journal prints its mode name, or "-"
            // when the mode or its name is null.
            val paymentModeJournals = OrderManager.getTenderJournals(order)
            paymentModeJournals.forEach {
                content.append("*${it.paymentMode?.name ?: "-"} \t\t\t ${amountFormat(it.amount)}*\n")
            }
            content.append(charsWithLength('-', CHARACTERS_IN_LINE) + "\n")
        }

        if (ConfigManager.isPayPageEnabled) {
            // Credit Used
            if (order.cart?.customer != null && order.customerCreditUsed != 0f) {
                val amount = amountFormat(order.customerCreditUsed)
                content.append("*CREDIT \t\t\t $amount*\n")
            }

            content.append("*PAID \t\t\t ${amountFormat(order.totalTender)}*\n")

            // Tender 500 against payable 430 gives BALANCE 70. Tender 400 gives −30, labelled DUE
            // and printed as 30 because abs drops the sign.
            val balanceAmount = order.totalTender - order.payable
            val label = if (balanceAmount < 0) "DUE" else "BALANCE"
            content.append("*$label \t\t ${amountFormat(abs(balanceAmount))}*\n")

            // The credit balance line is printed whenever the customer has a non-null
            // creditBalance, whether or not credit was used on this bill.
            order.cart?.customer?.creditBalance?.let {
                content.append("*CREDIT BALANCE \t\t\t ${amountFormat(it)}*\n")
            }
        }

        // "In words"
        content.append("\n${NumberToWords.getAmountInWords(order.payable)}\n\n")

        // KOT
        if (order.cart?.tokenNumber != null) {
            // The token block is printed only when the cart has a token number.
            content.append("\n")
            val id = order.cart?.tokenNumber
            content.append("*TOKEN NO: $id*\n")
        }

        // Footer
        if (!billFormat.footer1.isNullOrEmpty()) content.append("${billFormat.footer1}\n")
        if (!billFormat.footer2.isNullOrEmpty()) content.append("${billFormat.footer2}\n")

        content.append("v2.6.31\n")
        content.append("\n")

        return content.toString()
    }

    /**
     * Summarises the given orders and expenses between the two dates. The deleted-cart figures
     * come from ShiftManager.getCurrentShift(), not from the dates or orders passed in.
     */
    fun getSalesSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): String {
        val startTime = DateUtils.getFormattedDateTime(startDate.time)
        val endTime = DateUtils.getFormattedDateTime(endDate.time)
        // Totals for bills, discounts, credits and expenses are all worked out before any text is
        // written.
        val totalBillAmount = OrderManager.getBillTotal(orders)
        val paymentModes = PaymentModesManager.paymentModes
        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredits = OrderManager.getTotalCredits(orders)
        val totalExpenses = ExpenseManager.getExpensesSummary(expenses)
        val deletedCartLogs = CartManager.getDeletedCartLogs(ShiftManager.getCurrentShift())
        val totalPayableValueOfDeletedCartLogs = CartManager.getTotalPayableForDeletedCarts(deletedCartLogs)
        val deletedValue = amountFormat(totalPayableValueOfDeletedCartLogs)

        val content = StringBuilder()
        content.append("*SALES SUMMARY REPORT*\n")
        content.append("\n")
        // salesPerson only supplies the printed name ("All" when it is null). The figures come
        // from the orders and expenses exactly as passed.
        val salesPersonName = salesPerson?.name ?: "All"
        content.append("SalesPerson: $salesPersonName\n")
        content.append("From Date: $startTime \n")
        content.append("To Date: $endTime \n")
        content.append("Number of bills: ${orders.size} \n")
        content.append("Total bill amount: ${amountFormat(totalBillAmount)} \n")

        // A null payment-mode list gives no per-mode lines. Each mode's tender total is printed as
        // its raw value, not through amountFormat.
        paymentModes.orEmpty().forEach { paymentMode ->
            val totalTender = OrderManager.getTotalTender(orders, paymentMode)
            content.append("Received On ${paymentMode.name}: $totalTender \n")
        }

        content.append("Total discount: ${amountFormat(totalDiscount)} \n")
        content.append("Total credits: ${amountFormat(totalCredits)} \n\n")

        // Each expense prints its description and raw amount, followed by the formatted total from
        // ExpenseManager.
        expenses.forEach {
            content.append("${it.description} : ${it.amount} \n")
        }

        content.append("Total Expenses: ${amountFormat(totalExpenses)} \n")

        // The deleted-carts lines are skipped when the list is null or empty.
        if (deletedCartLogs != null && deletedCartLogs.isNotEmpty()) {
            content.append("Total Carts Deleted: ${deletedCartLogs?.size} \n")
            content.append("Deleted Carts Value: $deletedValue \n\n")
        }
        return content.toString()
    }

    /**
     * Lists per-item totals from OrderManager.getItemSummaryOfOrders, subtracts the expenses and
     * prints the net figure in words. The dates are shown without a time of day.
     */
    fun getSalesItemSummaryContent(
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): String {
        val summaryDetailsList = OrderManager.getItemSummaryOfOrders(orders)
        val fromDateFormatted = DateUtils.getFormattedDate(startDate.time)
        val toDateFormatted = DateUtils.getFormattedDate(endDate.time)

        val content = StringBuilder()
        content.append("*SALES ITEM SUMMARY REPORT*\n")
        val salesPersonName = salesPerson?.name ?: "All"
        content.append("SalesPerson: $salesPersonName\n")
        content.append("From Date: $fromDateFormatted \n")
        content.append("To Date: $toDateFormatted \n")
        // This count is the number of summary entries, not the total quantity sold.
        content.append("Number of items sold: ${summaryDetailsList.size} \n")
        content.append("\n")
        content.append("-\n" + "#ItemCategoryQtyAmount\n" + "-\n")

        var totalSaleValue = 0f
        // Each row joins index, item name, category, quantity and amount. totalSaleValue adds up
        // the unrounded totalPayable of every entry.
        summaryDetailsList.forEachIndexed { index, itemSummary ->
            val rowOneLabel = (index + 1).toString()
            val rowTwoLabel = itemSummary.itemName
            // Items with no category id show "---". Otherwise the category name is looked up
            // through ItemManager.
            val rowThreeLabel =
                if (itemSummary.categoryId == null) "---" else ItemManager.getCategory(itemSummary.categoryId)?.name
            val rowFourLabel = weightFormat(itemSummary.totalQuantity)
            val rowFiveLabel = amountFormat(itemSummary.totalPayable)
            totalSaleValue += itemSummary.totalPayable
            content.append("$rowOneLabel$rowTwoLabel$rowThreeLabel$rowFourLabel$rowFiveLabel" + "\n")
        }
        // The expense row is numbered one past the last item, so with 3 item rows numbered 1–3 the
        // expense row is numbered 4.
        val expenseNo = (summaryDetailsList.size + 1).toString()
        val expenseAmount = ExpenseManager.getExpensesSummary(expenses)
        // Items totalling 300 and 200 with 50 in expenses give a TOTAL of 450.
        val totalAmount = totalSaleValue - expenseAmount
        content.append("$expenseNo" + "Total expense" + amountFormat(expenseAmount) + "\n")
        content.append("\n")
        content.append("  TOTAL" + amountFormat(totalAmount) + "\n")
        // The sales discount is printed for information only and is not taken off TOTAL.
        val discountAmount = OrderManager.getTotalDiscountOfOrders(orders)
        content.append("Sales discount" + amountFormat(discountAmount) + "\n")
        content.append("\n")
        // The net total in words is split by NumberToWords with 44 as the segment argument, and
        // each segment goes on its own line.
        NumberToWords.getAmountInWordsSegmented(totalAmount, 44).forEach {
            content.append("$it\n")
        }
        content.append("\n")

        return content.toString()
    }

    /**
     * Builds a kitchen order ticket for the given cart items: optional titles, cart details, a
     * heading, two lines per item, a total quantity, then table and token.
     */
    fun getKotContent(
        cart: Cart,
        time: Date,
        cartItems: List<CartItem>,
        titles: List<String>? = null,
    ): String {
        val content = StringBuilder()
        val dateOfKot = DateUtils.getFormattedDate(time)
        val timeOfKot = DateUtils.getFormattedTime(time)
        titles?.forEach {
            // The target length is 22 plus the title length minus half of it, using integer
            // division. A 7-character title gives 22 + 7 − 3 = 26, so it is padded on the left to
            // 26 characters.
            val length = 22 + it.length - it.length / 2
            content.append(makeLengthByPrepend(it, length, ' ') + "\n\n")
        }
        content.append("\n")

        // The KOT number printed is the cart's id.
        content.append("KOT NO: ${cart.id}\n")
        content.append("Date: $dateOfKot\n")
        content.append("Time: $timeOfKot\n")
        // Customer, waiter and order-type lines each appear only when that field is set, and the
        // order type must also be non-empty.
        cart.customer?.let {
            content.append("Name: ${it.name}\n")
            content.append("Mobile: ${it.mobile}\n")
            content.append("Place: ${it.area}\n")
        }
        cart.waiter?.let {
            content.append("Waiter: ${it.name}\n")
        }
        cart.orderType?.let {
            if (it.isNotEmpty()) {
                content.append("Order Type: ${it}\n")
            }
        }
        content.append("\n")

        /** Heading **/
        content.append(charsWithLength('=', 24))
        content.append("\n")
        // The heading gives 2 + 38 characters before the Qty column. The total row later pads 40
        // spaces to line up with that width.
        content.append(makeLengthByAppend("#", LENGTH_C1_NO, ' '))
        content.append(makeLengthByAppend("Item", 38, ' '))
        content.append(makeLengthByPrepend("Qty", LENGTH_C3_QTY, ' '))
        content.append("\n")
        content.append(charsWithLength('-', CHARACTERS_IN_LINE))
        content.append("\n")

        var totalQty = 0f
        /** Item rows **/
        cartItems.forEachIndexed { index, cartItem ->
            val item = ItemManager.getItem(cartItem.item!!.id)
            totalQty += cartItem.qty

            content.append(makeLengthByAppend("${index + 1}", LENGTH_C1_NO, ' '))
            content.append(makeLengthByAppend(item!!.name, 43, ' '))
            content.append('\n')

            /** Notes adding **/
            val notes = cartItem.notes ?: ""
            content.append(makeLengthByAppend(notes, 37, ' '))
            content.append(makeLengthByPrepend(weightFormat(cartItem.qty), LENGTH_C3_QTY, ' '))
            content.append('\n')
            content.append("\n")
        }
        content.append(charsWithLength('-', 24) + "\n")

        /** Total row **/
        content.append(makeLengthByPrepend("", 40, ' '))
        content.append(makeLengthByPrepend(weightFormat(totalQty), LENGTH_C3_QTY, ' ') + "\n")

        if (cart.kotTable != null) {
            // Prints the table alone, or "table > chair" when a chair is set, for example "T1 >
            // 3".
            content.append("${cart.kotTable}${cart.kotChair?.let { " > $it" } ?: ""}\n")
        }
        if (cart.tokenNumber != null) {
            content.append("TOKEN NO: ${cart.tokenNumber}\n")
        }
        return content.toString()
    }

    /**
     * Reports one shift: header, report period, opening balances, payments in and out per mode,
     * expenses, discount, credits and expected closing balances. Payment modes are read once and
     * reused across every section.
     */
    fun getShiftSummaryContent(
        shift: Shift,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson?
    ): String {
        val paymentModes = PaymentModesManager.paymentModes
        val startTime = DateUtils.getFormattedDateTime(startDate.time)
        val endTime = DateUtils.getFormattedDateTime(endDate.time)
        // "Generated on" uses the current clock, not the report dates.
        val currentTime = DateUtils.getFormattedDateTime(Date())
        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredits = OrderManager.getTotalCredits(orders)
        val totalExpenses = ExpenseManager.getExpensesSummary(expenses)

        val content = StringBuilder()
        val billFormat = PrintFormatManager.billFormat
        if (!billFormat.shopName.isNullOrEmpty()) content.append("*${billFormat.shopName}*\n")
        if (!billFormat.address1.isNullOrEmpty()) content.append("${billFormat.address1}\n")
        if (!billFormat.address2.isNullOrEmpty()) content.append("${billFormat.address2}\n")
        if (!billFormat.address3.isNullOrEmpty()) content.append("${billFormat.address3}\n")
        if (!billFormat.address4.isNullOrEmpty()) content.append("${billFormat.address4}\n")
        if (!billFormat.telNo.isNullOrEmpty()) content.append("${billFormat.telNo}\n")
        if (!billFormat.tin.isNullOrEmpty()) content.append("${billFormat.tin}\n")
        content.append("\n")
        content.append("Shift Report For ${shift.name}\n")
        content.append("\n")

        content.append(makeLengthByAppend("Operator:", 22, ' '))
        val salesPersonName = salesPerson?.name ?: "---"
        // The newline sits inside the padded text, so it counts toward the 22 characters.
        content.append(makeLengthByPrepend("$salesPersonName\n", 22, ' '))

        content.append(makeLengthByAppend("Generated on:", 22, ' '))
        content.append(makeLengthByPrepend(currentTime, 22, ' ') + "\n")

        content.append(makeLengthByAppend("From Date:", 22, ' '))
        content.append(makeLengthByPrepend(startTime, 22, ' ') + "\n")

        content.append(makeLengthByAppend("To Date:", 22, ' '))
        content.append(makeLengthByPrepend(endTime, 22, ' ') + "\n")
        content.append(charsWithLength('-', 45) + "\n")

        /** Shift opening balances **/
        content.append("Opening Balances\n")
        // Each mode's opening balance comes from ShiftManager. The total line below is a separate
        // ShiftManager call, not the sum of these rows.
        paymentModes.orEmpty().forEach { paymentMode ->
            val value = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
            content.append(makeLengthByAppend("  ${paymentMode.name}", 22, ' '))
            content.append(makeLengthByPrepend(amountFormat(value), 22, ' ') + "\n")
        }

        val totalValue = ShiftManager.getTotalShiftOpeningBalance(shift)
        content.append(makeLengthByAppend("Total Opening Balance:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalValue), 11, ' ') + "\n")
        content.append(charsWithLength('-', 45) + "\n")

        // Each mode's shift journals are reduced once to Triple(mode, payments in, payments out).
        // The in, out and closing sections all read these triples. A null mode list leaves all
        // three sections empty with totals of zero.
        val paymentModeJournalsMap = paymentModes?.map {
            val paymentModeJournals = ShiftManager.getShiftJournalsForPaymentMode(shift, it)
            val paymentIn = ShiftManager.getTotalPaymentIn(paymentModeJournals)
            val paymentOut = ShiftManager.getTotalPaymentOut(paymentModeJournals)
            Triple(it, paymentIn, paymentOut)
        }

        content.append("Payments In\n")
        // These totals are added up from the per-mode triples as they are printed.
        var totalPayIn = 0f
        paymentModeJournalsMap.orEmpty().forEach {
            content.append(makeLengthByAppend("  ${it.first.name}", 22, ' '))
            content.append(makeLengthByPrepend(amountFormat(it.second), 22, ' ') + "\n")
            totalPayIn += it.second
        }
        content.append(makeLengthByAppend("Total Payment In:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalPayIn), 11, ' ') + "\n")
        content.append(charsWithLength('-', 45) + "\n")

        content.append("Payments Out\n")
        var totalPayOut = 0f
        paymentModeJournalsMap.orEmpty().forEach {
            content.append(makeLengthByAppend("  ${it.first.name}", 22, ' '))
            content.append(makeLengthByPrepend(amountFormat(it.third), 22, ' ') + "\n")
            totalPayOut += it.third
        }
        content.append(makeLengthByAppend("Total Payment Out:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalPayOut), 11, ' ') + "\n")
        content.append(charsWithLength('-', 45) + "\n")

        /** Expenses **/
        expenses.forEach {
            // Expense rows use a 30-character label and an 11-character amount, the same layout as
            // the total lines.
            content.append(makeLengthByAppend(it.description, 30, ' '))
            content.append(makeLengthByPrepend(amountFormat(it.amount), 11, ' ') + "\n")
        }
        content.append(makeLengthByAppend("Total Expenses:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalExpenses), 11, ' ') + "\n")

        content.append(makeLengthByAppend("Total Discount:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalDiscount), 11, ' ') + "\n")

        content.append(makeLengthByAppend("Total Credits:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(totalCredits), 11, ' ') + "\n")

        content.append(charsWithLength('-', 45) + "\n")
        /** Expected balance **/
        content.append("Closing Balances\n")

        // Each mode's closing balance is its opening balance plus payments in minus payments out.
        // Opening 1000, in 500 and out 200 gives 1300. Expenses, discount and credits printed
        // above are not included.
        var expectedClosingAmount = 0f
        paymentModeJournalsMap.orEmpty().forEach {
            val openingBalance = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, it.first)
            val closingBalance = openingBalance + it.second - it.third
            expectedClosingAmount += closingBalance

            /** Data for each payment mode **/
            content.append(makeLengthByAppend("  ${it.first.name}", 22, ' '))
            content.append(makeLengthByPrepend(amountFormat(closingBalance), 22, ' ') + "\n")
        }

        // The expected closing balance is the sum of the per-mode closing balances worked out in
        // the loop above.
        content.append(makeLengthByAppend("Expected Closing Balance:", 30, ' '))
        content.append(makeLengthByPrepend(amountFormat(expectedClosingAmount), 11, ' ') + "\n")
        content.append(charsWithLength('-', 45) + "\n")

        return content.toString()
    }
}
