/*
 * Response carrying the list of payment modes in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.PaymentMode

data class PaymentModesResponseModel(var data: List<PaymentMode>): BaseResponseModel()
