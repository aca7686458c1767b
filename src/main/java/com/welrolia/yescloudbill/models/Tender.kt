/*
 * Pairs a payment mode, read from the "payment_mode" key, with an amount that can change later.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

class Tender(
    @SerializedName("payment_mode")
    val paymentMode: PaymentMode, var amount: Float
)
