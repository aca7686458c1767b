/*
 * User profile mapped from snake_case JSON keys, where last name and permissions may be null.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

data class UserProfile(
    val id: Int,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String?,
    @SerializedName("shop_permissions")
    val permissions: Permissions?
) {
    /**
     * Gives a blank profile: id 0, empty first and last names and null permissions.
     */
    constructor() : this(0, "", "", null)
}
