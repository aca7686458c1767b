/*
 * One requested cart line: item id, a quantity that may be fractional, and a note.
 */
package com.welrolia.yescloudbill.utils.kot.models

data class CartItemInput(val itemId: Int, val quantity: Float, val note: String)
