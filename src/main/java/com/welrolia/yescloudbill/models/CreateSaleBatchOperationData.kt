/*
 * Gson shape of a batch sale result listing succeeded entries as strings and failures with bill_no
 * and error.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

data class CreateSaleBatchOperationData(
    val failed: List<Failed>,
    val succeeded: List<String>
) {
    data class Failed(
        @SerializedName("bill_no")
        val billNo: String,
        val error: String
    )
}
