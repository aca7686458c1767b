/*
 * Response model carrying a TerminalSettings object in its data field.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.TerminalSettings

data class TerminalSettingsResponseModel(
    var data: TerminalSettings
) : BaseResponseModel(null, null)
