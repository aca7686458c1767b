/*
 * Success response whose data is a list of KotOrder, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

class OrderListKotResponse(val data: List<KotOrder>, message: String) :
    SuccessKotResponse(message)
