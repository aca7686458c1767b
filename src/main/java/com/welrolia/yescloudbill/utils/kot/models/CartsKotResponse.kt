/*
 * Success response whose data is a list of Cart, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Cart

class CartsKotResponse(val data: List<Cart>, message: String) : SuccessKotResponse(message)
