/*
 * Response carrying the shop profile in data, extending BaseResponseModel.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.ShopProfile

data class ShopProfileResponseModel(var data: ShopProfile): BaseResponseModel()
