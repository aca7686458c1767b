/*
 * Response returning the created Shift in data, extending BaseResponseModel.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Shift

data class ShiftCreateResponseModel (var data: Shift): BaseResponseModel()
