/*
 * Success response whose data is a single Order, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Order

class OrderKotResponse(val data: Order, message: String) : SuccessKotResponse(message)
