/*
 * Lists items for GET /items after an authCheck, optionally narrowed to one category by a query
 * parameter.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.ItemsKotResponse
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method

internal object ItemHandler {
    fun serve(session: IHTTPSession): BaseKotResponse? {
        ServerUtils.authCheck(session)
        return when (session.uri) {
            "/items" -> handleItems(session)
            else -> null
        }
    }

    private fun handleItems(session: IHTTPSession): BaseKotResponse? {
        if (session.method != Method.GET) return null

        // A missing or non-numeric categoryId becomes null. For example, ?categoryId=4 lists
        // category 4, while ?categoryId=abc or no parameter at all lists every item.
        val categoryId = session.parms["categoryId"]?.toIntOrNull()
        val items =  if (categoryId == null)
            ItemManager.getItems()
        else
            ItemManager.getItemsOfCategory(categoryId)

        return ItemsKotResponse(items, "Items list")
    }
}
