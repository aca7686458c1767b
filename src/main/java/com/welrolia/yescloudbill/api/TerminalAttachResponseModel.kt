/*
 * Response model carrying a Terminal object in its data field.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Terminal

data class TerminalAttachResponseModel(
    var data: Terminal
) : BaseResponseModel(null, null)
