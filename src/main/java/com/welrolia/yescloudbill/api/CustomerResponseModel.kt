/*
 * Response carrying exactly one non-null Customer in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Customer

data class CustomerResponseModel(
    var data: Customer
) : BaseResponseModel() {
}
