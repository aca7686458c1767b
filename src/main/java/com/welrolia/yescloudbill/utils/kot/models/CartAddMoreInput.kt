/*
 * Carries several cart item inputs to add to a cart together.
 */
package com.welrolia.yescloudbill.utils.kot.models

data class CartAddMoreInput(val items: List<CartItemInput>)
