/*
 * One row of an itemised bill report: a bill's terminal, number, date and time, with one item's
 * quantity, tax, cess, discount and amount.
 */
package com.welrolia.yescloudbill.views.activities.reports

data class ItemisedBill(
    val terminalId: String,
    val billNumber: String,
    val date: String,
    val time: String,
    val itemId: Int?,
    val itemName: String?,
    val quantity: Float,
    val tax: Float,
    val cess: Float,
    val customer: Int?,
    val waiter: Int?,
    val cashier: Int?,
    val shift: Int?,
    val discount: Float,
    val amount: Float,
)
