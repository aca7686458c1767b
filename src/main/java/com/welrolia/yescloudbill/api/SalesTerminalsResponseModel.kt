/*
 * Response carrying the list of sales terminals in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Terminal

data class SalesTerminalsResponseModel(var data: List<Terminal>): BaseResponseModel()
