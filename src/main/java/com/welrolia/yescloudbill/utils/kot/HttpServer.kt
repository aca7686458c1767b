/*
 * Runs an embedded NanoHTTPD server that routes each request by its first path segment to a
 * handler object and returns the result as JSON. Every reply goes out with HTTP status 200; the
 * real status and message live inside the serialized BaseKotResponse. A null handler result or an
 * unknown segment yields a 404 body, NotAuthorisedExceptions yields 401, and any other exception
 * yields 500 with its message. Most private serverEndPoint methods check the HTTP method, parse a
 * POST body and return a fixed BaseKotResponse, answering 400 for other methods.
 */
package com.welrolia.yescloudbill.utils.kot

import android.content.Context
import com.welrolia.yescloudbill.helpers.GsonHelper
import com.welrolia.yescloudbill.utils.kot.handlers.AuthHandler
import com.welrolia.yescloudbill.utils.kot.handlers.CartHandler
import com.welrolia.yescloudbill.utils.kot.handlers.CategoryHandler
import com.welrolia.yescloudbill.utils.kot.handlers.HealthHandler
import com.welrolia.yescloudbill.utils.kot.handlers.ItemHandler
import com.welrolia.yescloudbill.utils.kot.handlers.OrderHandler
import com.welrolia.yescloudbill.utils.kot.handlers.ShopHandler
import com.welrolia.yescloudbill.utils.kot.handlers.TableHandler
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.OrderListKotResponse
import com.welrolia.yescloudbill.utils.kot.models.input.OrderInput
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.util.HashMap

class HttpServer constructor(
    val context: Context,
    hostname: String,
    port: Int,
) : NanoHTTPD(hostname, port) {

    /**
     * One Gson instance serves all requests, so serialization is configured in a single place by
     * GsonHelper.
     */
    private val gson = GsonHelper.createGson()

    /**
     * An IOException from binding the socket is printed and not rethrown, so start returns
     * normally whether or not the server is listening.
     */
    override fun start() {
        try {
            super.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun serve(session: IHTTPSession): Response {
        return try {
            val path = session.uri
            // The URI starts with a slash, so "/items/5" splits into ["", "items", "5"] and the
            // endpoint is segments[1]; "/" gives ["", ""] and falls through to the not-found
            // branch.
            val segments = path.split("/")

            // at least two segments are required
            if (segments.size > 1) {
                // Lowercased, so "/Items" and "/items" reach the same handler.
                val endPoint = segments[1].lowercase()
                toResponse(
                    when (endPoint) {
                        "health" -> {
                            HealthHandler.serve(session)
                        }

                        "auth" -> {
                            AuthHandler.serve(session)
                        }

                        "carts" -> {
                            CartHandler.serve(context, session)
                        }

                        "items" -> {
                            ItemHandler.serve(session)
                        }

                        "categories" -> {
                            CategoryHandler.serve(session)
                        }

                        "orders" -> {
                            OrderHandler.serve(context, session)
                        }

                        "tables" -> {
                            TableHandler.serve(session)
                        }

                        "shops" -> {
                            ShopHandler.serve(session)
                        }

                        else -> {
                            null
                        }
                    } ?: getNotFoundResponse(session)
                )
            } else {
                // Only a URI without any slash reaches this branch.
                toResponse(BaseKotResponse(404, "Welrolia POS server."))
            }
        } catch (exceptions: NotAuthorisedExceptions) {
            toResponse(BaseKotResponse(401, "Not authorised"))
        } catch (e: Exception) {
            toResponse(BaseKotResponse(500, e.localizedMessage ?: "error"))
        }
    }

    private fun getNotFoundResponse(session: IHTTPSession): BaseKotResponse
        = BaseKotResponse(404, "\"${session.method}: ${session.uri}\" does not exists.")

    /**
     * The HTTP status is always OK; clients must read the status field inside the JSON body.
     */
    private fun toResponse(response: BaseKotResponse): Response
        = Response(
            Response.Status.OK,
            "application/json",
            gson.toJson(response)
        )

    private fun serverEndPointOrderBill(session: IHTTPSession): BaseKotResponse {
        if (session.method == Method.POST) {
            val postBodyMap = HashMap<String, String>()
            try {
                // parseBody fills the map, and NanoHTTPD stores a raw non-form POST body under the
                // "postData" key.
                session.parseBody(postBodyMap)
            } catch (e: IOException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            } catch (e: ResponseException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            }

            val postData = postBodyMap["postData"]
            // An absent parameter, or any value other than exactly "true", gives false.
            val noPrintKot = session.parms["no_print_kot"]?.equals("true") ?: false
            val response = BaseKotResponse()
            // Returns early when the freshly built default response carries a status other than
            // 200.
            if (response.status != 200) {
                return response
            }

            return BaseKotResponse(200, "TODO")
        } else {
            return BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }

    private fun serverEndPointBill(session: IHTTPSession): BaseKotResponse {
        return when (session.method) {

            Method.POST -> {
                val postBodyMap = HashMap<String, String>()
                try {
                    session.parseBody(postBodyMap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return BaseKotResponse(500, e.localizedMessage)
                } catch (e: ResponseException) {
                    e.printStackTrace()
                    return BaseKotResponse(500, e.localizedMessage)
                }

                //parameters
                val postData = postBodyMap["postData"]
                // Gson returns null for null input, so orderInput is null when no postData was
                // sent.
                val orderInput = gson.fromJson(postData, OrderInput::class.java)

                return BaseKotResponse(500, "TODO")
            }

            Method.GET -> {
                // parms holds the query parameters; the bearer value is echoed in the message
                // while the order list stays empty.
                if (session.parms.containsKey("bearer")) {
                    OrderListKotResponse(
                        emptyList(),
                        "Bill list of \'${session.parms["bearer"]}\'"
                    )
                } else {
                    BaseKotResponse(400, "Bearer Name not provided.")
                }
            }

            else -> BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }

    private fun serverEndPointOrderUpdate(session: IHTTPSession): BaseKotResponse {
        return if (session.method == Method.POST) {
            val postBodyMap = HashMap<String, String>()
            try {
                session.parseBody(postBodyMap)
            } catch (e: IOException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            } catch (e: ResponseException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            }

            //parameters
            val postData = postBodyMap["postData"]
            // Read the same way as no_print_kot: only the exact string "true" yields true.
            val isPrinterOnly = session.parms["no_print"]?.equals("true") ?: false


            BaseKotResponse(200, "test")
        } else {
            BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }


    private fun serverEndPointPrintBill(session: IHTTPSession): BaseKotResponse {
        return if (session.method == Method.POST) {
            val postBodyMap = HashMap<String, String>()
            try {
                session.parseBody(postBodyMap)
            } catch (e: IOException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            } catch (e: ResponseException) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            }

            // Built with default values after a successful parse; the parsed body is not read.
            BaseKotResponse()
        } else {
            BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }


    private fun serverEndPointPrintKot(session: IHTTPSession): BaseKotResponse {
        return if (session.method == Method.POST) {
            val postBodyMap = HashMap<String, String>()
            try {
                session.parseBody(postBodyMap)
            } catch (e: Exception) {
                e.printStackTrace()
                return BaseKotResponse(500, e.localizedMessage)
            }

            //parameters
            val postData = postBodyMap["postData"]
            BaseKotResponse()
        } else {
            BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }

    private fun serverEndPointSyncServer(session: IHTTPSession): BaseKotResponse {
        // Only GET is accepted, and it returns a success message without doing any further work.
        return if (session.method == Method.GET) {
            BaseKotResponse(
                200,
                "Server sync request registered successfully."
            )
        } else {
            BaseKotResponse(400, getUnsupportedMethodMesage(session))
        }
    }

    /**
     * Shared 400 message for endpoints that receive an HTTP method they do not handle.
     */
    private fun getUnsupportedMethodMesage(session: IHTTPSession)
        = "Un supported method '${session.method}'"
}
