/*
 * Response carrying a read-only list of Customer objects in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Customer

data class CustomersResponseModel(var data: List<Customer>) : BaseResponseModel() {
}
