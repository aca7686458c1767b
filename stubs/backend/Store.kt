// Stand-in for the app's backend REST API: the in-memory store behind BackendServer, loaded from the
// seed file backend/seed.json on the class path. Objects are kept as Gson JsonObjects with the JSON
// field names the app sends and reads. Test code may read and change them directly (for example set
// a shop's subscription dates on Shop.profile); the seed grants no valid subscription.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom

class User(
    val id: Int,
    val username: String,
    val password: String,
    /** id, username, email, first_name, last_name. */
    val profile: JsonObject,
    /** Shop id -> the user's permissions in that shop (the `shop_permissions` of user_profile). */
    val shopPermissions: MutableMap<Int, JsonObject>
)

class Shop(
    /** The shop profile as served by shops/ and shop_profile/ (subscription_end_date, kot_validity, ...). */
    val profile: JsonObject
) {
    val id: Int get() = profile.get("id").asInt
    val terminals = mutableListOf<JsonObject>()
    val salesPersons = mutableListOf<JsonObject>()
    val paymentModes = mutableListOf<JsonObject>()
    val categories = mutableListOf<JsonObject>()
    val items = mutableListOf<JsonObject>()
    val customers = mutableListOf<JsonObject>()
    /** Customer id -> journal entries, oldest first. */
    val journals = mutableMapOf<Int, MutableList<JsonObject>>()
    val kotTables = mutableListOf<JsonObject>()
    val notifications = mutableListOf<JsonObject>()
    val sales = mutableListOf<JsonObject>()
    val shifts = mutableListOf<JsonObject>()
    val expenses = mutableListOf<JsonObject>()
    var billFormat = JsonObject()
    var settings = JsonObject()
}

class Store {
    class TerminalSession(val shopId: Int, val terminalId: Int, val userId: Int)

    val users = mutableListOf<User>()
    val shops = linkedMapOf<Int, Shop>()
    val errorReports = mutableListOf<JsonObject>()
    /** Token handed out by login/ -> user id. */
    val userTokens = mutableMapOf<String, Int>()
    /** Token handed out by attach -> the attached terminal. */
    val terminalTokens = mutableMapOf<String, TerminalSession>()

    private val random = SecureRandom()

    fun newToken(): String {
        val bytes = ByteArray(20)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Ids are unique across shops: one more than the highest id of that kind. */
    fun nextId(kind: (Shop) -> List<JsonObject>): Int =
        (shops.values.flatMap(kind).maxOfOrNull { it.get("id")?.asInt ?: 0 } ?: 0) + 1

    companion object {
        fun fromSeed(resource: String = "backend/seed.json"): Store {
            val text = (Store::class.java.classLoader.getResourceAsStream(resource)
                ?: error("seed resource $resource is not on the class path")).use { it.readBytes().toString(Charsets.UTF_8) }
            val seed = JsonParser.parseString(text).asJsonObject
            val store = Store()
            for (s in seed.getAsJsonArray("shops")) {
                val o = s.asJsonObject
                val shop = Shop(o.getAsJsonObject("profile"))
                fun list(key: String, into: MutableList<JsonObject>) {
                    o.getAsJsonArray(key)?.forEach { into.add(it.asJsonObject) }
                }
                list("terminals", shop.terminals)
                list("sales_persons", shop.salesPersons)
                list("payment_modes", shop.paymentModes)
                list("categories", shop.categories)
                list("items", shop.items)
                list("customers", shop.customers)
                list("kot_tables", shop.kotTables)
                list("notifications", shop.notifications)
                o.getAsJsonObject("bill_format")?.let { shop.billFormat = it }
                o.getAsJsonObject("settings")?.let { shop.settings = it }
                store.shops[shop.id] = shop
            }
            for (u in seed.getAsJsonArray("users")) {
                val o = u.asJsonObject
                val permissions = mutableMapOf<Int, JsonObject>()
                for (entry in o.getAsJsonArray("shops")) {
                    val e = entry.asJsonObject
                    permissions[e.get("shop_id").asInt] = e.getAsJsonObject("permissions")
                }
                val profile = o.getAsJsonObject("profile")
                store.users.add(User(profile.get("id").asInt, profile.get("username").asString, o.get("password").asString, profile, permissions))
            }
            return store
        }
    }
}
