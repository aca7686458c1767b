/*
 * Response carrying a mutable ArrayList of Category objects in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Category

data class CategoriesResponseModel(var data: ArrayList<Category>) : BaseResponseModel() {
}
