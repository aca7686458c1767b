/*
 * Describes a new cart: optional items, table and chair ids, order type and customer.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Customer

data class CartInput(
    val items: List<CartItemInput>?,
    val tableId: Int,
    val chairId: Int,
    val orderType: String?,
    val customer: Customer?
)
