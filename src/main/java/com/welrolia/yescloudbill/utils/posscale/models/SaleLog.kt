/*
 * Mutable record of one sold line; discount defaults to zero when omitted.
 */
package com.welrolia.yescloudbill.utils.posscale.models

data class SaleLog(
    var subId: Int,
    var uid: Int,
    var plu: Int,
    var qty: Float,
    var price: Float,
    var total: Float,
    var tax: Float,
    var cess: Float,
    var discount: Float = 0F
)
