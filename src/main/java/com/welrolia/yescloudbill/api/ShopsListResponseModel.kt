/*
 * Response model carrying a list of shop profiles in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.ShopProfile

data class ShopsListResponseModel(
    var data: List<ShopProfile>
) : BaseResponseModel(null, null)
