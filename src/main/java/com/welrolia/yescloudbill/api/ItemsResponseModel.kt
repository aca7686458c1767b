/*
 * Response carrying a mutable ArrayList of Item objects in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Item

data class ItemsResponseModel(
    var data: ArrayList<Item>
) : BaseResponseModel() {
}
