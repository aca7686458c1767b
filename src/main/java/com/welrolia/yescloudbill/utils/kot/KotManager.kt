/*
 * Keeps the table list in memory, mirrored to a Realm store, and prints kitchen order tickets
 * (KOT) for cart items not yet sent to the kitchen. At init the tables come from Realm and the KOT
 * server service is started; loadTablesFromServer later replaces them, and each change to the list
 * notifies BaseManager listeners. Printing keeps items whose qty exceeds kotPrintedQty and shrinks
 * each one's qty to that delta. It prints one ticket per category or per kitchen printer IP, plus
 * an optional consolidated ticket, then restores qty and saves the new printed amount.
 */
package com.welrolia.yescloudbill.utils.kot

import android.content.Context
import android.util.Log

import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.kot.models.Chair
import com.welrolia.yescloudbill.utils.kot.models.Table
import com.welrolia.yescloudbill.views.activities.BaseActivity

import io.realm.Realm

import java.util.ArrayList
import java.util.Date

object KotManager : BaseManager() {

    /**
     * Null until tables are first loaded from cache or server; after clear it is an empty list
     * rather than null.
     */
    private var mTables: List<Table>? = null

    fun init(
        activity: BaseActivity,
    ) {
        Log.d("KotManager", "Initialising KOT server")

        // First load from database
        loadTablesFromCache()

        // Then start the KOT server
        ServerService.startService(activity)
    }

    private fun loadTablesFromCache(){
        Realm.getDefaultInstance().use { realm ->
            mTables = realm.copyFromRealm(
                realm
                    .where(Table::class.java)
                    .findAll()
            )
        }
        notifyAllListeners()
    }

    fun loadTablesFromServer(context: Context) {
        // Returns silently when not logged in on the legacy POS server, so the cached tables stay
        // as they are.
        if(!UserManager.isLoggedInOnLegacyPosServer()) return

        val call = ApiService.get(context).getKotTables()
        ApiHelper.apiRequest(call, context,
            {
                updateTables(it.data)
            },
            {
                AlertHelper.toastOnUiThread(context, "Error: $it")
            })
    }

    /**
     * The cache and listeners are updated first and the Realm write runs as an asynchronous
     * transaction, so listeners can see the new tables before they are persisted.
     */
    internal fun updateTables(tables: List<Table>) {
        mTables = tables
        notifyAllListeners()

        // Insert in database
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync {
                it.insertOrUpdate(tables)
            }
        }
    }

    fun getTables(): List<Table>? {
        return mTables
    }

    fun getTable(id: Int): Table? {
        return mTables?.firstOrNull { it.id == id }
    }

    fun getTableChair(table: Table, chairId: Int): Chair? {
        return table.chairs.firstOrNull { it.id == chairId }
    }

    fun clear() {
        clearTablesAndChairs()
    }

    /**
     * The delete runs synchronously, so Realm is already empty when listeners hear of the cleared
     * cache.
     */
    private fun clearTablesAndChairs() {
        // Clear from database
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(Table::class.java).findAll().deleteAllFromRealm()
            }
        }

        // Clear from cached
        clearTableChairsCache()
    }

    private fun clearTableChairsCache() {
        mTables = ArrayList()
        notifyAllListeners()
    }

    /**
     * Resets each item's printed quantity to zero through CartManager before printing, and stamps
     * a re-print title with the current time, not the order time.
     */
    fun rePrintKot(context: Context, cart: Cart) {
        for (item in cart.items) {
            CartManager.setCartItemPrintedQuantity(item, 0f)
        }

        printKot(context, cart, Date(), listOf("[ RE-PRINT ]"))
    }

    fun printKot(context: Context, order: Order) {
        printKot(context, order.cart ?: return, order.time)
    }

    fun printKot(context: Context, cart: Cart) {
        printKot(context, cart, Date())
    }

    private fun printKot(context: Context, cart: Cart, time: Date, titles: List<String>? = null) {
        // Only print item whose quantity has been updated since last printed
        val cartItems = cart.items.filter { it.qty > it.kotPrintedQty }

        // Returns before any qty is changed when every item is fully printed, e.g. qty 2 with
        // kotPrintedQty 2.
        if (cartItems.isEmpty()) {
            AlertHelper.toast(context, "No item remaining to print KOT!")
            return
        }

        // Set cart item (which is by reference from the cart) qty to only updated qty
        cartItems.forEach { it.qty -= it.kotPrintedQty }

        // Group by category AND request all category to get IP of KOT printer
        val categoryIds = cartItems.mapNotNull { it.item?.categoryId }.distinct()
        // Items whose item is null, or whose category ItemManager cannot find, fall into no group
        // and so appear on no per-category ticket.
        val categories = categoryIds.mapNotNull { ItemManager.getCategory(it) }

        // Based on the settings, print category based or printer based KOT
        val groupedCategories = if (ConfigManager.printKotTicketsByCategory)
            // Per-category mode gives each category its own ticket; otherwise categories sharing a
            // kitchenIp merge, e.g. A and B on one IP and C with a null IP give two tickets, [A,
            // B] and [C].
            categories.map { listOf(it) }
        else
            categories.groupBy { it.kitchenIp }.values.toList()

        // Print the KOT of all the category
        for (categoryGroup in groupedCategories) {
            val categoryIdsList = categoryGroup.map { it.id }
            val categoryCartItems = cartItems.filter { categoryIdsList.contains(it.item?.categoryId) }
            printKot(context, cart, categoryGroup.getOrNull(0)?.kitchenIp, categoryCartItems, time, titles, false)
        }

        // Runs before quantities are restored, so items from this run still carry only their
        // unprinted delta here, while other cart items carry their full qty.
        if (isConsolidatedKotEnabled())
            printConsolidatedKot(context, cart, time, titles)

        // Loop through all the cart items and update printed qty
        for (item in cartItems) {
            // Example: qty 5 with kotPrintedQty 2 was printed as 3; this sets kotPrintedQty to 5
            // and qty back to 5, so later calls skip the item until qty rises.
            item.kotPrintedQty += item.qty  // First update the printed quantity
            item.qty = item.kotPrintedQty   // As this item qty is by reference with cart item, update the item quantity as well
            CartManager.saveCartItem(item)
        }
    }

    /**
     * Passes every cart item, not only the unprinted ones, and appends the consolidated title
     * after any given titles.
     */
    private fun printConsolidatedKot(context: Context, cart: Cart, time: Date, titles: List<String>?) {
        printKot(
            context,
            cart,
            kitchenIp = getConsolidateKotPrinterIp(),
            cartItems = cart.items,
            time,
            (titles ?: emptyList()) + "CONSOLIDATED KOT",
            true
        )
    }

    private fun printKot(
        context: Context,
        cart: Cart,
        kitchenIp: String?,
        cartItems: List<CartItem>,
        time: Date,
        titles: List<String>? = null,
        isConsolidated: Boolean
    ) {
        val kotData =
            PrintFormatManager.getKotContent(cart, time, cartItems, titles, isConsolidated)

        // The printer is chosen in three steps: the category's kitchen IP, then the KOT-with-bill
        // IP setting, then the default printer through BasePrinterManager with the invoice print
        // type.
        if (!kitchenIp.isNullOrEmpty())
            PortPrinterManager.print(kotData, kitchenIp)
        else {
            val printerIp = getKotPrinterIp()
            if (printerIp != "")
                PortPrinterManager.print(kotData, printerIp)
            else
                BasePrinterManager.print(context, kotData, printType = "invoice")
        }
    }

    fun isAfterKotEnabled() = SharedPrefManager.get("kot_with_bill_status", false)
    private fun isConsolidatedKotEnabled() = SharedPrefManager.get("consolidated_kot_status", false)
    private fun getKotPrinterIp() = SharedPrefManager.getString("kot_with_bill_ip", "")
    private fun getConsolidateKotPrinterIp() = SharedPrefManager.getString("consolidated_kot_ip", "")

}
