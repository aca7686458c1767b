/*
 * One report row: an item's id, name, quantity, tax and total.
 */
package com.welrolia.yescloudbill.views.activities.reports

data class ItemSummary(
    val itemId: Int?,
    val itemName: String?,
    val quantity: Float,
    val taxAmount: Float,
    val totalAmount: Float,
)
