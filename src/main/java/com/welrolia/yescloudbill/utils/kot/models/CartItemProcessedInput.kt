/*
 * Cart line holding a full Item instead of an id; the item can be reassigned.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Item

data class CartItemProcessedInput(var item: Item, val quantity: Float, val note: String)
