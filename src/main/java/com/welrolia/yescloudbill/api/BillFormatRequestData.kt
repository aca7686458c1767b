/*
 * One bill-format entry pairing an integer key with optional text.
 */
package com.welrolia.yescloudbill.api

data class BillFormatRequestData(
    val key: Int,
    val text: String?
)
