/*
 * Response wrapping a single HighestBillNoData payload in read-only data.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.HighestBillNoData

class HighestBillNoResponse(val data: HighestBillNoData) : BaseResponseModel()
