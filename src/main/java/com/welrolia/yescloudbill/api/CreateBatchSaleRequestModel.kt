/*
 * Request body that sends several Order objects together as one sales list.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Order

data class CreateBatchSaleRequestModel(val sales: List<Order>)
