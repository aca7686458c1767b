/*
 * Hands an order to OrderManager.shareBill so the invoice is shared as a bill instead of printed.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.content.Context

import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.models.Order

object PdfSharePrinterManager {

    fun print(context: Context, order: Order, duplicate: Boolean, buyback: Boolean) {
        OrderManager.shareBill(context, order, duplicate, buyback)
    }
}
