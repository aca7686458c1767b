/*
 * Response carrying an optional BillFormat in data, which stays null when absent.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.managers.print.format.BillFormat

data class BillFormatResponseModel(
    var data: BillFormat? = null
) : BaseResponseModel()
