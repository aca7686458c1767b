/*
 * Returns a fixed 200 "Success" response for any session, with no authentication or routing.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import fi.iki.elonen.NanoHTTPD.IHTTPSession

internal object HealthHandler {
    fun serve(session: IHTTPSession): BaseKotResponse {
        return BaseKotResponse(200, "Success")
    }
}
