package com.welrolia.yescloudbill.api

/**
 * Common part of every backend response. ApiHelper accepts only status 200 and shows message
 * otherwise. The defaults let Gson leave missing keys null.
 */
open class BaseResponseModel(
    var status: Int? = null,
    var message: String? = null
)
