/*
 * Success response that carries a ShopProfile as its data along with the message.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.ShopProfile

class ShopDetailsKotResponse(val data: ShopProfile, message: String): SuccessKotResponse(message)
