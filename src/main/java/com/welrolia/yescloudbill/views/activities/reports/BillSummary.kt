/*
 * Holds one bill's row for the summary report; count, tax and total may be null.
 */
package com.welrolia.yescloudbill.views.activities.reports

data class BillSummary (
    val billNumber: String,
    val date: String,
    val time: String,
    val numberOfItems: Int? = null,
    val tax: Float? = null,
    val totalAmount: Float? = null
)
