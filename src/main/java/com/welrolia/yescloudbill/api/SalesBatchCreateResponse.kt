/*
 * Response carrying the result of creating a sale batch in data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.CreateSaleBatchOperationData

class SalesBatchCreateResponse(val data: CreateSaleBatchOperationData): BaseResponseModel()
