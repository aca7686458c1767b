/*
 * Checkout request: cart id, discount, an amount per tender type and an optional order type.
 */
package com.welrolia.yescloudbill.utils.kot.models

data class OrderInput(
    val cartId: Int,
    val discount: Float,
    val tenderCash: Float,
    val tenderCard: Float,
    val tenderCoupon: Float,
    val tenderUpi: Float,
    val orderType: String?
)
