/*
 * Serves the cart endpoints for authenticated sales people. serve runs authCheck once, then
 * dispatches on the exact path or on a numeric id taken from /carts/{id}, /carts/{id}/items or
 * /carts/{id}/re-print. Cart creation and item addition both parse a JSON body and resolve every
 * item id through ItemManager before touching any cart. They then add items through CartManager
 * and print a KOT via KotManager. Exceptions thrown while building or printing become a 400
 * response carrying the exception message, and unmatched paths or methods return null.
 */
package com.welrolia.yescloudbill.utils.kot.handlers

import android.content.Context
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.utils.kot.ServerUtils
import com.welrolia.yescloudbill.utils.kot.models.BaseKotResponse
import com.welrolia.yescloudbill.utils.kot.models.CartAddMoreInput
import com.welrolia.yescloudbill.utils.kot.models.CartInput
import com.welrolia.yescloudbill.utils.kot.models.CartItemProcessedInput
import com.welrolia.yescloudbill.utils.kot.models.CartKotResponse
import com.welrolia.yescloudbill.utils.kot.models.CartsKotResponse
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import java.io.IOException

internal object CartHandler {
    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun serve(context: Context, session: IHTTPSession): BaseKotResponse? {
        val salesPerson = ServerUtils.authCheck(session)
        // This when produces no value, so a /carts request with a method other than POST or GET
        // falls through to the null at the end.
        when {
            session.uri == "/carts" -> {
                if (session.method == Method.POST)
                    return handleCreateCart(context, session, salesPerson)
                if (session.method == Method.GET)
                    return handleGetCarts(salesPerson)
            }
            // matchEntire must cover the whole URI, so /carts/7 matches this branch but
            // /carts/7/items does not and drops to the next one.
            Regex("/carts/([0-9]*)").matchEntire(session.uri) != null -> {
                val id = Regex("/carts/([0-9]*)")
                    .matchEntire(session.uri)!!
                    .groupValues[1]
                    .toInt()
                return handleGetCartDetails(session, salesPerson, id)
            }
            Regex("/carts/([0-9]*)/items").matchEntire(session.uri) != null -> {
                val id = Regex("/carts/([0-9]*)/items")
                    .matchEntire(session.uri)!!
                    .groupValues[1]
                    .toInt()
                return handleAddItemsToCart(context, session, salesPerson, id)
            }
            Regex("/carts/([0-9]*)/re-print").matchEntire(session.uri) != null -> {
                val id = Regex("/carts/([0-9]*)/re-print")
                    .matchEntire(session.uri)!!
                    .groupValues[1]
                    .toInt()
                return handleKotReprint(context, session, salesPerson, id)
            }
        }
        return null
    }

    private fun handleGetCarts(salesPerson: SalesPerson): BaseKotResponse {
        val carts = CartManager.getCartsByWaiter(salesPerson)
        return CartsKotResponse(carts, "Carts list")
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    private fun handleCreateCart(context: Context, session: IHTTPSession, salesPerson: SalesPerson): BaseKotResponse {
        val body = HashMap<String, String>()
        session.parseBody(body)
        val cartInput = ServerUtils.gson.fromJson(body["postData"], CartInput::class.java)
        val allItems = cartInput.items
            ?: return BaseKotResponse(400, "Invalid items provided")

        // map is inline, so the return inside the lambda leaves handleCreateCart itself. With item
        // ids 3 and 99, where 99 is unknown, the reply is 400 "Invalid item id '99' provided" and
        // no cart is created, because addCart runs only after this loop.
        val items = allItems.map { cartItemInput ->
            val item = ItemManager.getItem(cartItemInput.itemId)
                ?: return BaseKotResponse(400, "Invalid item id '${cartItemInput.itemId}' provided")
            CartItemProcessedInput(
                item,
                cartItemInput.quantity,
                cartItemInput.note
            )
        }

        return try {
            val cart = CartManager.addCart(false)
            // When getTable gives null the chair lookup is skipped, so kotChair is only set from a
            // table that was found.
            val table = KotManager.getTable(cartInput.tableId)
            cart.kotTable = table
            if (table != null)
                cart.kotChair = KotManager.getTableChair(table, cartInput.chairId)
            // A missing customer in the input keeps whatever customer the new cart already has.
            if (cartInput.customer != null) {
                cart.customer = cartInput.customer
            }
            cart.waiter = salesPerson
            cart.orderType = cartInput.orderType
            items.forEach {
                CartManager.addToCart(cart, it.item, it.quantity, it.note, false)
            }
            // save is called before printKot, so an exception from printing still becomes a 400
            // reply after that save has run.
            cart.save()
            KotManager.printKot(context, cart)
            CartKotResponse(cart, "Cart created")
        } catch (e: Exception) {
            BaseKotResponse(400, e.message ?: "Error creating cart")
        }
    }

    private fun handleGetCartDetails(session: IHTTPSession, salesPerson: SalesPerson, id: Int): BaseKotResponse? {
        if (session.method != Method.GET) return null
        val cart = CartManager.getCart(id) ?: return BaseKotResponse(404, "Not found")
        return CartKotResponse(cart, "Cart details")
    }

    private fun handleKotReprint(
        context: Context,
        session: IHTTPSession,
        salesPerson: SalesPerson,
        id: Int
    ): BaseKotResponse? {
        if (session.method != Method.GET) return null
        val cart = CartManager.getCart(id) ?: return BaseKotResponse(404, "Not found")
        KotManager.rePrintKot(context, cart)
        return BaseKotResponse(200, "Success")
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    private fun handleAddItemsToCart(
        context: Context,
        session: IHTTPSession,
        salesPerson: SalesPerson,
        id: Int
    ): BaseKotResponse? {
        if (session.method != Method.POST) return null
        // The cart lookup comes before the body is read, so an unknown id answers 404 without
        // parsing any input.
        val cart = CartManager.getCart(id) ?: return BaseKotResponse(404, "Not found")
        val body = HashMap<String, String>()
        session.parseBody(body)
        val allItems = ServerUtils.gson.fromJson(body["postData"], CartAddMoreInput::class.java).items
        // As in handleCreateCart, the first unknown item id returns 400 from this method before
        // any item is added to the cart.
        val items = allItems.map { cartItemInput ->
            val item = ItemManager.getItem(cartItemInput.itemId)
                ?: return BaseKotResponse(400, "Invalid item id '${cartItemInput.itemId}' provided")
            CartItemProcessedInput(
                item,
                cartItemInput.quantity,
                cartItemInput.note
            )
        }

        return try {
            items.forEach {
                CartManager.addToCart(cart, it.item, it.quantity, it.note, false)
            }
            KotManager.printKot(context, cart)
            BaseKotResponse(200, "Success")
        } catch (e: Exception) {
            BaseKotResponse(400, e.message ?: "Error creating cart")
        }
    }
}
