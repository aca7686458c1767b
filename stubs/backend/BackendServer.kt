// Stand-in for the app's backend REST API (api/ApiService), which cannot be reached here: a small
// HTTP server on 127.0.0.1 (port chosen at start) over the in-memory Store, one route per ApiService
// endpoint. Answers use the app's envelope {status, message, data}. A refusal the app shows (wrong
// password, unknown id, not enough stock, ...) is HTTP 200 with an envelope status other than 200,
// since ApiHelper reads the message only from a 2xx body; a missing or unknown token is HTTP 401 and
// a shop the caller may not use is HTTP 403 (ApiHelper treats both as an expired session).
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendServer(var store: Store = Store.fromSeed()) {

    /** status goes into the envelope; http is the HTTP status code of the answer. */
    class Refusal(val status: Int, message: String, val http: Int = 200) : Exception(message)

    class Call(
        val params: List<String>,
        val query: Map<String, String>,
        val body: JsonElement?,
        val user: User?,
        val session: Store.TerminalSession?,
        private val shopOrNull: Shop?
    ) {
        val shop: Shop get() = shopOrNull!!
        val optionalShop: Shop? get() = shopOrNull
        val obj: JsonObject get() = body as? JsonObject ?: throw Refusal(400, "A JSON object body is required")
        fun intParam(i: Int): Int = params[i].toInt()
    }

    private enum class ShopNeed { NONE, OPTIONAL, REQUIRED }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val shop: ShopNeed, val handler: (Call) -> JsonObject)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun start(): BackendServer {
        server.executor = executor
        server.createContext("/api/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---------------------------------------------------------------- route table

    private fun route(method: String, path: String, auth: Boolean = true, shop: ShopNeed = ShopNeed.REQUIRED, handler: (Call) -> JsonObject) =
        Route(method, Regex(path.replace("{id}", "(\\d+)").replace("{s}", "([^/]+)")), auth, shop, handler)

    private val routes = listOf(
        route("POST", "login/", auth = false, shop = ShopNeed.NONE) { login(it) },
        route("POST", "error/report/", shop = ShopNeed.OPTIONAL) { reportError(it) },
        route("GET", "user_profile/", shop = ShopNeed.OPTIONAL) { userProfile(it) },
        route("GET", "shops/", shop = ShopNeed.NONE) { c -> ok(list(c.user!!.shopPermissions.keys.mapNotNull { store.shops[it]?.profile })) },
        route("GET", "shop_profile/") { ok(it.shop.profile) },
        route("GET", "shops/settings/") { ok(it.shop.settings) },
        route("POST", "shops/settings/") { c -> c.obj.entrySet().forEach { (k, v) -> c.shop.settings.add(k, v) }; ok(c.shop.settings, "Settings updated") },
        route("GET", "items/") { ok(list(it.shop.items)) },
        route("POST", "items/") { createItem(it) },
        route("PUT", "items/") { c -> ok(merge(byId(c.shop.items, c.obj.int("id") ?: 0, "Item"), c.obj), "Item updated") },
        route("GET", "categories/") { ok(list(it.shop.categories)) },
        route("POST", "categories/") { createCategory(it) },
        route("PUT", "categories/{id}/") { c -> ok(merge(byId(c.shop.categories, c.intParam(0), "Category"), c.obj), "Category updated") },
        route("GET", "customers/") { ok(list(it.shop.customers)) },
        route("POST", "customers/") { createCustomer(it) },
        route("GET", "customers/mobile/{s}/") { c ->
            ok(c.shop.customers.firstOrNull { it.str("mobile") == c.params[0] } ?: throw Refusal(404, "No customer with mobile ${c.params[0]}"))
        },
        route("GET", "customers/{id}/") { c -> ok(byId(c.shop.customers, c.intParam(0), "Customer")) },
        route("PUT", "customers/{id}/") { editCustomer(it) },
        route("GET", "customers/{id}/journals/") { customerJournals(it) },
        route("POST", "customers/{id}/journals/") { addCustomerPayment(it) },
        route("POST", "sales/create/") { createSale(it) },
        route("POST", "sales/batch/") { createSalesBatch(it) },
        route("GET", "sales/highest-bill-no/") { highestBillNo(it) },
        route("GET", "kot/tables/") { ok(list(it.shop.kotTables)) },
        route("GET", "payment-modes/") { ok(list(it.shop.paymentModes)) },
        route("GET", "sales-persons/") { ok(list(it.shop.salesPersons)) },
        route("GET", "notifications/") { notifications(it) },
        route("POST", "notifications/{id}/read/") { c ->
            byId(c.shop.notifications, c.intParam(0), "Notification").addProperty("read", true)
            ok(null, "Notification marked as read")
        },
        route("GET", "kot/bill_format/") { ok(it.shop.billFormat) },
        route("POST", "machine/bill_format/") { updateBillFormat(it) },
        route("POST", "shifts/") { createShift(it) },
        route("PATCH", "shifts/{id}/close/") { closeShift(it) },
        route("GET", "terminals/") { c -> ok(list(c.shop.terminals.filter { t -> c.query["type"].let { it == null || t.str("type") == it } })) },
        route("PATCH", "terminals/{id}/attach/") { attachTerminal(it) },
        route("PATCH", "terminals/{id}/detach/") { detachTerminal(it) },
        route("POST", "expenses/") { createExpense(it) },
    )

    // ---------------------------------------------------------------- dispatch

    private fun handle(exchange: HttpExchange) {
        val (http, text) = synchronized(store) {
            val (http, body) = try {
                200 to dispatch(exchange)
            } catch (r: Refusal) {
                r.http to envelope(r.status, r.message ?: "Refused")
            } catch (e: NumberFormatException) {
                200 to envelope(400, "Malformed request: $e")
            } catch (e: IllegalStateException) {
                200 to envelope(400, "Malformed request: $e")
            } catch (e: Exception) {
                e.printStackTrace()
                500 to envelope(500, "Server error: $e")
            }
            http to gson.toJson(body)
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(http, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(exchange: HttpExchange): JsonObject {
        val path = exchange.requestURI.rawPath.removePrefix("/api/")
        val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) throw Refusal(404, "No such endpoint: /api/$path", 404)
        val (route, match) = matches.firstOrNull { it.first.method == exchange.requestMethod }
            ?: throw Refusal(405, "${exchange.requestMethod} is not allowed on /api/$path", 405)
        val bodyText = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (bodyText.isBlank()) null else try {
            JsonParser.parseString(bodyText)
        } catch (e: JsonParseException) {
            throw Refusal(400, "Malformed JSON body")
        }

        var user: User? = null
        var session: Store.TerminalSession? = null
        if (route.auth) {
            val parts = (exchange.requestHeaders.getFirst("Authorization") ?: "").trim().split(" ", limit = 2)
            val token = parts.getOrNull(1)?.trim()
            when (parts[0]) {
                "Token" -> user = store.userTokens[token]?.let { id -> store.users.firstOrNull { it.id == id } }
                "Terminal" -> {
                    session = store.terminalTokens[token]
                    user = session?.let { s -> store.users.firstOrNull { it.id == s.userId } }
                }
            }
            if (user == null) throw Refusal(401, "Invalid or missing token", 401)
        }

        var shop: Shop? = null
        if (route.shop != ShopNeed.NONE) {
            val header = exchange.requestHeaders.getFirst("shop-id")
            if (session != null) {
                if (header != null && header != session.shopId.toString()) throw Refusal(403, "This terminal belongs to another shop", 403)
                shop = store.shops[session.shopId]
            } else if (header != null) {
                val id = header.toIntOrNull()
                if (id == null || !user!!.shopPermissions.containsKey(id) || store.shops[id] == null)
                    throw Refusal(403, "No access to shop $header", 403)
                shop = store.shops[id]
            } else if (user != null && user.shopPermissions.size == 1) {
                // Before a shop is picked, a user of a single shop is served that shop.
                shop = store.shops[user.shopPermissions.keys.first()]
            }
            if (route.shop == ShopNeed.REQUIRED && shop == null) throw Refusal(400, "The shop-id header is required")
        }

        val params = match.groupValues.drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        return route.handler(Call(params, parseQuery(exchange.requestURI.rawQuery), body, user, session, shop))
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    // ---------------------------------------------------------------- handlers

    private fun login(c: Call): JsonObject {
        val username = c.obj.str("username")
        val password = c.obj.str("password")
        val user = store.users.firstOrNull { it.username.equals(username, ignoreCase = true) && it.password == password }
            ?: throw Refusal(400, "Invalid username or password")
        val token = store.newToken()
        store.userTokens[token] = user.id
        return ok(JsonObject().apply {
            addProperty("token", token)
            add("user", user.profile)
        }, "Logged in")
    }

    private fun reportError(c: Call): JsonObject {
        val report = c.obj
        if (report.str("error").isNullOrBlank()) throw Refusal(400, "error is required")
        report.addProperty("user_id", c.user!!.id)
        report.addProperty("received_at", now())
        store.errorReports.add(report)
        return ok(null, "Error reported")
    }

    private fun userProfile(c: Call): JsonObject {
        val user = c.user!!
        return ok(JsonObject().apply {
            addProperty("id", user.id)
            add("first_name", user.profile.get("first_name"))
            add("last_name", user.profile.get("last_name"))
            add("shop_permissions", c.optionalShop?.let { user.shopPermissions[it.id] })
        })
    }

    private fun createItem(c: Call): JsonObject {
        val item = c.obj
        if (item.str("name").isNullOrBlank()) throw Refusal(400, "Item name is required")
        val category = item.int("category") ?: 0
        if (category != 0) byId(c.shop.categories, category, "Category")
        item.addProperty("id", store.nextId { it.items })
        c.shop.items.add(item)
        return ok(item, "Item created")
    }

    private fun createCategory(c: Call): JsonObject {
        val category = c.obj
        if (category.str("name").isNullOrBlank()) throw Refusal(400, "Category name is required")
        category.addProperty("id", store.nextId { it.categories })
        c.shop.categories.add(category)
        return ok(category, "Category created")
    }

    private fun createCustomer(c: Call): JsonObject {
        val customer = c.obj
        val mobile = customer.str("mobile")
        if (mobile.isNullOrBlank()) throw Refusal(400, "Mobile number is required")
        if (c.shop.customers.any { it.str("mobile") == mobile }) throw Refusal(400, "A customer with mobile $mobile already exists")
        customer.addProperty("id", store.nextId { it.customers })
        customer.addProperty("balance", 0)
        if (!customer.has("points")) customer.addProperty("points", 0)
        if (!customer.has("is_active")) customer.addProperty("is_active", true)
        c.shop.customers.add(customer)
        return ok(customer, "Customer created")
    }

    /** The balance follows the journals, so an edit cannot set it. */
    private fun editCustomer(c: Call): JsonObject {
        val customer = byId(c.shop.customers, c.intParam(0), "Customer")
        val changes = c.obj
        val mobile = changes.str("mobile")
        if (mobile != null && c.shop.customers.any { it !== customer && it.str("mobile") == mobile })
            throw Refusal(400, "A customer with mobile $mobile already exists")
        changes.remove("balance")
        return ok(merge(customer, changes), "Customer updated")
    }

    private fun customerJournals(c: Call): JsonObject {
        val customer = byId(c.shop.customers, c.intParam(0), "Customer")
        val start = appTime(c.query["start_time"])
        val end = appTime(c.query["end_time"])
        val search = c.query["search"].orEmpty()
        val matching = c.shop.journals[customer.int("id")].orEmpty().filter { j ->
            val at = Instant.parse(j.str("created_at"))
            (start == null || !at.isBefore(start)) && (end == null || !at.isAfter(end)) &&
                (search.isBlank() || j.str("description").orEmpty().contains(search, ignoreCase = true))
        }.sortedByDescending { Instant.parse(it.str("created_at")) }
        val offset = c.query["offset"]?.toIntOrNull() ?: 0
        val limit = c.query["limit"]?.toIntOrNull() ?: matching.size
        return ok(list(matching.drop(offset).take(limit))).apply { addProperty("count", matching.size) }
    }

    private fun addCustomerPayment(c: Call): JsonObject {
        val customer = byId(c.shop.customers, c.intParam(0), "Customer")
        val amount = c.obj.num("credit") ?: 0.0
        if (amount <= 0) throw Refusal(400, "The payment amount must be more than 0")
        val note = c.obj.str("note")
        val journal = addJournal(c.shop, customer, null, Instant.now(), if (note.isNullOrBlank()) "Payment received" else note, 0.0, amount)
        journal.add("tenders", c.obj.get("tenders"))
        return ok(null, "Payment added")
    }

    /** A journal line moves the customer's balance by debit - credit (a sale's credit is its payable, its debit the part paid). */
    private fun addJournal(shop: Shop, customer: JsonObject, saleId: Int?, at: Instant, description: String, credit: Double, debit: Double): JsonObject {
        val balance = (customer.num("balance") ?: 0.0) - credit + debit
        customer.addProperty("balance", balance)
        val time = iso(at)
        val journal = JsonObject().apply {
            addProperty("id", store.nextId { s -> s.journals.values.flatten() })
            addProperty("sale_id", saleId)
            addProperty("created_at", time)
            addProperty("time", time)
            addProperty("description", description)
            addProperty("credit", credit)
            addProperty("debit", debit)
            addProperty("balance", balance)
        }
        shop.journals.getOrPut(customer.int("id")!!) { mutableListOf() }.add(journal)
        return journal
    }

    private fun saleProblem(shop: Shop, order: JsonObject): String? {
        if (order.str("bill_no").isNullOrBlank()) return "bill_no is required"
        val lines = order.get("items") as? JsonArray ?: return "The sale has no items"
        for (line in lines) {
            val id = line.asJsonObject.int("item_id") ?: 0
            if (shop.items.none { it.int("id") == id }) return "Item $id not found"
        }
        return null
    }

    private fun storeSale(shop: Shop, order: JsonObject) {
        val saleId = store.nextId { it.sales }
        order.addProperty("id", saleId)
        shop.sales.add(order)
        for (line in order.getAsJsonArray("items")) {
            val l = line.asJsonObject
            val item = shop.items.first { it.int("id") == l.int("item_id") }
            item.addProperty("stock", (item.num("stock") ?: 0.0) - (l.num("qty") ?: 0.0))
        }
        val buyer = order.get("customer") as? JsonObject ?: return
        val customer = shop.customers.firstOrNull { (buyer.int("id") ?: 0) != 0 && it.int("id") == buyer.int("id") }
            ?: shop.customers.firstOrNull { it.str("mobile") == buyer.str("mobile") } ?: return
        val payable = order.num("payable") ?: 0.0
        val onCredit = order.num("customer_credit_used") ?: 0.0
        val at = try {
            gson.fromJson(order.get("time"), Date::class.java)?.toInstant()
        } catch (e: JsonParseException) {
            null
        } ?: Instant.now()
        addJournal(shop, customer, saleId, at, "SALE '${order.str("bill_no")}'", payable, payable - onCredit)
    }

    /** The sale is stored only when every item has the stock asked for. */
    private fun createSale(c: Call): JsonObject {
        val order = c.obj
        saleProblem(c.shop, order)?.let { throw Refusal(400, it) }
        val billNo = order.str("bill_no")
        if (c.shop.sales.any { it.str("bill_no") == billNo }) throw Refusal(400, "Sale $billNo already exists")
        val wanted = order.getAsJsonArray("items").map { it.asJsonObject }.groupBy { it.int("item_id")!! }
        for ((id, lines) in wanted) {
            val qty = lines.sumOf { it.num("qty") ?: 0.0 }
            val item = c.shop.items.first { it.int("id") == id }
            val stock = item.num("stock") ?: 0.0
            if (qty > stock) throw Refusal(400, "Not enough stock for '${item.str("name")}': $stock available, $qty ordered")
        }
        storeSale(c.shop, order)
        return ok(null, "Sale $billNo created")
    }

    /** One result per order: a bill already stored counts as succeeded and is not stored twice. */
    private fun createSalesBatch(c: Call): JsonObject {
        val sales = c.obj.get("sales") as? JsonArray ?: throw Refusal(400, "sales is required")
        val succeeded = JsonArray()
        val failed = JsonArray()
        for (element in sales) {
            val order = element.asJsonObject
            val billNo = order.str("bill_no").orEmpty()
            val problem = if (c.shop.sales.any { it.str("bill_no") == billNo }) null else saleProblem(c.shop, order)
            if (problem != null) {
                failed.add(JsonObject().apply {
                    addProperty("bill_no", billNo)
                    addProperty("error", problem)
                })
                continue
            }
            if (c.shop.sales.none { it.str("bill_no") == billNo }) storeSale(c.shop, order)
            succeeded.add(billNo)
        }
        return ok(JsonObject().apply {
            add("failed", failed)
            add("succeeded", succeeded)
        }, "${succeeded.size()} stored, ${failed.size()} failed")
    }

    private fun highestBillNo(c: Call): JsonObject {
        val prefix = c.query["prefix"].orEmpty()
        val highest = c.shop.sales.mapNotNull { s ->
            s.int("bare_bill_no")?.takeIf { s.str("bill_no") == prefix + it }
        }.maxOrNull()
        return ok(JsonObject().apply { addProperty("highest_bill_no", highest) })
    }

    private fun notifications(c: Call): JsonObject {
        val unreadOnly = c.query["unread_only"] == "true"
        val matching = c.shop.notifications
            .filter { !unreadOnly || it.value("read")?.asBoolean != true }
            .sortedByDescending { Instant.parse(it.str("created_at")) }
        val offset = c.query["offset"]?.toIntOrNull() ?: 0
        val limit = c.query["limit"]?.toIntOrNull() ?: matching.size
        return ok(list(matching.drop(offset).take(limit)))
    }

    private val billFormatKeys = mapOf(
        0 to "shopName", 4 to "address1", 5 to "address2", 6 to "address3", 7 to "address4", 8 to "telNo",
        9 to "tin", 10 to "footer1", 11 to "footer2", 20 to "shopNameForTaxQR", 21 to "trnForTaxQR"
    )

    private fun updateBillFormat(c: Call): JsonObject {
        val lines = c.obj.get("data") as? JsonArray ?: throw Refusal(400, "data is required")
        val format = c.shop.billFormat.deepCopy()
        for (line in lines) {
            val l = line.asJsonObject
            val field = billFormatKeys[l.int("key")] ?: throw Refusal(400, "Unknown bill format key ${l.get("key")}")
            val text = l.get("text")
            if (text == null || text.isJsonNull) format.remove(field) else format.add(field, text)
        }
        c.shop.billFormat = format
        return ok(format, "Bill format updated")
    }

    private fun createShift(c: Call): JsonObject {
        val shift = c.obj
        if (shift.str("name").isNullOrBlank()) throw Refusal(400, "Shift name is required")
        shift.addProperty("id", store.nextId { it.shifts })
        if (shift.str("status") == null) shift.addProperty("status", "open")
        c.shop.shifts.add(shift)
        return ok(shift, "Shift created")
    }

    private fun closeShift(c: Call): JsonObject {
        val shift = byId(c.shop.shifts, c.intParam(0), "Shift")
        if (shift.str("status") == "closed") throw Refusal(400, "Shift ${c.params[0]} is already closed")
        val body = c.obj
        shift.add("closed_at", body.value("closed_at") ?: JsonPrimitive(now()))
        shift.addProperty("status", "closed")
        body.get("balance")?.let { shift.add("balance", it) }
        body.get("tenders")?.let { shift.add("closing_tenders", it) }
        return ok(shift, "Shift closed")
    }

    private fun attachTerminal(c: Call): JsonObject {
        val terminal = byId(c.shop.terminals, c.intParam(0), "Terminal")
        val macId = c.obj.str("mac_id")
        if (macId.isNullOrBlank()) throw Refusal(400, "mac_id is required")
        val force = c.obj.value("force")?.asBoolean ?: false
        val current = terminal.str("mac_id")
        if (current != null && current != macId && !force)
            throw Refusal(409, "Terminal ${terminal.str("name")} is attached to another device")
        store.terminalTokens.values.removeIf { it.terminalId == terminal.int("id") }
        val token = store.newToken()
        store.terminalTokens[token] = Store.TerminalSession(c.shop.id, terminal.int("id")!!, c.user!!.id)
        terminal.addProperty("mac_id", macId)
        terminal.remove("disconnected_at")
        return ok(terminal.deepCopy().apply { addProperty("auth_token", token) }, "Terminal attached")
    }

    private fun detachTerminal(c: Call): JsonObject {
        val terminal = byId(c.shop.terminals, c.intParam(0), "Terminal")
        store.terminalTokens.values.removeIf { it.terminalId == terminal.int("id") }
        terminal.remove("mac_id")
        terminal.addProperty("disconnected_at", now())
        return ok(null, "Terminal detached")
    }

    private fun createExpense(c: Call): JsonObject {
        val expense = c.obj
        if ((expense.num("amount") ?: 0.0) <= 0) throw Refusal(400, "The expense amount must be more than 0")
        expense.addProperty("id", store.nextId { it.expenses })
        c.shop.expenses.add(expense)
        return ok(expense, "Expense created")
    }

    // ---------------------------------------------------------------- helpers

    private fun envelope(status: Int, message: String, data: JsonElement? = null) = JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        if (data != null) add("data", data)
    }

    private fun ok(data: JsonElement?, message: String = "OK") = envelope(200, message, data)

    private fun list(objects: Iterable<JsonObject>) = JsonArray().apply { objects.forEach { add(it) } }

    private fun byId(objects: List<JsonObject>, id: Int, what: String): JsonObject =
        objects.firstOrNull { it.int("id") == id } ?: throw Refusal(404, "$what $id not found")

    private fun merge(into: JsonObject, changes: JsonObject): JsonObject {
        changes.entrySet().forEach { (k, v) -> if (k != "id") into.add(k, v) }
        return into
    }

    private fun now() = iso(Instant.now())

    private fun iso(at: Instant) = at.truncatedTo(ChronoUnit.MILLIS).toString()

    /** The app writes journal filter times as local time followed by a literal Z (DateUtils). */
    private fun appTime(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(text).toInstant()
        } catch (e: ParseException) {
            null
        }
    }

    companion object {
        fun start(): BackendServer = BackendServer().start()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println(server.url)
            Thread.currentThread().join()
        }
    }
}

private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeIf { !it.isJsonNull }

internal fun JsonObject.str(key: String): String? = value(key)?.asString

internal fun JsonObject.int(key: String): Int? = value(key)?.asInt

internal fun JsonObject.num(key: String): Double? = value(key)?.asDouble
