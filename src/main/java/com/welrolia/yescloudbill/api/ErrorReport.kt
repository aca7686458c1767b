/*
 * Error details with shop, version and flavour; three fields use snake_case names, shopId
 * nullable.
 */
package com.welrolia.yescloudbill.api

import com.google.gson.annotations.SerializedName

data class ErrorReport(
    val error: String,
    @SerializedName("shop_id")
    val shopId: Int?,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("app_flavour")
    val flavour: String
)
