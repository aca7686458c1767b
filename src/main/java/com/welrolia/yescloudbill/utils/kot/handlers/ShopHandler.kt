/*
 * Returns the shop profile for GET /shops/details after an authCheck on the session; other paths
 * and methods return null.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.ShopDetailsKotResponse
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method

internal object ShopHandler {
    fun serve(session: IHTTPSession): BaseKotResponse? {
        ServerUtils.authCheck(session)
        return when (session.uri) {
            "/shops/details" -> handleShopDetails(session)
            else -> null
        }
    }

    private fun handleShopDetails(session: IHTTPSession): BaseKotResponse? {
        if (session.method != Method.GET) return null
        // When ShopManager holds no profile, the reply is 404 "Not Found" instead of an empty
        // profile.
        val shopProfile = ShopManager.shopProfile ?: return BaseKotResponse(404, "Not Found")
        return ShopDetailsKotResponse(shopProfile, "Shop Profile")
    }
}
