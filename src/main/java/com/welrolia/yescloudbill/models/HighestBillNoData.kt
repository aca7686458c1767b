/*
 * Gson target for a highest_bill_no JSON value, which may be null.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

data class HighestBillNoData(
    @SerializedName("highest_bill_no")
    val highestBillNo: Int?
)
