/*
 * Amount paid through one payment mode, keyed by mode_id in JSON.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

class PaymentModeData(@SerializedName("mode_id") val modeId: Int, val name: String, var amount: Float)
