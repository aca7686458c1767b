/*
 * Success response whose data is a list of Category, with the message passed upward.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.welrolia.yescloudbill.models.Category

class CategoriesKotResponse(val data: List<Category>, message: String) :
    SuccessKotResponse(message)
