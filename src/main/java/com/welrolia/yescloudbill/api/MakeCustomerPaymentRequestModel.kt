/*
 * Request body for a customer payment: credit amount, tenders and note.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Tender

data class MakeCustomerPaymentRequestModel(
        val credit: Float,
        val tenders: List<Tender>,
        val note: String
)
