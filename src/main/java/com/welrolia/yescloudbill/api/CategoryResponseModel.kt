/*
 * Response carrying exactly one non-null Category in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Category

data class CategoryResponseModel(
    var data: Category
) : BaseResponseModel() {
}
