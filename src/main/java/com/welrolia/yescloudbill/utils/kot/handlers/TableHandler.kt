/*
 * Lists KOT tables for GET /tables after an authCheck; other paths and methods return null.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.TablesKotResponse
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method

internal object TableHandler {
    fun serve(session: IHTTPSession): BaseKotResponse? {
        ServerUtils.authCheck(session)
        return when (session.uri) {
            "/tables" -> handleTables(session)
            else -> null
        }
    }

    private fun handleTables(session: IHTTPSession): BaseKotResponse? {
        if (session.method != Method.GET) return null
        // A null from getTables is replaced by an empty list, so the reply always carries a list.
        val tables = KotManager.getTables() ?: listOf()
        return TablesKotResponse(tables, "Tables list")
    }
}
