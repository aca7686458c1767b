/*
 * Holds the shop profile that Gson deserializes. SerializedName maps the snake_case JSON keys onto
 * the properties. Each feature validity is a nullable date.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ShopProfile(
    val id : Int,
    @SerializedName("mobile_no")
    val mobileNo : String,
    @SerializedName("shop_name")
    val shopName: String,
    @SerializedName("subscription_end_date")
    val licenceValidity: Date?,
    @SerializedName("kot_validity")
    val kotValidity: Date?,
    @SerializedName("image_support_validity")
    val imageSupportValidity: Date?,
    @SerializedName("rt_sales_sync_interval")
    val realTimeSaleSyncInterval: Int,
    @SerializedName("smart_scale_validity")
    val smartScaleValidity: Date?,
    @SerializedName("expense_validity")
    val expenseValidity: Date?,
    @SerializedName("bluetooth_scale_validity")
    val bluetoothScaleValidity: Date?,
    @SerializedName("customer_support_validity")
    val customerSupportValidity: Date?,
    val dealer : String,
    val currency : String,
    ) {
    /**
     * Fills the strings with empty values, the sync interval and id with 0, and every validity
     * date with null.
     */
    constructor() : this(
        0,
        "",
        "",
        null, null, null, 0, null, null, null, null,
        "",
        ""

    )
}
