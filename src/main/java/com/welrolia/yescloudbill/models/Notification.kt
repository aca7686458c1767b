/*
 * A notification filled from JSON, where created_at maps to createdAt; title and read may be null.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Notification(

    var id: Int,

    @SerializedName("created_at")
    var createdAt: Date,

    var title: String? = null,
    var message: String,
    var read: Boolean? = null

)
