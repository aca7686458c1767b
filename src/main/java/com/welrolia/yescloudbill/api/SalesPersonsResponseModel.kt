/*
 * Response carrying the list of sales persons in data, extending BaseResponseModel.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

data class SalesPersonsResponseModel(var data: List<SalesPerson>): BaseResponseModel()
