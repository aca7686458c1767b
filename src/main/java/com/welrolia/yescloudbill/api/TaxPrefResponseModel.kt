/*
 * Response model holding optional TaxManager tax preference data, null by default.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.managers.TaxManager

data class TaxPrefResponseModel(
    var data: TaxManager.TaxPrefData? = null
) : BaseResponseModel(null, null)
