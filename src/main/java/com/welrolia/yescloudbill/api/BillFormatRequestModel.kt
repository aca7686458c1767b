/*
 * Body for updateBillFormat: the machine number, serialized as machine_number, plus the format
 * entries.
 */
package com.welrolia.yescloudbill.api

import com.google.gson.annotations.SerializedName

data class BillFormatRequestModel(
    @SerializedName("machine_number")
    val machineNumber: Int,
    var data: List<BillFormatRequestData>
)
