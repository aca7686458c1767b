/*
 * Mutable terminal record whose snake_case JSON keys map to camelCase properties through Gson
 * annotations; every property except id defaults to null.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only id must be given at construction; the rest can be filled in afterwards because every
 * property is var.
 */
data class Terminal(
    var id: Int,
    var name: String? = null,
    var type: String? = null,
    var location: String? = null,
    @SerializedName("mac_id")
    var macId: String? = null,
    @SerializedName("is_active")
    var isActive: Boolean? = null,
    @SerializedName("disconnected_at")
    var disconnectedAt: Date? = null,
    @SerializedName("auth_token")
    var authToken: String? = null,
    @SerializedName("access_code")
    var accessCode: String? = null,
    @SerializedName("admin_code")
    var adminCode: String? = null
)
