/*
 * Response carrying exactly one non-null Item in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Item

data class ItemResponseModel(
    var data: Item
) : BaseResponseModel() {
}
