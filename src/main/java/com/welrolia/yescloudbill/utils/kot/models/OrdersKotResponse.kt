/*
 * Success response whose data is a list of Order, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Order

class OrdersKotResponse(val data: List<Order>, message: String) : SuccessKotResponse(message)
