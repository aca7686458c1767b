/*
 * Declares one method through which implementers hand over a Cart.
 */
package com.welrolia.yescloudbill.utils

import com.welrolia.yescloudbill.models.Cart

interface GetCartAdapter {
    fun getCart(): Cart
}
