/*
 * Success response whose data is a list of Item, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Item

class ItemsKotResponse(val data: List<Item>, message: String) : SuccessKotResponse(message)
