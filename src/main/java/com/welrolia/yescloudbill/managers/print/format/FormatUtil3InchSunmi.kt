/*
 * Builds the plain-text bodies for a 48-column receipt printer: the customer bill, the kitchen
 * order ticket, and the sales, item-sales and shift summaries. Each public builder reads an Order,
 * a Cart or lists of orders and expenses, along with settings from SharedPrefManager,
 * ConfigManager and TaxManager. It lays fields out in fixed-width columns with makeLengthByAppend
 * and makeLengthByPrepend, so most rows add up to 48 characters. getBillContent calls the private
 * helpers in order while appending to one StringBuilder: tax lines, then the per-rate tax table,
 * then the counter foil. The bill and every summary end with a run of blank lines sized by the
 * configured printer cut height.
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
import com.welrolia.yescloudbill.managers.TaxManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.PaymentMode
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.NumberToWords
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * Holds no mutable state. Each call builds and returns a fresh string, so the builders can be
 * called in any order and repeated.
 */
object FormatUtil3InchSunmi {

    /**
     * Printable width of one line. Half of it, 24, is the centre column used in the centring
     * arithmetic and the two-column layouts below.
     */
    private val CHARACTERS_IN_LINE = 48

    /**
     * Bill item columns: 3 + 11 + 8 + 8 + 9 + 9 = 48. When MRP is hidden, the item name column
     * takes over the MRP width (11 + 8 = 19), so the row still totals 48.
     */
    private val LENGTH_C1_NO = 3
    private val LENGTH_C2_ITEM = 11
    private val LENGTH_C3_QTY = 8
    private val LENGTH_C4_MRP = 8
    private val LENGTH_C5_RATE = 9
    private val LENGTH_C6_AMOUNT = 9

    /**
     * Assembles the full bill for an order in a fixed order: centred shop header, title, bill
     * details, item table, totals, tax lines, grand total, payments and balance, amount in words,
     * tax table, token, footers, cut lines and an optional counter foil. duplicate switches the
     * title and suppresses the counter foil; buyback only changes the title.
     */
    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): String {

        // Without a cart, the returned message is the whole printed content, and nothing else is
        // built.
        val cart = order.cart ?: return "Sorry, cannot found bill cart"

        val sb = StringBuilder()
        val lineChars = charsWithLength('-', CHARACTERS_IN_LINE)
        val doubleLineChars = charsWithLength('=', CHARACTERS_IN_LINE)

        //Bill format
        val billDate = DateUtils.getFormattedDateTime(order.time)
        // The bill format supplies the optional header lines (shop name, four address lines,
        // phone, tax id) and the two footer lines. Null or empty entries are skipped, so they
        // leave no blank line.
        val format = PrintFormatManager.getBillFormat()

        // Centre each header line within the 48-character line
        format.shopName?.let {
            if (it.isNotEmpty()) {
                val length = it.length
                // Centring: the target width is half the line plus half the text. For a
                // 5-character name, 24 - 5/2 + 5 = 24 - 2 + 5 = 27, which places the text's
                // midpoint near column 24 of 48.
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }
        format.address1?.let {
            if (it.isNotEmpty()) {
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }

        format.address2?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }

        format.address3?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }

        format.address4?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }

        format.telNo?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }

        format.tin?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }
        sb.appendLine()

        // The title comes from preferences and defaults to "TAX INVOICE" when nothing is stored.
        val billTitle = SharedPrefManager.getString("bill_title_name", "TAX INVOICE")
        val length = billTitle.length
        // Same centring rule as the header. For "TAX INVOICE" (11 characters), 24 - 5 + 11 = 30.
        val wordLength = 24 - length / 2 + length

        // duplicate is checked first, so a duplicate buy-back bill prints "DUPLICATE INVOICE".
        // Both fixed titles use a width of 26 instead of the centring formula.
        when {
            duplicate -> sb.appendLine("DUPLICATE INVOICE".makeLengthByPrepend(26))
            buyback -> sb.appendLine("BUY BACK".makeLengthByPrepend(26))
            else -> sb.appendLine(billTitle.makeLengthByPrepend(wordLength))
        }

        //Cashier & salesperson
        sb.appendLine()

        sb.appendLine("BILL NO: ".plus(order.billNumber))
        sb.appendLine("KOT NO: ".plus(order.cart?.id ?: "-"))
        sb.appendLine("Date: ".plus(billDate))

        //waiter
        if (order.waiter != null) {
            sb.appendLine("Waiter: ".plus(order.waiter?.name))
        }

        //cashier
        if (order.cashier != null) {
            sb.appendLine("Cashier: ".plus(order.cashier?.name))
        }

        //order type
        if (!order.orderType.isNullOrEmpty()) {
            sb.appendLine("Order Type: ".plus(order.orderType))
        }

        //table number
        if (cart.kotTable != null) {
            // Table and chair share one line as two 24-character halves. A missing chair shows
            // "-".
            sb.append("Table: ".plus(cart.kotTable).makeLengthByAppend(24))
            sb.appendLine(("Chair: ".plus(cart.kotChair ?: "-")).makeLengthByPrepend(24))
        }

        //customer
        cart.customer?.let { customer ->
            sb.append("Name: ".plus(customer.name).makeLengthByAppend(24))
            sb.appendLine("Mobile: ".plus(customer.mobile).makeLengthByPrepend(24))
            // Name and mobile fill one line. With a tax number, the tax label takes the left half
            // of the next line and Place completes it on the right. Without one, Place sits alone
            // on its own line.
            val taxNo = customer.taxNumber
            if (!taxNo.isNullOrEmpty()) {
                sb.append(TaxManager.trnLabel.plus(": ").plus(customer.taxNumber).makeLengthByAppend(24))
            }
            sb.appendLine("Place: ".plus(customer.area).makeLengthByPrepend(24))
        }

        sb.appendLine(doubleLineChars)

        //Items

        val stringBuilder = StringBuilder()
        // The column header is split across two builders: "#" and "Item" go straight into sb, and
        // the numeric headings are collected in stringBuilder and appended as the rest of the same
        // line.
        sb.append("#".makeLengthByAppend(LENGTH_C1_NO))

        // The MRP flag decides both the header and each item row, so it is read once here and used
        // for both.
        val showMRP = SharedPrefManager.get("mrp_on_bill_status", false)
        val displayRate = SharedPrefManager.getString("invoice_display_rate", "Actual Rate")

        // 11 characters for the name with MRP shown, otherwise 19, keeping the header at 48
        // characters.
        val itemNameLength = if (showMRP) LENGTH_C2_ITEM else (LENGTH_C2_ITEM + LENGTH_C4_MRP)

        sb.append("Item".makeLengthByAppend(itemNameLength))

        stringBuilder.append("Qty".makeLengthByPrepend(LENGTH_C3_QTY))
        if (showMRP) stringBuilder.append("MRP".makeLengthByPrepend(LENGTH_C4_MRP))
        stringBuilder.append("Rate".makeLengthByPrepend(LENGTH_C5_RATE))
        stringBuilder.append("Amount".makeLengthByPrepend(LENGTH_C6_AMOUNT))

        sb.appendLine(stringBuilder.toString())
        sb.appendLine(lineChars)

        // Running totals across all items. totalQty and itemsTotal feed the total row, and
        // totalYouSave feeds the optional savings line.
        var totalQty = 0f
        var itemsTotal = 0f
        var totalYouSave = 0f

        order.items.forEachIndexed { index, it ->

            totalQty += it.qty
            totalYouSave += it.youSaveValue

            val serialNo = "${index + 1}".makeLengthByAppend(LENGTH_C1_NO)
            sb.append(serialNo)

            val nameLength = if (showMRP) LENGTH_C2_ITEM else (LENGTH_C2_ITEM + LENGTH_C4_MRP)
            sb.append(it.name.makeLengthByAppend(nameLength))

            val qty = weightFormat(it.qty).makeLengthByPrepend(LENGTH_C3_QTY)

            val mrp = amountFormat(it.mrp).makeLengthByPrepend(LENGTH_C4_MRP)

            // The stored display-rate setting chooses which per-item rate is printed. Any value
            // other than the three named ones, including the default "Actual Rate", prints the
            // plain rate.
            var rate = when (displayRate) {
                "Base Rate" -> it.displayRate
                "Base Rate + Tax" -> it.baseRateAndTax
                "Actual Rate + Tax" -> it.rateAndTax
                else -> it.rate
            }

            // The row amount follows the same setting. Both base-rate options print qty × rate (2
            // × 45.5 = 91.0). "Actual Rate + Tax" prints the item's payable, and anything else
            // prints its total before tax.
            val perItemTotal = when (displayRate) {
                "Base Rate",
                "Base Rate + Tax" -> it.qty * rate
                "Actual Rate + Tax" -> it.payable
                else -> it.totalBeforeTax()
            }

            // Each row amount is rounded before it is added, so the printed total equals the sum
            // of the printed row amounts rather than of the unrounded values.
            val perItemTotalRounded = perItemTotal.amountRound()
            itemsTotal += perItemTotalRounded

            val rateVal = amountFormat(rate).makeLengthByPrepend(LENGTH_C5_RATE)
            val amountVal = amountFormat(perItemTotalRounded).makeLengthByPrepend(LENGTH_C6_AMOUNT)

            // Serial number and name are already in sb, so only the numeric cells are joined here.
            // The MRP cell is dropped when MRP is hidden.
            val row = if (showMRP) {
                qty + mrp + rateVal + amountVal
            } else {
                qty + rateVal + amountVal
            }

            sb.appendLine(row)
        }

        sb.appendLine(lineChars)

        ///Total bill
        val lenFirstSection = LENGTH_C3_QTY
        // Total row alignment: with MRP the row is 8 + 26 = 34 characters, and padding to 48 adds
        // 14 (= 3 + 11). Without MRP it is 8 + 18 = 26, plus 22 (= 3 + 19). Either way the
        // quantity sits under Qty and the amount under Amount.
        val totalLength = if (showMRP) LENGTH_C4_MRP + LENGTH_C5_RATE + LENGTH_C6_AMOUNT else LENGTH_C5_RATE + LENGTH_C6_AMOUNT

        val totalBillStr = "${weightFormat(totalQty).makeLengthByPrepend(lenFirstSection)}${amountFormat(itemsTotal).makeLengthByPrepend(totalLength)}"

        sb.appendLine(totalBillStr.makeLengthByPrepend(CHARACTERS_IN_LINE))
        sb.appendLine(lineChars)

        // Any non-zero discount is printed, negative values included.
        if (order.discount != 0f) {
            val discount = "Total discount: ${amountFormat(order.discount)}".makeLengthByPrepend(CHARACTERS_IN_LINE)
            sb.appendLine(discount)
        }

        // The savings line needs the config switch on and a positive sum of per-item savings.
        if (ConfigManager.isPrintTotalYouSaveOnInvoice && totalYouSave > 0) {
            val youSave = "Total you save: ${amountFormat(totalYouSave)}".makeLengthByPrepend(CHARACTERS_IN_LINE)
            sb.appendLine(youSave)
        }

        // The label changes with tax mode, but the amount is always the order's totalBeforeTax,
        // not the item total summed above.
        val totalMsg = if (TaxManager.isTaxEnabled()) "Total before tax :" else "Total :"
        val totalBillTxt = totalMsg.plus(" ").plus(amountFormat(order.totalBeforeTax()))
        sb.appendLine(totalBillTxt.makeLengthByPrepend(CHARACTERS_IN_LINE))

        // Adds CGST/SGST or VAT lines depending on region. Nothing is added when tax is disabled
        // or the region is not listed.
        populateTaxDetailsToInvoice(sb, order.tax)

        if (order.cess > 0) {
            sb.appendLine("CESS: ${amountFormat(order.cess)}".makeLengthByPrepend(CHARACTERS_IN_LINE))
        }

        sb.appendLine(doubleLineChars)

        // "TOTAL" padded to 39 plus the payable in 9 characters fills the 48-column line.
        val totalTxt = "TOTAL".makeLengthByAppend(CHARACTERS_IN_LINE - LENGTH_C6_AMOUNT)
        val payableAmount = amountFormat(order.payable).makeLengthByPrepend(LENGTH_C6_AMOUNT)
        sb.append("\n")
        sb.appendLine(totalTxt.plus(payableAmount))
        sb.append("\n")

        // Back to normal character size
        sb.append(Const.Print.CHARS_SIZE_0_CHARS)

        sb.append(Utils.toBytes("\n"))
        //Payment mode
        if (SharedPrefManager.get("payment_mode_on_bill_status", false)) {

            // One row per tender journal: payment mode name (or "-") in the left half and amount
            // in the right half.
            val tenders = OrderManager.getTenderJournals(order)

            tenders.forEach { journal ->
                val ledger = journal.paymentMode?.name ?: "-"
                val col1Content = ledger.makeLengthByAppend(24)
                val colContent = (col1Content + amountFormat(journal.amount).makeLengthByPrepend(24)).plus("\n")
                sb.append(Utils.toBytes(colContent))
            }

        }

        //Cr./Paid/Balance
        if (ConfigManager.isPayPageEnabled) {
            // The credit row appears only when a customer is attached and some credit was used.
            if (cart.customer != null && order.customerCreditUsed != 0f) {
                val strCredit = "CREDIT".makeLengthByAppend(24) + amountFormat(order.customerCreditUsed).makeLengthByPrepend(24) + "\n"
                sb.append(Utils.toBytes(strCredit))
            }

            val strPaid = "PAID".makeLengthByAppend(24) + amountFormat(order.totalTender).makeLengthByPrepend(24) + "\n"
            sb.append(Utils.toBytes(strPaid))
            // Positive balance is change returned, negative is still owed. Tender 500 on payable
            // 430 gives BALANCE 70. Tender 400 gives -30, printed as DUE 30 using the absolute
            // value.
            val balance = order.totalTender - order.payable
            val strBalance = (((if (balance < 0) "DUE: " else "BALANCE: ").makeLengthByAppend(24)) + (amountFormat(abs(balance)).makeLengthByPrepend(24))).plus("\n")
            sb.append(Utils.toBytes(strBalance))

            //customer credit balance
            cart.customer?.creditBalance?.let {
                val strCreditBalance = "CREDIT BALANCE".makeLengthByAppend(24) + amountFormat(it).makeLengthByPrepend(24) + "\n"
                sb.append(Utils.toBytes(strCreditBalance))
            }

        }


        //Amount in words
        val amountInWords = NumberToWords.getAmountInWordsSegmented(order.payable, CHARACTERS_IN_LINE)
        // The payable amount in words arrives already split into segments for the 48-character
        // width. Each segment goes on its own line.
        amountInWords.forEach {
            sb.append(it).append("\n")
        }

        // The per-rate tax table follows the amount in words and adds nothing when tax is off or
        // every item is zero-rated.
        getInvoiceTaxTableContent(sb, order)

        sb.append("\n")

        // The token number is centred with the same formula as the header. "TOKEN NO: 12" (12
        // characters) gets width 24 - 6 + 12 = 30.
        val tokenNumber = order.cart?.tokenNumber
        if (tokenNumber != null) {
            sb.append("\n")
            val tokenNo = "TOKEN NO: ".plus(tokenNumber)
            val length = tokenNo.length
            val tokenNoWithRightSpace = tokenNo.makeLengthByPrepend(24 - length / 2 + tokenNo.length)
            sb.append(tokenNoWithRightSpace).append("\n")
        }


        //Footer
        format.footer1?.let {
            // Footer lines are centred like the header and skipped when null or empty.
            if (it.isNotEmpty()) {
                val footerWordLength = 24 - it.length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(footerWordLength))
            }
        }

        format.footer2?.let {
            if (it.isNotEmpty()){
                val footerWordLength = 24 - it.length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(footerWordLength))
            }
        }
        sb.append("\n")
        sb.appendLine("v2.6.31".makeLengthByPrepend(28))

        // The cut height is truncated to a whole number of blank lines. A value of 0 adds none.
        val cutHeight = ConfigManager.getPrinterCutHeight().toInt();
        val linesToCut = "\n".repeat(cutHeight)

        sb.append(linesToCut);


        //Counter foil
        if (!duplicate && ConfigManager.counterFoilWithBillStatus) {
            // The counter foil is printed only on an original bill with the setting on. It comes
            // after the bill's cut lines and is followed by a further run of cut lines.
            sb.append(getCounterFoilContent(order))

            sb.append(linesToCut)
        }


        return sb.toString()
    }





    /**
     * Writes a summary table with one row per tax percentage. Each row holds the taxable value,
     * the tax (split into CGST and SGST for India, a single amount otherwise) and the payable
     * total of the items at that rate.
     */
    private fun getInvoiceTaxTableContent(sb: StringBuilder, order: Order) {

        if (!TaxManager.isTaxEnabled()) return

        // Zero-rated items are dropped. groupBy keeps groups in the order each rate first appears
        // among the items.
        val items = order.items.filter { it.taxPercent != 0f }
        val taxWiseItems = items.groupBy { it.taxPercent }

        // When every item is zero-rated, no table is printed at all, not even a header.
        if (taxWiseItems.isEmpty()) return

        val isGstEnabled = TaxManager.getTaxRegion() == "India"

        sb.append("\n")
        sb.appendLine(charsWithLength('=', 48))

        // Column widths: 9 + 14 + 8 + 8 + 9 = 48 with CGST/SGST, or 9 + 14 + 16 + 9 = 48 with a
        // single tax column.
        val taxStr = "Tax".makeLengthByAppend(9)
        val taxableValueStr = "Taxable Value".makeLengthByPrepend(14)
        sb.append(taxStr)
        sb.append(taxableValueStr)

        if (isGstEnabled) {
            val cgstStr = "CGST".makeLengthByPrepend(8)
            val sgstStr = "SGST".makeLengthByPrepend(8)
            sb.append(cgstStr).append(sgstStr)
        } else {
            val taxAmtStr = "Tax Amount".makeLengthByPrepend(16)
            sb.append(taxAmtStr)
        }

        val payableAmtStr = "Total".makeLengthByPrepend(9)
        sb.append(payableAmtStr)
        sb.append("\n")
        sb.append(charsWithLength('-', 48))

        taxWiseItems.forEach { (tax, itemsList) ->

            sb.append("\n")

            //tax%
            val taxPercent = (if (isGstEnabled) "GST" else "VAT").plus("@").plus(tax)
            val taxPercentStr = taxPercent.makeLengthByAppend(9)
            sb.append(taxPercentStr)

            // Sums are accumulated in Double across the group and converted back to Float only for
            // formatting.
            var taxableAmt = 0.0
            itemsList.forEach{ taxableAmt+=it.totalBeforeTax() }

            //taxable value
            val taxableAmtStr = amountFormat(taxableAmt.toFloat()).makeLengthByPrepend(14)
            sb.append(taxableAmtStr)

            var taxAmt = 0.0
            itemsList.forEach { taxAmt+=it.tax }

            val taxAmount = taxAmt.toFloat()

            if (isGstEnabled){

                // India splits the group's tax evenly. 36.0 of tax prints 18.0 under CGST and 18.0
                // under SGST.
                val individualTax = (taxAmount / 2)
                val cgstStr = amountFormat(individualTax).makeLengthByPrepend(8)
                val sgstStr = amountFormat(individualTax).makeLengthByPrepend(8)
                sb.append(cgstStr).append(sgstStr)

            }else{
                val taxAmtStr = amountFormat(taxAmount).makeLengthByPrepend(16)
                sb.append(taxAmtStr)
            }

            // Row total is the sum of the group items' payable, tax included.
            var totalSold = 0.0
            itemsList.forEach{ totalSold+=it.payable }
            val totalSoldStr = amountFormat(totalSold.toFloat()).makeLengthByPrepend(9)
            sb.append(totalSoldStr)

        }

        sb.append("\n")
        sb.append("-".repeat(48))

    }


    /**
     * Builds a short tear-off stub: date and time on one line, bill number and payable on the
     * next, then cut lines. The payable is appended as the raw number without amountFormat.
     */
    private fun getCounterFoilContent(order: Order): String {

        val sb = StringBuilder()

        val date = DateUtils.getFormattedDate(order.time)
        val time = DateUtils.getFormattedTime(order.time)

        val dateStr = "Date: ".plus(date).makeLengthByAppend(24)
        val timeStr = "Time: ".plus(time).makeLengthByPrepend(24)
        sb.append(dateStr).appendLine(timeStr)

        val billStr = "Bill No: ".plus(order.billNumber).makeLengthByAppend(24)
        val amtStr = "TOTAL: ".plus(order.payable).makeLengthByPrepend(24)
        sb.append(billStr).appendLine(amtStr)

        val cutHeight = ConfigManager.getPrinterCutHeight().toInt();
        val linesToCut = "\n".repeat(cutHeight)

        sb.append(linesToCut)

        return sb.toString()
    }


    /**
     * Builds a sales summary for the given orders and expenses: bill count and total, amount
     * received per payment mode, discounts, credits, itemised expenses, and deleted-cart figures.
     * The dates and sales person are only printed as labels; all totals come from the lists passed
     * in.
     */
    fun getSalesSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {

        val startDateStr = DateUtils.getFormattedDateTime(startDate.time)
        val endDateStr = DateUtils.getFormattedDateTime(endDate.time)
        val totalBillAmount = OrderManager.getBillTotal(orders)
        val paymentModes = PaymentModesManager.getPaymentModes()
        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredit = OrderManager.getTotalCredits(orders)
        val totalExpense = ExpenseManager.getExpensesSummary(expenses)

        // Deleted carts come from the current shift, independent of the startDate/endDate and
        // orders arguments.
        val allDeletedCartsCrud = CartManager.getDeletedCartLogs(ShiftManager.getCurrentShift())
        val totalDeletedCartAmount = amountFormat(CartManager.getTotalPayableForDeletedCarts(allDeletedCartsCrud))

        val sb = StringBuilder()

        sb.appendLine("Sales Summary Report".makeLengthByPrepend(34))
        sb.appendLine()
        sb.appendLine("SalesPerson: ".plus(salesPerson?.name ?: "All"))
        sb.appendLine("From Date: ".plus(startDateStr).plus(" "))
        sb.appendLine("To Date: ".plus(endDateStr).plus(" "))
        sb.appendLine("Number of bills: ".plus(orders.size).plus(" "))
        sb.appendLine("Total bill amount: ".plus(amountFormat(totalBillAmount)).plus(" "))

        // A null payment-mode list skips this section. Each mode's tender total is printed as the
        // raw number, without amountFormat.
        paymentModes?.forEach {
            val paymentIn = OrderManager.getTotalTender(orders, it)
            sb.appendLine("Received On ${it.name}: $paymentIn ")
        }

        sb.appendLine("Total discount: ".plus(amountFormat(totalDiscount)).plus(" "))
        sb.appendLine(("Total credits: ".plus(amountFormat(totalCredit))).plus(" \n"))

        expenses.forEach { expense ->
            sb.appendLine(expense.description.plus(" : ").plus(expense.amount).plus(" "))
        }
        sb.appendLine("Total Expenses: ".plus(amountFormat(totalExpense)).plus(" "))

        // The condition is true when the list is non-empty and also when it is null. In the null
        // case the count prints as "null".
        if (allDeletedCartsCrud?.isEmpty() != true) {
            sb.appendLine("Total Carts Deleted: ".plus(allDeletedCartsCrud?.size).plus(" "))
            sb.appendLine("Deleted Carts Value: ".plus(totalDeletedCartAmount).plus(" \n"))
        }

        sb.appendLine("v2.6.31".makeLengthByPrepend(28))

        val cutHeight = ConfigManager.getPrinterCutHeight().toInt()
        val linesToCut = "\n".repeat(cutHeight)

        sb.append(linesToCut)

        return sb.toString()
    }


    /**
     * Builds an item-wise sales report: one row per summarised item with category, quantity and
     * payable, then a total-expense row. TOTAL is the item payable sum minus expenses, followed by
     * the sales discount and TOTAL in words.
     */
    fun getSalesItemSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {

        val itemSalesSummary = OrderManager.getItemSummaryOfOrders(orders)
        val startDateStr = DateUtils.getFormattedDateTime(startDate.time)
        val endDateStr = DateUtils.getFormattedDateTime(endDate.time)

        val sb = StringBuilder()

        sb.appendLine("Sales Item Summary Report".makeLengthByPrepend(37))
        sb.appendLine()
        sb.appendLine("SalesPerson: ".plus(salesPerson?.name ?: "All"))
        sb.appendLine("From Date: ".plus(startDateStr).plus(" "))
        sb.appendLine("To Date: ".plus(endDateStr).plus(" "))
        sb.appendLine("Number of items sold: ".plus(itemSalesSummary.size).plus(" "))

        sb.appendLine(charsWithLength('=', 48))
        // Columns 3 + 18 + 10 + 8 + 9 = 48.
        sb.append("#".makeLengthByAppend(3))
        sb.append("Item".makeLengthByAppend(18))
        sb.append("Category".makeLengthByAppend(10))
        sb.append("Qty".makeLengthByPrepend(8))
        sb.append("Amount".makeLengthByPrepend(9))

        sb.append("\n")

        sb.appendLine(charsWithLength('-', 48))

        var totalAmount = 0f

        for ((index, itemSale) in itemSalesSummary.withIndex()) {

            val no = "${index + 1}".makeLengthByAppend(3)
            val name = itemSale.itemName.makeLengthByAppend(18)

            // No category id prints "---". If the category lookup returns null, the whole
            // expression is null and string concatenation writes "null" in that cell.
            val category = (if (itemSale.categoryId == null) "---" else {
                ItemManager.getCategory(itemSale.categoryId)?.name
            })?.makeLengthByAppend(10)

            val qty = weightFormat(itemSale.totalQuantity).makeLengthByPrepend(8)
            val amount = amountFormat(itemSale.totalPayable).makeLengthByPrepend(9)
            totalAmount += itemSale.totalPayable

            val saleLogStr = no + name + category + qty + amount
            sb.appendLine(saleLogStr)
        }

        // The expense row takes the next serial number after the last item. Its widths are 3 + 24
        // + 21 = 48.
        sb.append("${itemSalesSummary.size + 1}".makeLengthByAppend(3))
        sb.append("Total expense".makeLengthByAppend(24))

        val totalExpenseAmount = ExpenseManager.getExpensesSummary(expenses)
        // Example: items totalling 1500 with 200 of expenses give a TOTAL of 1300. The sales
        // discount on the following line is printed but not subtracted.
        val finalAmount = totalAmount - totalExpenseAmount

        sb.appendLine(amountFormat(totalExpenseAmount).makeLengthByPrepend(21))
        sb.appendLine(charsWithLength('=', 48))

        sb.append("\n")

        sb.append("TOTAL".makeLengthByAppend(24))
        sb.appendLine(amountFormat(finalAmount).makeLengthByPrepend(24))
        sb.appendLine("Sales discount".makeLengthByAppend(24).plus(amountFormat(OrderManager.getTotalDiscountOfOrders(orders)).makeLengthByPrepend(24)))

        sb.append("\n")

        //Amount in words
        val amountInWords = NumberToWords.getAmountInWordsSegmented(finalAmount, CHARACTERS_IN_LINE - 4)
        // The words are segmented for 44 characters here, four fewer than the bill uses.
        amountInWords.forEach {
            sb.appendLine(it)
        }
        
        sb.appendLine("v2.6.31".makeLengthByPrepend(28))

        val cutHeight = ConfigManager.getPrinterCutHeight().toInt();
        val linesToCut = "\n".repeat(cutHeight)

        sb.append(linesToCut)


        return sb.toString()
    }

    /**
     * Builds a kitchen order ticket: centred titles, order type, ticket details, customer and
     * waiter, then one two-line entry per item (name, then notes with quantity), total quantity,
     * table and token. Unlike the other builders, it ends with two newlines instead of cut lines.
     */
    fun getKotContent(cart: Cart, time: Date, cartItems: List<CartItem>, titles: List<String>? = null): String {

        val sb = StringBuilder()

        val billDate = DateUtils.getFormattedDateTime(time)

        // Each title is centred with the same formula as the bill header and followed by a blank
        // line.
        titles?.forEach { title ->
            sb.append(title.makeLengthByPrepend(title.length + 24 - title.length / 2)).append("\n\n")
        }

        if (!cart.orderType.isNullOrEmpty()) {
            sb.append(cart.orderType).append("\n\n")
        }

        sb.appendLine()
        sb.appendLine("KOT NO: ".plus(cart.id))
        sb.appendLine("Date: ".plus(billDate))

        cart.customer?.let {
            sb.appendLine("Name: ".plus(it.name))
            sb.appendLine("Mobile: ".plus(it.mobile))
            sb.appendLine("Place: ".plus(it.area))
        }

        if (cart.waiter != null) {
            sb.appendLine("Waiter: ".plus(cart.waiter?.name))
        }


        //Items
        val lineLength = CHARACTERS_IN_LINE
        val lineChars = charsWithLength('-', lineLength)
        val doubleLineChars = charsWithLength('=', lineLength)

        sb.appendLine()
        sb.appendLine(doubleLineChars)

        sb.append("#".makeLengthByAppend(3))
        sb.append("Item".makeLengthByAppend(19))
        sb.append("Qty".makeLengthByPrepend(9))
        sb.appendLine()
        sb.appendLine(lineChars)

        var totalQty = 0f
        // Each entry re-reads the item through ItemManager by id, and the name is taken from that
        // lookup. A cart item without an item, or an id the lookup cannot find, throws and aborts
        // the whole ticket.
        cartItems.forEachIndexed { index, cartItem ->

            val item = ItemManager.getItem(cartItem.item!!.id)!!

            totalQty += cartItem.qty

            // The first line is serial (3) plus name (45) = 48. The second line is notes in
            // brackets, padded to 44, plus a 4-character quantity. Blank notes leave only padding
            // before the quantity.
            val itemLine = "${index + 1}".makeLengthByAppend(3) + item.name.makeLengthByAppend(45) + "\n"
            val remarks = "[".plus(cartItem.notes).plus("]")
            val remarksStr = (if (cartItem.notes.isNullOrBlank()) "" else remarks).makeLengthByAppend(44)
            sb.append(itemLine + remarksStr + weightFormat(cartItem.qty).makeLengthByPrepend(4))
            sb.appendLine()

        }
        sb.appendLine(lineChars)
        // 22 spaces plus the 9-character total end at column 31, directly under the "Qty" header
        // (3 + 19 + 9).
        sb.append("".makeLengthByPrepend(lineLength - 26))
        sb.appendLine(weightFormat(totalQty).makeLengthByPrepend(9))

        //table
        if (cart.kotTable != null) {
            // Table and chair print as "table > chair". Without a chair, only the table and a
            // trailing space are printed.
            sb.appendLine("${cart.kotTable} ${if (cart.kotChair != null) "> " + cart.kotChair else ""}")
        }

        if (cart.tokenNumber != null) {
            sb.appendLine("TOKEN NO: ".plus(cart.tokenNumber))
        }

        sb.append("\n\n")

        return sb.toString()
    }

    /**
     * Adds tax lines under the bill totals from the order's total tax. India prints CGST and SGST
     * as equal halves (24.0 gives 12.0 each). UAE, Oman and Saudi print one VAT line. Any other
     * region, or tax disabled, prints nothing.
     */
    private fun populateTaxDetailsToInvoice(sb: StringBuilder, totalTax: Float) {

        if (!TaxManager.isTaxEnabled()) return

        when (TaxManager.getTaxRegion()) {

            "India" -> {
                val cgstSgst = totalTax / 2
                sb.appendLine("CGST: ".plus(amountFormat(cgstSgst)).makeLengthByPrepend(CHARACTERS_IN_LINE))
                sb.appendLine("SGST: ".plus(amountFormat(cgstSgst)).makeLengthByPrepend(CHARACTERS_IN_LINE))
            }

            "UAE", "Oman", "Saudi" -> {
                sb.appendLine("VAT: ".plus(amountFormat(totalTax)).makeLengthByPrepend(CHARACTERS_IN_LINE))
            }

        }



    }


    /**
     * Builds a shift close report. It prints the shop header and period, then per payment mode the
     * opening balance, payments in and payments out. After expenses, discounts and credits come
     * the per-mode closing balances and their expected total.
     */
    fun getShiftSummaryContent(shift: Shift, startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {

        val paymentModes = PaymentModesManager.getPaymentModes()

        val fromDateStr = DateUtils.getFormattedDateTime(startDate.time)
        val toDateStr = DateUtils.getFormattedDateTime(endDate.time)
        val generatedOn = DateUtils.getFormattedDateTime(Date())

        val totalDiscount = OrderManager.getTotalDiscount(orders)
        val totalCredit = OrderManager.getTotalCredits(orders)
        val totalExpenses = ExpenseManager.getExpensesSummary(expenses)

        val sb = StringBuilder()

        val format = PrintFormatManager.getBillFormat()
        format.shopName?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }
        format.address1?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }
        format.address2?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }
        format.address3?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }
        format.address4?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }
        format.telNo?.let {
            if (it.isNotEmpty()) {
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }
        }
        format.tin?.let {
            if (it.isNotEmpty()){
                val length = it.length
                val wordLength = 24 - length / 2 + it.length
                sb.appendLine(it.makeLengthByPrepend(wordLength))
            }

        }

        sb.appendLine()

        "Shift Report For ".plus(shift.name).apply {
            // Inside apply, length refers to the "Shift Report For …" string itself, so the title
            // is centred like the header lines.
            val wordLength = 24 - length / 2 + length
            sb.append(makeLengthByPrepend(wordLength))
        }
        sb.appendLine()

        //Operator
        sb.append("Operator:".makeLengthByAppend(24))
        sb.append((salesPerson?.name ?: "---").plus("\n").makeLengthByPrepend(24))

        //Generated on
        sb.append("Generated on:".makeLengthByAppend(24))
        sb.appendLine(generatedOn.makeLengthByPrepend(24))

        sb.append("From Date:".makeLengthByAppend(24))
        sb.appendLine(fromDateStr.makeLengthByPrepend(24))

        sb.append("To Date:".makeLengthByAppend(24))
        sb.appendLine(toDateStr.makeLengthByPrepend(24))

        sb.appendLine(charsWithLength('-', 48))

        //Opening balance
        sb.appendLine("Opening Balances")
        // Per-mode opening balances are listed, but the total below comes from a separate
        // ShiftManager call rather than from summing these rows.
        paymentModes?.forEach { paymentMode ->
            val totalOpeningBalance = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
            sb.append(("  ".plus(paymentMode.name)).makeLengthByAppend(24))
            sb.appendLine(amountFormat(totalOpeningBalance).makeLengthByPrepend(24))
        }
        val totalOpeningBalancesAmount = ShiftManager.getTotalShiftOpeningBalance(shift)
        // Total rows use a 40-character label and an 8-character amount, which fills the 48-column
        // line.
        sb.append("Total Opening Balance:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalOpeningBalancesAmount).makeLengthByPrepend(8))

        sb.appendLine(charsWithLength('-', 48))

        // Journals are fetched once per payment mode and reduced to (mode, paymentIn, paymentOut)
        // triples. The in, out and closing sections all reuse them. If payment modes are null,
        // those sections print only their headings and zero totals.
        val journals = paymentModes?.map { paymentMode ->
            val journals = ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode)
            val paymentIn = ShiftManager.getTotalPaymentIn(journals)
            val paymentOut = ShiftManager.getTotalPaymentOut(journals)
            Triple<PaymentMode, Float, Float>(paymentMode, paymentIn, paymentOut)
        }

        //Payment in
        var totalPaymentIn = 0f
        sb.appendLine("Payments In")
        journals?.forEach {
            totalPaymentIn += it.second
            sb.append(("  ".plus(it.first.name)).makeLengthByAppend(24))
            sb.appendLine(amountFormat(it.second).makeLengthByPrepend(24))
        }
        sb.append("Total Payment In:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalPaymentIn).makeLengthByPrepend(8))
        sb.appendLine(charsWithLength('-', 48))

        //Payment out
        var totalPaymentOut = 0f
        sb.appendLine("Payments Out")
        journals?.forEach {
            totalPaymentOut += it.third
            sb.append(("  ".plus(it.first.name)).makeLengthByAppend(24))
            sb.appendLine(amountFormat(it.third).makeLengthByPrepend(24))
        }
        sb.append("Total Payment Out:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalPaymentOut).makeLengthByPrepend(8))
        sb.appendLine(charsWithLength('-', 48))

        //Expenses
        expenses.forEach {
            sb.append(it.description.makeLengthByAppend(40))
            sb.appendLine(amountFormat(it.amount).makeLengthByPrepend(8))
        }
        sb.append("Total Expenses:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalExpenses).makeLengthByPrepend(8))

        //Discount
        sb.append("Total Discount:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalDiscount).makeLengthByPrepend(8))

        //Credit
        sb.append("Total Credits:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(totalCredit).makeLengthByPrepend(8))

        sb.appendLine(charsWithLength('-', 48))

        //closing balance
        sb.appendLine("Closing Balances")

        var expectedClosingBalancesAmount = 0f

        journals?.forEach {

            val openingBalanceForPaymentMode = ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, it.first)

            // Closing balance per mode = opening + in - out. An opening of 1000, 2500 in and 300
            // out gives 3200. The opening balance is fetched again here rather than reused from
            // the section above.
            val closingBalance =  openingBalanceForPaymentMode + it.second - it.third
            sb.append(("  ".plus(it.first.name)).makeLengthByAppend(24))
            sb.appendLine(amountFormat(closingBalance).makeLengthByPrepend(24))

            expectedClosingBalancesAmount += closingBalance
        }

        sb.append("Expected Closing Balance:".makeLengthByAppend(40))
        sb.appendLine(amountFormat(expectedClosingBalancesAmount).makeLengthByPrepend(8))

        sb.appendLine(charsWithLength('-', 48))

        sb.appendLine("v2.6.31".makeLengthByPrepend(28))

        // Trailing blank lines, as many as the configured cut height truncated to an integer, end
        // the report.
        val cutHeight = ConfigManager.getPrinterCutHeight().toInt()
        val linesToCut = "\n".repeat(cutHeight)

        sb.append(linesToCut)

        return sb.toString()
    }


}
