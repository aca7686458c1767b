/*
 * Holds one permission string for each area of the app, from customers to users, and Gson maps
 * each field from its snake_case JSON key.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

/**
 * The values are kept as raw strings, and nothing here checks or parses them.
 */
data class Permissions(val id: Int, @SerializedName("customers_permission") val customersPermission: String, @SerializedName("damage_permission") val damagePermission: String, @SerializedName("devices_permission") val devicesPermission: String, @SerializedName("expense_permission") val expensePermission: String, @SerializedName("products_permission") val productsPermission: String, @SerializedName("purchase_permission") val purchasePermission: String, @SerializedName("reports_permission") val reportsPermission: String, @SerializedName("shop_permission") val shopPermission: String, @SerializedName("stock_permission") val stockPermission: String, @SerializedName("users_permission") val usersPermission: String)
