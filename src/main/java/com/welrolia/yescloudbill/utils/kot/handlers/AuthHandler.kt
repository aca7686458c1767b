/*
 * Authenticates sales people over HTTP. serve routes the login and logout paths and returns null
 * for any other path. handleLogin checks posted JSON credentials against the stored sales person
 * and makes sure that person has a token. handleLogout clears the token of whichever sales person
 * authCheck resolves from the session.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.AuthCredentials
import com.welrolia.yescloudbill.utils.kot.models.AuthKotResponse
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import java.io.IOException

internal object AuthHandler {
    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun serve(session: IHTTPSession): BaseKotResponse? {
        return when (session.uri) {
            "/auth/login" -> handleLogin(session)
            "/auth/logout" -> handleLogout(session)
            else -> null
        }
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    private fun handleLogin(session: IHTTPSession): BaseKotResponse? {
        // Any other method yields null, the same result as an unmatched path.
        if (session.method != Method.POST) return null
        val body = HashMap<String, String>()
        // NanoHTTPD stores a raw non-form request body under the "postData" key, which the next
        // step parses as JSON.
        session.parseBody(body)
        val credentials: AuthCredentials = ServerUtils.gson.fromJson(
            body["postData"],
            AuthCredentials::class.java
        )
        val salesPerson = SalespersonManager.getSalesPersonByUsername(credentials.username)
        if (salesPerson == null) {
            return BaseKotResponse(401, "Sales person not found")
        } else if (salesPerson.password != credentials.password) {
            return BaseKotResponse(401, "Invalid username or password")
        }

        // A token is generated only when missing, so a second login keeps the existing token
        // instead of replacing it.
        if (salesPerson.authToken == null)
            SalespersonManager.generateAuthTokenForSalesPerson(salesPerson)

        return AuthKotResponse(salesPerson, "Success")
    }

    private fun handleLogout(session: IHTTPSession): BaseKotResponse {
        // There is no method check here, so any HTTP method on /auth/logout clears the token.
        val salesPerson = ServerUtils.authCheck(session)
        SalespersonManager.removeAuthTokenForSalesPerson(salesPerson)
        return BaseKotResponse(200, "Success")
    }
}
