/*
 * Answers GET /categories with the category list from ItemManager after an authCheck on the
 * session; other paths and methods return null.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.CategoriesKotResponse
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method

internal object CategoryHandler {
    fun serve(session: IHTTPSession): BaseKotResponse? {
        // The resolved sales person is not used, and the call runs before any path matching.
        ServerUtils.authCheck(session)
        return when (session.uri) {
            "/categories" -> handleCategories(session)
            else -> null
        }
    }

    private fun handleCategories(session: IHTTPSession): BaseKotResponse? {
        if (session.method != Method.GET) return null

        val categories = ItemManager.categories
        return CategoriesKotResponse(categories, "Category list")
    }
}
