/*
 * Success response whose data is a single Cart, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Cart

class CartKotResponse(val data: Cart, message: String) : SuccessKotResponse(message)
