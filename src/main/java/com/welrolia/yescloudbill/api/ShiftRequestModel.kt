/*
 * Request body for a shift; SerializedName maps createdAt to opened_at and closedAt to closed_at,
 * and closedAt, status, cashier and tenders may be null while name, createdAt and balance are
 * required.
 */
package com.welrolia.yescloudbill.api

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import java.util.Date

data class ShiftRequestModel (
        @SerializedName("name") val name: String,
        @SerializedName("opened_at") val createdAt: Date,
        @SerializedName("closed_at") val closedAt: Date?,
        @SerializedName("status") val status: String?,
        @SerializedName("cashier") val cashier: SalesPerson?,
        @SerializedName("balance") val balance: Float,
        @SerializedName("tenders") val tenders: List<Tender>?
)
