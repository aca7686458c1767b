/*
 * Helpers for KOT HTTP handlers that decode a JSON request body with Gson and resolve the calling
 * sales person from the authorization header.
 */
package com.welrolia.yescloudbill.utils.kot

import com.google.gson.Gson
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import fi.iki.elonen.NanoHTTPD

import java.util.HashMap

object ServerUtils {
    private const val AUTHORIZATION_HEADER = "authorization"

    val gson: Gson = GsonHelper.createGson()

    inline fun <reified T> getBody(session: NanoHTTPD.IHTTPSession): T? {
        val map: MutableMap<String, String> = HashMap()
        session.parseBody(map)
        // NanoHTTPD puts a non-form POST body under postData; if it is absent, fromJson gets null
        // and returns null.
        val postData = map["postData"]

        return gson.fromJson(postData, T::class.java)
    }

    fun authCheck(session: NanoHTTPD.IHTTPSession): SalesPerson {
        // NanoHTTPD lowercases header names; the token is matched as sent, and a missing header or
        // an unknown token throws.
        val token = session.headers[AUTHORIZATION_HEADER] ?: throw NotAuthorisedExceptions()
        return SalespersonManager.getSalesPersonByAuthToken(token) ?: throw NotAuthorisedExceptions()
    }
}
