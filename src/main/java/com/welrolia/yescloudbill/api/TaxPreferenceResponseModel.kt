/*
 * Response model holding one integer gst_preference besides the base fields.
 */
package com.welrolia.yescloudbill.api

data class TaxPreferenceResponseModel(
    var gst_preference: Int
) : BaseResponseModel(null, null)
