/*
 * Builds the plain-text bodies for bills, sales and item summaries, kitchen orders and shift
 * reports, mostly by stacking section text from FormatUtil2Inch under a centred title. Each public
 * method writes its parts in print order into a StringBuilder or a concatenated string and returns
 * one string, keeping no state between calls. Bill and shift reports start with the shop header
 * from PrintFormatManager's bill format. Bills, summaries and shift reports end with the version
 * line and FormatUtil2Inch's cut feed.
 */
package com.welrolia.yescloudbill.managers.print.format

import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.makeLengthByPrepend
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import java.util.Calendar
import java.util.Date

/**
 * Plain text for a 2-inch Sunmi printer, the counterpart of FormatUtil3InchSunmi: the sections of
 * FormatUtil2Inch at 32 characters a line, with no printer commands. Lines are centred with
 * leading blanks.
 */
object FormatUtil2InchSunmi {

    fun getBillContent(order: Order, duplicate: Boolean, buyback: Boolean): String {
        // The format is read once and serves both the header and the footer lines, so both come
        // from the same settings.
        val format = PrintFormatManager.getBillFormat()

        val sb = StringBuilder(getHeaderText(format))
        sb.appendLine()
        sb.appendLine(centre(FormatUtil2Inch.getBillTitle(duplicate, buyback)))
        sb.appendLine()

        sb.append(FormatUtil2Inch.getInvoiceInfoText(order))
        sb.append(FormatUtil2Inch.getInvoiceItemsText(order))
        sb.append("\n")
        sb.append(FormatUtil2Inch.labelValue("TOTAL", order.payable.amountFormat()))
        sb.append("\n")
        sb.append(FormatUtil2Inch.getInvoicePaymentText(order))
        sb.append(FormatUtil2Inch.getInvoiceTaxTableText(order))
        sb.append("\n")

        // The token line appears only when the order has a cart and that cart has a token number.
        order.cart?.tokenNumber?.let { sb.append("\n").appendLine(centre("TOKEN NO: $it")) }
        FormatUtil2Inch.nonEmpty(format.footer1, format.footer2).forEach { sb.appendLine(centre(it)) }

        sb.append("\n").appendLine(centre(FormatUtil2Inch.VERSION))
        val cutFeed = FormatUtil2Inch.getCutFeed()
        sb.append(cutFeed)

        // The counter foil follows the bill's feed, with a feed of its own.
        if (!duplicate && ConfigManager.counterFoilWithBillStatus) {
            sb.append(FormatUtil2Inch.getCounterFoilText(order)).append(cutFeed)
        }

        return sb.toString()
    }

    fun getSalesSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        // Summary reports carry no shop header, only the centred title, the body and the trailer.
        return centre("Sales Summary Report") + "\n\n" +
                FormatUtil2Inch.getSalesSummaryText(startDate, endDate, orders, expenses, salesPerson) +
                getTrailerText()
    }

    fun getSalesItemSummaryContent(startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        return centre("Sales Item Summary Report") + "\n\n" +
                FormatUtil2Inch.getSalesItemSummaryText(startDate, endDate, orders, expenses, salesPerson) +
                getTrailerText()
    }

    fun getKotContent(cart: Cart, time: Date, cartItems: List<CartItem>, titles: List<String>? = null): String {
        val sb = StringBuilder()

        titles?.forEach { sb.append(centre(it)).append("\n\n") }
        // The order type goes on its own line, not centred, and only when it is neither null nor
        // empty.
        if (!cart.orderType.isNullOrEmpty()) sb.append(cart.orderType).append("\n\n")

        sb.appendLine("KOT NO: ${cart.id}")
        sb.append(FormatUtil2Inch.getKotText(cart, time, cartItems))
        cart.tokenNumber?.let { sb.appendLine("TOKEN NO: $it") }

        // The kitchen order ends with two blank lines instead of the version line and cut feed
        // that the other outputs end with.
        return sb.append("\n\n").toString()
    }

    fun getShiftSummaryContent(shift: Shift, startDate: Calendar, endDate: Calendar, orders: List<Order>, expenses: List<Expense>, salesPerson: SalesPerson?): String {
        val sb = StringBuilder(getHeaderText(PrintFormatManager.getBillFormat()))
        sb.appendLine()
        sb.appendLine(centre("Shift Report For ${shift.name}"))
        sb.append(FormatUtil2Inch.getShiftSummaryText(shift, startDate, endDate, orders, expenses, salesPerson))
        sb.append(getTrailerText())
        return sb.toString()
    }

    /** Shop name, address, telephone and tax number, each non-empty one centred on its line. */
    private fun getHeaderText(format: BillFormat): String {
        return FormatUtil2Inch.nonEmpty(format.shopName, format.address1, format.address2, format.address3, format.address4, format.telNo, format.tin)
            .joinToString("") { centre(it) + "\n" }
    }

    /**
     * This is the same version-and-feed ending that getBillContent writes inline before its
     * optional counter foil.
     */
    private fun getTrailerText(): String = "\n" + centre(FormatUtil2Inch.VERSION) + "\n" + FormatUtil2Inch.getCutFeed()

    /** Text as long as the line or longer is left as it is. */
    private fun centre(text: String): String {
        // The target length is the midpoint of the line width and the text length. For example,
        // with a 32-character line and 9 characters of text, (32 + 9) / 2 = 20, so 11 blanks go in
        // front and 12 columns are left after. An odd remainder therefore puts the text one column
        // left of centre. maxOf keeps the target at least the text's own length.
        return text.makeLengthByPrepend(maxOf(text.length, (FormatUtil2Inch.CHARACTERS_IN_LINE + text.length) / 2))
    }
}
