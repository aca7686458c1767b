/*
 * Keeps a detached in-memory copy of the scale machines stored in Realm, runs a TCP server whose
 * ConnectionsManager holds one handler with a message queue per connected machine, and queues
 * product and bill format downloads onto those queues. Changes are reported to listeners through
 * notifyAllListeners with either CHANGE_TYPE_SERVER_STATUS or CHANGE_TYPE_MACHINES. init must run
 * first: it loads machines, keeps the context needed for sales sync and starts the server.
 * Stopping takes two calls, requestStopScaleServer and then onScaleServerStopped. It also records
 * connection state, marks pending updates resolved, and turns incoming sales into carts and orders
 * through OrderManager.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.managers.print.format.BillFormat
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.posscale.ConnectionsManager
import com.welrolia.yescloudbill.utils.posscale.TcpServer
import com.welrolia.yescloudbill.utils.posscale.messages.Message
import com.welrolia.yescloudbill.utils.posscale.messages.PluMessage
import com.welrolia.yescloudbill.utils.posscale.messages.TmtMessage
import com.welrolia.yescloudbill.utils.posscale.models.BillFormatUpdate
import com.welrolia.yescloudbill.utils.posscale.models.ItemAdvanced
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import com.welrolia.yescloudbill.utils.posscale.models.MachineItemUpdate
import com.welrolia.yescloudbill.utils.posscale.models.ShortKeyUpdate
import com.welrolia.yescloudbill.utils.posscale.models.StockLog
import com.welrolia.yescloudbill.utils.posscale.models.Subscription
import io.realm.Realm
import io.realm.RealmList
import java.util.Date

object PosScalesManager : BaseManager() {

    /**
     * Codes passed to listeners so they can tell a server start or stop from a change in the
     * machine list or connections.
     */
    const val CHANGE_TYPE_SERVER_STATUS = 1
    const val CHANGE_TYPE_MACHINES = 2

    private const val TAG = "PosScalesManager"

    private var mTcpServer: TcpServer? = null

    private var mConnManager: ConnectionsManager? = null

    /**
     * Replaced as a whole, never changed in place, so a list a caller got from getMachines keeps
     * the older contents after a reload.
     */
    private var mMachines: List<Machine> = emptyList()

    private var mApplicationContext: Context? = null

    /**
     * Machines load before the server starts, so lookups by macId already see the stored list when
     * the first connection arrives.
     */
    fun init(context: Context) {
        loadMachinesFromDatabase()
        mApplicationContext = context
        startScaleServer(null)
    }

    private fun loadMachinesFromDatabase() {
        val realm = Realm.getDefaultInstance()
        // copyFromRealm returns unmanaged objects, which stay readable after the Realm is closed
        // on the next line.
        mMachines = realm.copyFromRealm(realm.where(Machine::class.java).findAll())
        realm.close()
    }

    fun updateProductsToOnlineMachines() {
        updateProductsToOnlineMachines(null)
    }

    /**
     * Loops over every stored machine; those with no connected handler are only logged and skipped
     * in enqueueProductSyncMessages, and a null item goes into MachineItemUpdate as it is.
     */
    fun updateProductsToOnlineMachines(item: Item?) {
        for (machine in getMachines()) {
            updateProductsToMachine(machine, item)
        }
    }

    fun updateBillFormatToOnlineMachines(billFormat: BillFormat) {
        for (machine in getMachines()) {
            updateBillFormatToMachine(machine, billFormat)
        }
    }

    fun updateProductsToMachine(machine: Machine) {
        updateProductsToMachine(machine, null)
    }

    private fun updateProductsToMachine(machine: Machine, item: Item?) {
        val machineUpdates = listOf(MachineItemUpdate(machine, item))
        enqueueProductSyncMessages(machine, machineUpdates)
    }

    fun updateBillFormatToMachine(machine: Machine) {
        updateBillFormatToMachine(machine, null)
    }

    private fun updateBillFormatToMachine(machine: Machine, billFormat: BillFormat?) {
        val message = TmtMessage.getDwlAllFormatMessage(billFormat)
        enqueueBillFormatSyncMessages(machine, message)
    }

    private fun enqueueProductSyncMessages(machine: Machine, updates: List<MachineItemUpdate>) {
        // With no server running this returns without logging anything.
        val connManager = mConnManager ?: return
        val handler = connManager.getMachineHandler(machine)
        if (handler == null) {
            Log.i(TAG, "Can't find handler for $machine to update content")
            return
        }
        // The message is built before the duplicate check; if a PLU download is already queued for
        // this handler, this message is dropped, so two quick edits while the first is still
        // queued yield only that first message.
        val message = PluMessage(Message.Type.DWL, false, updates, handler)
        // Only one pending PLU download per machine
        val anyEnqueued = handler.mMessageQueue
            .any { it.type == Message.Type.DWL && it.category == Message.Category.PLU }
        if (!anyEnqueued) handler.mMessageQueue.add(message)
    }

    private fun enqueueBillFormatSyncMessages(machine: Machine, message: TmtMessage) {
        val connManager = mConnManager ?: return
        val handler = connManager.getMachineHandler(machine)
        if (handler == null) {
            Log.i(TAG, "Can't find handler for $machine to update bill format")
            return
        }
        // Only one pending bill format download per machine
        val anyEnqueued = handler.mMessageQueue
            .any { it.type == Message.Type.DWL && it.category == Message.Category.TMT }
        if (!anyEnqueued) handler.mMessageQueue.add(message)
    }

    fun getMachines(): List<Machine> {
        return mMachines
    }

    fun getMachine(macId: String): Machine? {
        return mMachines.find { it.macId == macId }
    }

    fun getMachineWithBillPrefix(billPrefix: String): Machine? {
        return mMachines.find { it.billPrefix == billPrefix }
    }

    /**
     * The list is reloaded from Realm instead of patched, so mMachines again holds detached copies
     * matching what was stored.
     */
    fun createMachineOrUpdate(machine: Machine) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(machine)
        realm.commitTransaction()
        loadMachinesFromDatabase()
        notifyAllListeners(CHANGE_TYPE_MACHINES)
    }

    fun deleteMachine(machine: Machine) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // copyToRealmOrUpdate turns the detached object into a managed one, writing its fields
        // first, so that it can be deleted.
        realm.copyToRealmOrUpdate(machine).deleteFromRealm()
        realm.commitTransaction()
        // The in-memory list is filtered by macId instead of reloaded from the database.
        mMachines = mMachines.filterNot { it.macId == machine.macId }
        notifyAllListeners(CHANGE_TYPE_MACHINES)
    }

    fun startScaleServer(view: View?) {
        // Also blocks a restart between requestStopScaleServer and onScaleServerStopped, since
        // both fields stay set until the latter.
        if (isServerRunning()) return
        try {
            // The manager is created first because TcpServer takes it; if the TcpServer
            // constructor or start throws, mConnManager may stay set while mTcpServer is null,
            // isServerRunning is false, and a later call builds both again.
            mConnManager = ConnectionsManager("127.0.0.0.1", 33582)
            mTcpServer = TcpServer(mConnManager!!).apply { start() }
            // Listeners hear about a start only when no exception was thrown.
            notifyAllListeners(CHANGE_TYPE_SERVER_STATUS)
        } catch (e: Exception) {
            view?.let { Snackbar.make(it, "Error: ${e.message}", Snackbar.LENGTH_SHORT).show() }
        }
    }

    /**
     * This only asks the threads to stop; the fields stay set, and isServerRunning stays true,
     * until onScaleServerStopped clears them.
     */
    fun requestStopScaleServer() {
        // Handler threads are interrupted before the server thread is interrupted and closed.
        mConnManager?.mHandlers?.forEach { h -> h.interrupt() }
        mTcpServer?.interrupt()
        mTcpServer?.close()
    }

    /**
     * Clearing both fields makes isServerRunning false, so startScaleServer can run again.
     */
    fun onScaleServerStopped() {
        mTcpServer = null
        mConnManager = null
        notifyAllListeners(CHANGE_TYPE_SERVER_STATUS)
    }

    fun isServerRunning(): Boolean {
        return mConnManager != null && mTcpServer != null
    }

    /**
     * A machine counts as online only while the server's connection manager has a handler for it;
     * with no server this is false.
     */
    fun isMachineOnline(machine: Machine): Boolean {
        return mConnManager?.getMachineHandler(machine) != null
    }

    fun machineConnected(machine: Machine?) {
        notifyAllListeners(CHANGE_TYPE_MACHINES)
    }

    fun machineDisConnected(machine: Machine?) {
        notifyAllListeners(CHANGE_TYPE_MACHINES)
    }

    /**
     * The lookup uses the in-memory list, and the found copy is changed and written with
     * insertOrUpdate, so both the list and the database hold the new connection data; an unknown
     * macId runs an empty transaction and returns null.
     */
    fun getMachineAndUpdateLastConnected(macId: String, host: String, port: Int, basePort: Int): Machine? {
        val storedMachine = getMachines().find { it.macId == macId }
        Realm.getDefaultInstance().executeTransaction { realm ->
            storedMachine?.disconnectedAt = null
            storedMachine?.connectedTo = host
            storedMachine?.connectedPort = port
            storedMachine?.connectedInterfacePort = basePort
            storedMachine?.let { realm.insertOrUpdate(it) }
        }
        return storedMachine
    }

    fun markDisconnection(machine: Machine) {
        val dbMachine = getMachine(machine.macId) ?: return
        // The stored copy found by macId must pass isConnectedToSameHandler against the passed
        // machine; otherwise the machine is left as it is.
        if (dbMachine.isConnectedToSameHandler(machine)) {
            markDisconnectionForce(machine)
        }
    }

    private fun markDisconnectionForce(machine: Machine) {
        Log.i(TAG, "Marking '$machine' offline.")
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            machine.disconnectedAt = Date()
            machine.connectedTo = null
            machine.connectedPort = null
            machine.connectedInterfacePort = null
        }
    }

    fun getMachines(maxMachines: Int): List<Machine> {
        val machines = getMachines()
        // -1 means no limit; with 5 machines and maxMachines 3 the first 3 come back as a subList
        // view, while -1 or 10 returns the whole list.
        return if (maxMachines != -1 && machines.size > maxMachines) {
            machines.subList(0, maxMachines)
        } else {
            machines
        }
    }

    fun updateLastSalesSyncToNow(machine: Machine) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { machine.lastSaleSyncedAt = Date() }
    }

    /**
     * Each resolvedAt is set inside a Realm transaction on the objects passed in; the two methods
     * below work the same way for PLU and bill format updates.
     */
    fun updatePendingShortKeyUpdates(shortKeyUpdates: List<ShortKeyUpdate>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            shortKeyUpdates.forEach {
                it.resolvedAt = Date()
            }
        }
    }

    fun updatePendingPluUpdates(machineUpdates: List<MachineItemUpdate>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            machineUpdates.forEach {
                it.resolvedAt = Date()
            }
        }
    }

    fun updatePendingBillFormatUpdates(machineUpdates: List<BillFormatUpdate>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            machineUpdates.forEach {
                it.resolvedAt = Date()
            }
        }
    }

    fun getLastSale(macId: String?): Order? {
        return OrderManager.getLastOrder(macId)
    }

    fun getSale(macId: String, fId: Int): Order? {
        // Returns the first order that OrderManager.getOrders finds for this machine and fId, or
        // null when there is none.
        return OrderManager.getOrders(macId, fId, null, null, true).firstOrNull()
    }

    fun createNewSale(
        machine: Machine,
        billDate: Date,
        fId: Int,
        cartItems: RealmList<CartItem>,
    ): Order? {
        // The cart is saved before OrderManager builds the order from it, and saved again after
        // the order is linked so the link is stored; sales sync is only queued once init has set
        // the context.
        val cart = Cart(fId, null, 0f, Date(), cartItems).apply {
            save()
        }
        val order = OrderManager.createOrderInLocalFromBackground(machine, cart, billDate).also {
            cart.order = it
        }
        cart.save()
        mApplicationContext?.let { OrderManager.enqueueSalesSyncToServer(it) }
        return order
    }

    fun reduceItemStock(itemPlu: Int, qtyLoc: Float): Item? {
        var updatedItem: Item? = null
        // A PLU or quantity of zero returns null at once without any stock change.
        if (itemPlu == 0 || qtyLoc == 0.0f) {
            return updatedItem
        }
        try {
            val item = Item()
            item.stock -= qtyLoc
            updatedItem = item
        } catch (eLoc: Exception) {
            println("Issue in item stock reduce, Item PLU: $itemPlu, Exception: ${eLoc.message}")
        }
        return updatedItem
    }

    fun getItemList(subscription: Subscription): List<Item> {
        val itemList = ItemManager.getSyncEnabledItems()
        // -1 means no limit; with maxProducts 100 and 150 sync-enabled items the first 100 are
        // returned, and a list of exactly 100 comes back as a subList of all of it.
        return if (subscription.maxProducts != -1 && itemList.size >= subscription.maxProducts) {
            itemList.subList(0, subscription.maxProducts)
        } else {
            itemList
        }
    }

    /**
     * Reads isPremium and returns null for every item and subscription.
     */
    fun getItemAdvanced(item: Item, subscription: Subscription): ItemAdvanced? {
        subscription.isPremium
        return null
    }

    fun createNewStockLog(
        itemLoc: Item,
        quantityLoc: Double,
        billNo: Int,
        billDate: Date,
    ): StockLog? {
        // Sales entries use type 0 and a description built from the bill number and date; the
        // private overload below returns null in every case.
        return createNewStockLog(itemLoc, 0, quantityLoc, "Sales, Bill no: $billNo, Date: $billDate")
    }

    private fun createNewStockLog(
        itemLoc: Item,
        typeLoc: Int,
        quantityLoc: Double,
        descriptionLoc: String,
    ): StockLog? {
        return null
    }
}
