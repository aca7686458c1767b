/*
 * Request body whose fields serialize under JSON keys mac_id and force.
 */
package com.welrolia.yescloudbill.api

import com.google.gson.annotations.SerializedName

data class TerminalAttachRequestModel(
    @SerializedName("mac_id") val uniqueId: String,
    @SerializedName("force") val force: Boolean
)
