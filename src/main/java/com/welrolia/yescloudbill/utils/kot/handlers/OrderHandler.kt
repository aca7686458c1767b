/*
 * Serves the order endpoints for authenticated sales people. /orders branches by method into
 * listing today's orders or creating one from an existing cart, and /orders/{id}/ returns a single
 * order. Creation reads a JSON body, refuses carts that already have an order, and delegates to
 * CartManager.createOrderForCart. The boolean result of that call picks the success reply or the
 * 500 reply, and unmatched paths or methods give null.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import android.content.Context
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.OrderInput
import com.welrolia.yescloudbill.utils.kot.models.OrderKotResponse
import com.welrolia.yescloudbill.utils.kot.models.OrdersKotResponse
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.utils.kot.models.SuccessKotResponse
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import java.io.IOException

internal object OrderHandler {
    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun serve(context: Context, session: IHTTPSession): BaseKotResponse? {
        val salesPerson = ServerUtils.authCheck(session)
        return when {
            session.uri == "/orders" -> handleOrders(context, session, salesPerson)
            // matchEntire needs the trailing slash: /orders/12/ yields id 12, while /orders/12
            // matches no branch and returns null.
            Regex("/orders/([0-9]*)/").matchEntire(session.uri) != null -> {
                val id = Regex("/orders/([0-9]*)/")
                    .matchEntire(session.uri)!!
                    .groupValues[1]
                    .toInt()
                handleOrderDetails(session, salesPerson, id)
            }
            else -> null
        }
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    private fun handleOrders(context: Context, session: IHTTPSession, salesPerson: SalesPerson): BaseKotResponse? {
        if (session.method == Method.POST)
            return handleCreateOrder(context, session, salesPerson)
        if (session.method == Method.GET)
            return handleGetOrders(salesPerson)
        return null
    }

    private fun handleGetOrders(salesPerson: SalesPerson): BaseKotResponse {
        // The copies link order -> cart -> order; the cart's back link is cut so the JSON has no cycle.
        val orders = OrderManager.getOrdersOfToday().onEach { it.cart?.order = null }
        return OrdersKotResponse(orders, "Orders list")
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    private fun handleCreateOrder(context: Context, session: IHTTPSession, salesPerson: SalesPerson): BaseKotResponse? {
        if (session.method != Method.POST) return null
        val body = HashMap<String, String>()
        session.parseBody(body)
        val postData = ServerUtils.gson.fromJson(body["postData"], OrderInput::class.java)
        // A cartId naming no cart answers 404 before the order check below is reached.
        val cart = CartManager.getCart(postData.cartId) ?: return BaseKotResponse(404, "Cart not found")
        // A cart already linked to an order gets 400, so a repeated request does not create a
        // second order for the same cart.
        if(cart.order != null) return BaseKotResponse(400, "Cart is not active, already created the order")
        // The discount comes from the request, while 0f and an empty list are passed as fixed
        // values. The order type falls back from the request to the cart and then to an empty
        // string: with no type in the request and "dine-in" on the cart, "dine-in" is passed.
        return if (CartManager.createOrderForCart(context, cart,
                postData.discount, 0f, listOf(),
                postData.orderType ?: cart.orderType ?: ""
        )) {
            SuccessKotResponse("Success")
        } else {
            BaseKotResponse(500, "Failed to create order")
        }
    }

    private fun handleOrderDetails(session: IHTTPSession, salesPerson: SalesPerson, id: Int): BaseKotResponse? {
        // Only GET is served, and an id with no matching order gives 404.
        if (session.method != Method.GET) return null
        val order = OrderManager.getOrder(id) ?: return BaseKotResponse(404, "Not found")
        return OrderKotResponse(order, "Order details")
    }
}
