/*
 * Holds a bill format, plan name and amount, together with the iat, exp and iss values.
 */
package com.welrolia.yescloudbill.models

import com.welrolia.yescloudbill.managers.print.format.BillFormat

data class OfflineLicenceData(
    val billFormat: BillFormat,
    val planName: String,
    val amount: Double,
    val iat: Long,
    val exp: Long,
    val iss: String
)
