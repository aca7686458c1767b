/*
 * Reads, creates, pays off, buys back, renumbers, prints and server-syncs sales orders stored in
 * Realm. A new sale runs through createOrderInLocal, which checks the bill number, adjusts the
 * cart, works out payable, tendered and due amounts, and checks customer credit. It can wait for
 * server stock verification first, then saveOrderAndPrintInvoice writes the order, the stock
 * changes, the shift journals and the next bill number in one transaction before printing. Syncing
 * is guarded by the shared salesSyncTimer and salesSyncTimerCreatedAt fields. A timed pass sends
 * pending, fully paid orders in batches of ORDERS_BATCH_SIZE, creates any unsynced shifts first,
 * and schedules another pass after each full batch. List queries return detached copies, while the
 * single-order lookups return managed objects bound to the calling thread's default instance.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.util.Log
import androidx.core.os.bundleOf
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.InvoiceType
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountExtendedRound
import com.welrolia.yescloudbill.amountRound
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.BaseResponseModel
import com.welrolia.yescloudbill.api.CreateBatchSaleRequestModel
import com.welrolia.yescloudbill.api.SalesBatchCreateResponse
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.print.format.FormatUtilPdf
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.OrderItem
import com.welrolia.yescloudbill.models.PaymentMode
import com.welrolia.yescloudbill.models.PaymentModeData
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.ShiftJournal
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.RealmUtils
import com.welrolia.yescloudbill.utils.ShareUtils
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Because this is an object, the sync timer fields below are process-wide state shared by every
 * caller and thread.
 */
object OrderManager : BaseManager() {
    private const val TAG = "OrderManager"
    /**
     * Upper bound on orders per sync request. A response for a batch of this size schedules
     * another pass, and a smaller batch ends the chain.
     */
    private const val ORDERS_BATCH_SIZE = 20L

    /**
     * Opens the default instance and delegates. The returned orders are detached, so edits to them
     * are not persisted unless written back.
     */
    fun getOrders(
        macId: String?,
        fId: Int?,
        startDate: Date?,
        endDate: Date?,
        sortAsLastBillFirst: Boolean = false,
        onlyHavingDue: Boolean = false,
        salesperson: SalesPerson? = null,
        customer: Customer? = null,
        shift: Shift? = null,
        serverSyncStatus: String? = null,
        showSuspendedSales: Boolean = false
    ): List<Order> {
        val realmInstance = Realm.getDefaultInstance()
        return getOrders(
            realmInstance,
            macId,
            fId,
            startDate,
            endDate,
            sortAsLastBillFirst,
            onlyHavingDue,
            salesperson,
            customer,
            shift,
            serverSyncStatus,
            showSuspendedSales
        )
    }

    /**
     * Conditions are ANDed. The salesperson condition is its own group, so it matches either the
     * waiter or the cashier without loosening the other filters.
     */
    private fun getOrders(
        realmInstance: Realm,
        macId: String?,
        fId: Int?,
        startDate: Date?,
        endDate: Date?,
        sortAsLastBillFirst: Boolean,
        onlyHavingDue: Boolean = false,
        salesperson: SalesPerson? = null,
        customer: Customer? = null,
        shift: Shift? = null,
        serverSyncStatus: String? = null,
        showSuspendedSales: Boolean = false
    ): List<Order> {
        // Every filter is optional and null skips it. Time bounds are exclusive at both ends. The
        // due filter applies unless showSuspendedSales is set without onlyHavingDue, which returns
        // orders with due and orders without.
        var realmQuery = realmInstance.where(Order::class.java)
        if (macId != null) {
            realmQuery = realmQuery.equalTo("machine.macId", macId)
        }
        if (fId != null) {
            realmQuery = realmQuery.equalTo("machineFid", fId)
        }
        if (endDate != null) {
            realmQuery = realmQuery.lessThan("time", endDate)
        }
        if (startDate != null) {
            realmQuery = realmQuery.greaterThan("time", startDate)
        }
        if (sortAsLastBillFirst) {
            realmQuery = realmQuery.sort("time", Sort.DESCENDING)
        }
        // Worked cases: onlyHavingDue=true keeps dueAmount > 0 whatever showSuspendedSales is;
        // false/false keeps dueAmount <= 0; false/true adds no due condition.
        if (onlyHavingDue || !showSuspendedSales) realmQuery = if (onlyHavingDue) {
            realmQuery.greaterThan("dueAmount", 0f)
        } else {
            realmQuery.lessThanOrEqualTo("dueAmount", 0f)
        }
        if (salesperson != null) {
            realmQuery = realmQuery
                .beginGroup()
                .equalTo("waiter.id", salesperson.id)
                .or()
                .equalTo("cashier.id", salesperson.id)
                .endGroup()
        }
        if (customer != null) {
            realmQuery = realmQuery
                .equalTo("customer.id", customer.id)
        }
        if (shift != null) {
            realmQuery = realmQuery
                .equalTo("shift.id", shift.id)
        }
        if (serverSyncStatus != null) {
            realmQuery = realmQuery.equalTo("serverSyncStatus", serverSyncStatus)
        }
        val results = realmQuery.findAll()
        // Detaching lets callers keep and pass the list around without holding a live Realm
        // object.
        return realmInstance.copyFromRealm(results)
    }

    /**
     * The result is a managed object on this thread's default instance, so changing it needs an
     * open transaction.
     */
    fun getOrder(id: Int): Order? {
        return Realm.getDefaultInstance().where(Order::class.java)
            .equalTo("id", id)
            .findFirst()
    }

    private fun getOrderWithBillNumber(billNumber: String): Order? {
        val realmInstance = Realm.getDefaultInstance()
        return getOrderWithBillNumber(realmInstance, billNumber)
    }

    /**
     * findFirst returns one match; createOrderInLocal and createOrderInLocalFromBackground refuse
     * to create a second order with the same string.
     */
    private fun getOrderWithBillNumber(realmInstance: Realm, billNumber: String): Order? {
        return realmInstance.where(Order::class.java)
            .equalTo("billNumber", billNumber)
            .findFirst()
    }

    /**
     * With no machine filter this takes the newest order by time across all machines.
     */
    private fun getLastOrder(): Order? {
        return getLastOrder(null)
    }

    fun getLastOrder(macId: String?): Order? {
        val realmInstance = Realm.getDefaultInstance()
        return getLastOrder(realmInstance, macId)
    }

    /**
     * The two branches rank differently: with a macId the highest bareBillNumber on that machine
     * wins, and without one the latest time wins. They can pick different orders when numbering
     * and time disagree.
     */
    private fun getLastOrder(realmInstance: Realm, macId: String?): Order? {
        val realmQuery = realmInstance.where(Order::class.java)
        return if (macId != null) {
            realmQuery
                .equalTo("machine.macId", macId)
                .sort("bareBillNumber", Sort.DESCENDING)
                .findFirst()
        } else {
            realmQuery
                .sort("time", Sort.DESCENDING)
                .findFirst()
        }
    }

    /**
     * Returns 0 when there are no orders. bareBillNumber is the numeric part stored beside the
     * prefixed billNumber, and the highest is taken across every prefix and machine.
     */
    fun getHighestBillNumberInDevice(): Int {
        val realmInstance = Realm.getDefaultInstance()
        val order = realmInstance.where(Order::class.java)
            .sort("bareBillNumber", Sort.DESCENDING)
            .findFirst() ?: return 0
        val copiedOrder = realmInstance.copyFromRealm(order)
        return copiedOrder.bareBillNumber
    }

    /**
     * Includes everything from the start of today, as given by DateUtils.getStartOfDay, inclusive
     * and with no upper bound.
     */
    fun getOrdersOfToday(): List<Order> {
        val realmInstance = Realm.getDefaultInstance()
        val results = realmInstance.where(Order::class.java)
            .greaterThanOrEqualTo("time", DateUtils.getStartOfDay(Calendar.getInstance()).time)
            .findAll()
        return realmInstance.copyFromRealm(results)
    }

    /**
     * Sum of each order's payable; an empty list gives 0f.
     */
    fun getBillTotal(orders: List<Order>): Float {
        return orders
            .map { it.payable }
            .sum()
    }

    /**
     * Sums the amount of stored ShiftJournal rows, not any order field, so only journals linked by
     * bill number to these orders and recorded in this payment mode count.
     */
    fun getTotalTender(orders: List<Order>, paymentMode: PaymentMode): Float {
        val orderTenders = getTenderJournals(orders, paymentMode)
        return orderTenders
            .map { it.amount }
            .sum()
    }

    fun getTotalDiscount(orders: List<Order>): Float {
        return orders
            .map { it.discount }
            .sum()
    }

    /**
     * Sums the credit recorded on each order, which updatePayment increases with later credit
     * payments.
     */
    fun getTotalCredits(orders: List<Order>): Float {
        return orders
            .map { it.customerCreditUsed }
            .sum()
    }

    /**
     * One report row per itemId. categoryId comes from the current item record, not from the order
     * line.
     */
    data class BillSummaryDetails(
        val itemId: Int,
        val itemName: String,
        val unit: String,
        val totalQuantity: Float,
        val totalPayable: Float,
        val categoryId: Int?
    )

    /**
     * Groups every order line by itemId and folds quantity and payable in one pass. For example,
     * lines of item 5 with (qty 2, payable 40) and (qty 1, payable 20) give totalQuantity 3 and
     * totalPayable 60.
     */
    fun getItemSummaryOfOrders(orders: List<Order>): List<BillSummaryDetails> {
        val orderItems = orders.flatMap { it.items }
        return orderItems
            .groupBy { it.itemId }
            .map { entry ->
                val (totalQty, totalAmount) = entry.value.fold(Pair(0f, 0f)) { acc, orderItem ->
                    Pair(acc.first + orderItem.qty, acc.second + orderItem.payable)
                }
                // groupBy never yields an empty group, so the first line of the group always
                // exists and supplies the row's name and unit.
                val orderItem = entry.value.getOrNull(0)
                val item = orderItem?.let { ItemManager.getItem(it.itemId) }
                BillSummaryDetails(
                    entry.key,
                    orderItem?.name ?: "---",
                    orderItem?.unit ?: "---",
                    totalQty,
                    totalAmount,
                    item?.categoryId
                )
            }
            .sortedBy {
                // Kotlin's sortedBy places null keys first and is stable, so uncategorised items
                // lead and ties keep first-seen order.
                it.categoryId
            }
    }

    /**
     * Sums the order-level discount field, which includes discounts added later by updatePayment.
     */
    fun getTotalDiscountOfOrders(orders: List<Order>): Float {
        return orders
            .map { it.discount }
            .sum()
    }

    /**
     * Removes only orders whose serverSyncStatus is "success", inside one manual transaction.
     * Order items and shift journals are not deleted here.
     */
    fun deleteSyncedSales() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val results = realm.where(Order::class.java)
            .equalTo("serverSyncStatus", "success")
            .findAll()
        // Carts are deleted before the orders because Realm does not cascade deletes, and the cart
        // links are read from the orders.
        results.forEach {
            it.cart?.deleteFromRealm()
        }
        results.deleteAllFromRealm()
        realm.commitTransaction()
    }

    /**
     * Deletes every order whatever its sync status. Carts, items and journals remain.
     */
    fun clear() {
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.where(Order::class.java)
                .findAll()
                .deleteAllFromRealm()
        }
    }

    /**
     * Together with salesSyncTimerCreatedAt, marks that a sync pass is scheduled or running; both
     * null means none is.
     */
    private var salesSyncTimer: Timer? = null
    private var salesSyncTimerCreatedAt: Date? = null

    /**
     * A timer counts as live only for the interval plus one second after creation, so a timer
     * whose callbacks never cleared it stops blocking after that. For example, an interval of 30
     * gives 31000 ms, and no shop profile gives 61000 ms.
     */
    private fun isTimerExists() =
        salesSyncTimerCreatedAt != null
                && salesSyncTimer != null
                && (Date().time - salesSyncTimerCreatedAt!!.time <= ((ShopManager.getShopProfile()?.realTimeSaleSyncInterval
            ?: 60) + 1) * 1000)

    /**
     * Replaces any earlier Timer reference without cancelling it and restarts the age window.
     */
    internal fun generateSyncTimer() {
        salesSyncTimer = Timer()
        salesSyncTimerCreatedAt = Date()
    }

    /**
     * Drops the references only; a task already scheduled on the old Timer still runs.
     */
    internal fun clearSyncTimer() {
        salesSyncTimer = null
        salesSyncTimerCreatedAt = null
    }

    /**
     * Both callbacks clear the timer state so the next call can schedule again. Follow-up batches
     * in the same chain pass these same callbacks along.
     */
    fun enqueueSalesSyncToServer(context: Context) {
        // Skip when a sync is already scheduled within the current interval
        if (isTimerExists()) {
            return
        }
        // The Timer must exist before scheduling, because updateSalesToServerAfterTimeout
        // schedules on salesSyncTimer and does nothing when it is null.
        generateSyncTimer()
        updateSalesToServerAfterTimeout(context, { clearSyncTimer() }, { clearSyncTimer() })
    }

    /**
     * Schedules a single sync on the Timer's own thread. The Timer is captured now, so a later
     * generateSyncTimer does not redirect this task.
     */
    internal fun updateSalesToServerAfterTimeout(
        context: Context,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Seconds to milliseconds. For example, 30 gives 30000; with no profile it is 0, so the
        // task runs at once, unlike isTimerExists, which assumes 60 in that case.
        val timeout = (ShopManager.getShopProfile()?.realTimeSaleSyncInterval ?: 0) * 1000 // mills
        val timer = salesSyncTimer
        timer?.schedule(object : TimerTask() {
            override fun run() {
                try {
                    updateSalesToServerIfExists(context, onSuccess, onError)
                } finally {
                    // Cancelling after the one task lets the Timer thread end even if the sync
                    // throws; Timer.cancel called from its own task lets that task finish.
                    timer?.cancel()
                }
            }
        }, timeout.toLong())
    }

    /**
     * Requeues orders the server rejected so the next updateSalesToServerIfExists sends them
     * again. The managed results are edited inside the transaction.
     */
    fun updateFailedToSyncToPending() {
        val realm = Realm.getDefaultInstance()
        val results = realm.where(Order::class.java)
            .equalTo("serverSyncStatus", "failed")
            .findAll()
        realm.beginTransaction()
        results.forEach {
            it.serverSyncStatus = "pending"
        }
        realm.commitTransaction()
    }

    fun updateSalesToServerIfExists(
        context: Context,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Returns without calling either callback, so the timer state set by
        // enqueueSalesSyncToServer stays until isTimerExists lets it expire.
        if (!UserManager.isLoggedInOnLegacyPosServer()) {
            return
        }

        // Not limited to today: any pending order with no due amount, at most ORDERS_BATCH_SIZE of
        // them. The instance is closed once the orders are handed on, as a scheduled sync opens it
        // on a timer thread that then ends.
        Realm.getDefaultInstance().use { realm ->
            val pendingOrders = realm.where(Order::class.java)
                .equalTo("serverSyncStatus", "pending")
                .lessThanOrEqualTo("dueAmount", 0f) // Orders with a due amount are not synced
                .limit(ORDERS_BATCH_SIZE)
                .findAll()

            // An empty queue counts as success so callers clear their timer state.
            if (pendingOrders.isEmpty()) {
                onSuccess?.invoke()
                return
            }
            updateSalesToServer(context, pendingOrders, onSuccess, onError)
        }
    }

    /**
     * Shifts go first. If any order's shift lacks a cloudId, those shifts are created on the
     * server, and this method runs again from the start with the same orders once ShiftManager
     * reports success.
     */
    internal fun updateSalesToServer(
        context: Context,
        orders: List<Order>,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // As in updateSalesToServerIfExists, returns without calling either callback.
        if (!UserManager.isLoggedInOnLegacyPosServer()) {
            return
        }
        // distinct removes repeated shifts before the cloudId filter, so each unsynced shift is
        // sent once.
        val unSyncedShifts = orders
            .mapNotNull {
                it.shift
            }
            .distinct()
            .filter {
                it.cloudId == null
            }
        // Detached copies are handed to ShiftManager because this instance is closed by use.
        val detachedUnSyncedShifts = Realm.getDefaultInstance().use { it.copyFromRealm(unSyncedShifts) }
        if (detachedUnSyncedShifts.isNotEmpty()) {
            ShiftManager.createShiftsOnServer(context, detachedUnSyncedShifts, onError) {
                updateSalesToServer(context, orders, onSuccess, onError)
            }
            return
        }


        // The orders are detached so the fields changed below alter only the request payload,
        // never the stored orders.
        val detachedOrders: List<Order> = Realm.getDefaultInstance().use { it.copyFromRealm(orders) }
        for (order in detachedOrders) {
            // Each order's tender journals, including ones added later by updatePayment, become
            // (id, name, amount) entries. For example, journals of 100 cash and 50 card give two
            // entries.
            order.paymentModes = getTenderJournals(order).mapNotNull {
                val paymentMode = it.paymentMode
                if (paymentMode != null) {
                    PaymentModeData(paymentMode.id, paymentMode.name, it.amount)
                } else {
                    null
                }
            }
        }
        for (order in detachedOrders) {
            FirebaseAnalyticsHelper.sendEvent(
                "SALES_SYNCING", bundleOf(
                    Pair("billNumber", order.billNumber),
                    Pair("bareBillNumber", order.bareBillNumber)
                )
            )
            // Cart, buyback links and machine are left out of the payload. The nested buybackOf
            // order is cleared too, since its buyback link would point back to this order.
            order.cart = null
            order.buyback = null
            order.buybackOf?.buyback = null
            order.buybackOf?.cart = null
            order.machine = null
        }
        // The server replies with bill numbers that succeeded and that failed. Local orders are
        // found again by billNumber, all within one transaction.
        ApiHelper.apiRequest<SalesBatchCreateResponse>(
            ApiService.get(context).createSales(
                CreateBatchSaleRequestModel(detachedOrders)
            ),
            context,
            onSuccess = { response ->
                var result = response.data
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                result.succeeded.forEach { id ->
                    val order = realm.where(Order::class.java)
                        .equalTo("billNumber", id)
                        .findFirst() ?: return@forEach
                    // Bill numbers no longer present locally, for example ones renumbered
                    // meanwhile by reCreateBillNumber, are skipped by the return above.
                    order.serverSyncStatus = "success"
                    realm.insertOrUpdate(order)
                }
                result.failed.forEach { failedOrder ->
                    val order = realm.where(Order::class.java)
                        .equalTo("billNumber", failedOrder.billNo)
                        .findFirst() ?: return@forEach
                    // Failed orders leave the "pending" state, so later passes do not resend them
                    // until updateFailedToSyncToPending requeues them.
                    order.serverSyncStatus = "failed"
                    // Keeps the server's reason alongside the failed status.
                    order.serverSyncError = failedOrder.error
                    realm.insertOrUpdate(order)
                }
                realm.commitTransaction()
                realm.close()
                notifyAllListeners()
                if (detachedOrders.size < ORDERS_BATCH_SIZE) {
                    // A short batch means the queue is drained: for example, 7 orders is fewer
                    // than 20 and ends here. A full batch of 20 starts a fresh Timer and sends the
                    // next batch after the interval.
                    onSuccess?.invoke()
                    return@apiRequest
                }
                generateSyncTimer()
                updateSalesToServerAfterTimeout(context, onSuccess, onError)
            },
            onError = onError
        )
    }

    /**
     * Zero discount, zero credit and null tenders, so the whole payable counts as tendered and the
     * due is 0.
     */
    private fun createOrderInLocal(
        context: Context,
        billNumberPrefix: String,
        billNumber: Int,
        machineNumber: Int,
        cart: Cart,
        orderType: String?,
        buybackOf: Order? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Boolean {
        return createOrderInLocal(
            context = context,
            billNumberPrefix = billNumberPrefix,
            billNumber = billNumber,
            machineNumber = machineNumber,
            cart = cart,
            withDiscount = 0f,
            withCredit = 0f,
            tenders = null,
            orderType = orderType,
            buybackOf = buybackOf,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Returns false when the sale is rejected before saving (a duplicate bill number or an
     * exceeded credit limit). Returns true once saving is under way; later save or print failures
     * reach onError instead.
     */
    fun createOrderInLocal(
        context: Context,
        billNumberPrefix: String,
        billNumber: Int,
        machineNumber: Int,
        cart: Cart,
        withDiscount: Float,
        withCredit: Float,
        tenders: List<Tender>?,
        orderType: String?,
        buybackOf: Order? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): Boolean {
        FirebaseAnalyticsHelper.sendEvent(
            "CREATE_ORDER", bundleOf(
                Pair("billNumber", billNumberPrefix + billNumber),
                Pair("printerType", ConfigManager.getPrinterTypeForInvoice()),
                Pair("printFormat", ConfigManager.getPrintFormatForInvoice()),
                Pair("withDiscount", withDiscount),
            )
        )
        val realm = Realm.getDefaultInstance()
        val billNumberString = "$billNumberPrefix$billNumber"
        // The duplicate check runs before any change to the cart, so a duplicate bill leaves the
        // cart as it was.
        val existingOrder = getOrderWithBillNumber(realm, billNumberString)
        if (existingOrder != null) {
            onError(
                "Bill number already exists, Please update the nex bill number in the settings page"
            )
            return false
        }

        // The extra discount is added to the cart's existing bill-level discount and the sum is
        // spread across the lines before payable is computed. For example, an existing 10 plus 5
        // spreads 15.
        if (withDiscount != 0f) {
            val billLevelDiscount = withDiscount + CartManager.getTotalBillLevelDiscount(cart)
            CartManager.spreadAndSetBillLevelDiscount(cart, billLevelDiscount)
        }

        val payable = amountExtendedRound(CartManager.getTotalWithDiscountAndTaxes(cart))

        // Null tenders means fully paid. Otherwise tendered is the tenders plus credit: payable
        // 500 with tenders 300 and 100 and credit 50 gives 450 and a due of 50. Overpaying gives a
        // due of 0 through coerceAtLeast.
        val totalTender = if (tenders == null) {
            payable
        } else {
            tenders.map { it.amount }.sum() + withCredit
        }

        val due = 0f.coerceAtLeast(payable - totalTender)
        val orderItems = RealmList<OrderItem>()
        // it.item!! throws if a cart line has no item. Each line is snapshotted with its name,
        // unit, tax and discount amounts, so later item edits do not change the bill.
        cart.items.forEach {
            val orderItem = OrderItem(
                it.item!!.id,
                it.qty,
                it.rate,
                it!!.item?.price ?: 0f,
                it.mrp,
                it.discount,
                discountAmount = CartManager.getItemDiscountAmount(it),
                payable = it.payable,
                tax = CartManager.getItemTax(it),
                taxPercent = it.tax,
                cess = CartManager.getItemCess(it),
                name = it.item!!.name,
                unit = it.item!!.unit,
                notes = it.notes
            )
            orderItem.save()
            orderItems.add(orderItem)
        }
        // Cashier and shift are read now, so the order records the salesperson and shift current
        // at billing time.
        val order = Order(
            billNumber = billNumberString,
            bareBillNumber = billNumber,
            id = -1,
            machineNumber = machineNumber,
            cart = cart,
            time = Date(),
            discount = CartManager.getTotalDiscount(cart),
            tax = CartManager.getTotalTax(cart),
            cess = CartManager.getTotalCess(cart),
            payable = payable,
            customerCreditUsed = withCredit,
            totalTender = totalTender,
            customer = cart.customer,
            waiter = cart.waiter,
            items = orderItems,
            dueAmount = amountRound(due),
            orderType = orderType,
            cashier = SalespersonManager.getSelectedSalesperson(),
            shift = ShiftManager.getCurrentShift(),
        )
        // Credit is checked only with a customer, the pay page disabled and a valid customer
        // support subscription. The credit tender carries the whole tendered amount.
        if (cart.customer != null
            && !ConfigManager.isPayPageEnabled
            && ShopManager.isCustomerSupportSubscriptionValid()
        ) {
            val willCustomerCreditBeExceeded = !CustomerManager.isCustomerEligibleForCredit(
                customer = cart.customer!!,
                mCreditTender = Tender(
                    paymentMode = PaymentModesManager.SPECIAL_PAYMENT_MODE_CREDIT,
                    amount = totalTender
                ),
            )
            if (willCustomerCreditBeExceeded) {
                // The toast shows creditBalance minus creditLimit: a balance of 1200 against a
                // limit of 1000 shows '200.0'.
                AlertHelper.toast(
                    context,
                    context.getString(R.string.string_customer_credit_limit_crossed) + " '${(cart.customer!!.creditBalance
                        ?: 0f) - (cart.customer?.creditLimit
                        ?: 0f)}'"
                )
                return false
            }
        }
        // With this setting the sale is first posted to the server, and the local save and print
        // happen only in its success callback. True is returned before that outcome is known, and
        // on a server error nothing is saved locally.
        if (ConfigManager.preventNegativeStockBilling == "Across Shop Verification") {
            createSaleToServerAfterStockAvailable(context, order, {
                saveOrderAndPrintInvoice(
                    context,
                    order,
                    cart,
                    tenders,
                    payable,
                    billNumber,
                    buybackOf,
                    onSuccess,
                    onError
                )
            }, onError)
            return true
        }
        saveOrderAndPrintInvoice(
            context,
            order,
            cart,
            tenders,
            payable,
            billNumber,
            buybackOf,
            onSuccess,
            onError
        )
        return true
    }

    /**
     * Printing starts only after saveAndProcessOrder has committed, and an exception from either
     * step goes to onError. A print failure after a committed save therefore still reports an
     * error.
     */
    internal fun saveOrderAndPrintInvoice(
        context: Context,
        order: Order,
        cart: Cart,
        tenders: List<Tender>?,
        payable: Float,
        billNumber: Int,
        buybackOf: Order?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            saveAndProcessOrder(order, cart, tenders, payable, billNumber, buybackOf)

            printBill(context, order, duplicate = false, buyback = buybackOf != null)
            onSuccess()
            return
        } catch (exp: Exception) {
            onError(exp.localizedMessage ?: "Error creating order")
        }
    }

    /**
     * All Realm writes share one transaction, and any exception cancels it and is rethrown, so the
     * order, stock and journal writes are rolled back together.
     */
    private fun saveAndProcessOrder(
        order: Order,
        cart: Cart,
        tenders: List<Tender>?,
        payable: Float,
        billNumber: Int,
        buybackOf: Order?,
    ) {
        val realm = Realm.getDefaultInstance()
        try {
            realm.beginTransaction()
            // The cart is copied in first so the order links to the managed cart; once the order
            // is saved, the cart gets a back-link to it.
            order.cart = realm.copyToRealmOrUpdate(cart)
            if (buybackOf != null) {
                order.buybackOf = buybackOf
            }
            // savedOrder is the managed copy used for the later links and journals, while the
            // caller keeps the unmanaged order for printing.
            val savedOrder = realm.copyToRealmOrUpdate(order)
            order.cart?.order = savedOrder
            if (buybackOf != null) {
                buybackOf.buyback = savedOrder
                // The original order is rewritten with its buyback link so both orders point at
                // each other, which buybackOrder's checks rely on.
                realm.copyToRealmOrUpdate(buybackOf)
            }
            cart.items.forEach {
                val item = it.item
                if (item == null) {
                    return@forEach
                }
                // Stock falls by the sold quantity. Buyback carts hold negative quantities, so
                // stock rises: stock 10 with qty -2 becomes 12.
                item.stock -= it.qty
                ItemManager.updateItem(item, realm)
            }
            saveShiftJournalsForSale(
                realm,
                savedOrder,
                savedOrder.customer,
                payable,
                tenders
            )
            // The next number follows the one just used, not the stored setting: saving 57 sets
            // 58.
            ConfigManager.nextBillNumber = billNumber + 1
            // Puts the caller's unmanaged cart back on the order in place of the managed copy
            // assigned at the start.
            order.cart = cart
            notifyAllListeners()
            realm.commitTransaction()
        } catch (exp: Exception) {
            realm.cancelTransaction()
            throw exp
        }
    }

    /**
     * Posts the unsaved order. On success it is marked "success" before the local save, so it is
     * stored that way and the pending-only batch sync skips it.
     */
    private fun createSaleToServerAfterStockAvailable(
        context: Context,
        order: Order,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        ApiHelper.apiRequest<BaseResponseModel>(
            ApiService.get(context)
                .createSaleToServerAfterStockAvailable(order),
            context,
            onSuccess = {
                order.serverSyncStatus = "success"
                onSuccess()
            },
            onError = onError
        )
    }

    /**
     * Writes a SALE journal that debits the payable, passed in as amountWithoutCredit. Without
     * tenders the same journal also credits its negative. With tenders, payment journals follow
     * and an overpayment journal may be added.
     */
    private fun saveShiftJournalsForSale(
        realm: Realm,
        order: Order,
        customer: Customer?,
        amountWithoutCredit: Float,
        tenders: List<Tender>?
    ) {
        // Without a current shift no journals are written, but the sale itself still saves.
        val shift = ShiftManager.getCurrentShift() ?: return
        val journalId =
            RealmUtils.getNextId(ShiftJournal::class.java) // Get last journal and increment

        ShiftJournal(
            id = journalId,
            shift = shift,
            paymentMode = null,
            type = "SALE",
            description = "SALE-" + order.billNumber,
            order = order,
            customer = customer,
            debit = amountWithoutCredit,
            credit = if (tenders == null) {
                -amountWithoutCredit
            } else {
                null
            },
            balance = null
        ).save(realm)

        // Null tenders means fully paid and recorded in the SALE journal alone.
        if (tenders == null) {
            return
        }

        saveShiftJournalsForPayment(realm, order, customer, tenders)

        // Positive only when tenders plus credit exceed payable. For example, payable 500, tenders
        // 600 and credit 0 give 100, which is recorded as a SALE_PAYMENT debit; an underpayment
        // writes nothing.
        val dueAmount = (tenders.map { it.amount }.sum()) +
                order.customerCreditUsed - amountWithoutCredit

        if (dueAmount <= 0f) {
            return
        }
        val paymentModes = PaymentModesManager.getPaymentModes()
            ?: return
        // Cash is matched by name ignoring case under Locale.ROOT. Otherwise the first configured
        // mode is used, or null when the list is empty.
        val cashPaymentMode = paymentModes
            .firstOrNull { it.name.uppercase(Locale.ROOT) == "CASH" } ?: paymentModes.getOrNull(0)
        ShiftJournal(
            RealmUtils.getNextId(ShiftJournal::class.java),
            shift,
            cashPaymentMode,
            "SALE_PAYMENT",
            order.billNumber + " balance",
            order,
            customer,
            dueAmount,
            null,
            null
        ).save(realm)
    }

    /**
     * Writes one SALE_PAYMENT credit journal per tender, numbered upward from a single getNextId
     * call: a next id of 40 with three tenders gives 40, 41 and 42.
     */
    private fun saveShiftJournalsForPayment(
        realm: Realm,
        order: Order,
        customer: Customer?,
        tenders: List<Tender>
    ) {
        // Without a current shift no payment journals are written.
        val shift = ShiftManager.getCurrentShift() ?: return
        var journalId = RealmUtils.getNextId(ShiftJournal::class.java)
        tenders.forEach {
            ShiftJournal(
                journalId++,
                shift,
                it.paymentMode,
                "SALE_PAYMENT",
                order.billNumber,
                order,
                customer,
                null,
                it.amount,
                null
            ).save(realm)
        }
    }

    /**
     * Matches by the linked order's bill number and keeps only journals with a payment mode, which
     * excludes the SALE journal. The result is a live managed list.
     */
    fun getTenderJournals(order: Order): List<ShiftJournal> {
        val realm = Realm.getDefaultInstance()
        return realm.where(ShiftJournal::class.java)
            .equalTo("order.billNumber", order.billNumber)
            .isNotNull("paymentMode")
            .findAll()
    }

    /**
     * Journals of any type count if they belong to one of these bill numbers and use this payment
     * mode, including overpayment journals.
     */
    private fun getTenderJournals(orders: List<Order>, paymentMode: PaymentMode): List<ShiftJournal> {
        val realm = Realm.getDefaultInstance()
        return realm.where(ShiftJournal::class.java)
            .`in`("order.billNumber", orders.map { it.billNumber }.toTypedArray())
            .equalTo("paymentMode.id", paymentMode.id)
            .findAll()
    }

    /***
     Creates the order with the given order time and without deducting the qty from stock.
     */
    fun createOrderInLocalFromBackground(
        machine: Machine,
        cart: Cart,
        orderTime: Date
    ): Order? {
        // Returns null, after logging, on a duplicate bill number or a failed write. There are no
        // tenders, credit, due, cashier, shift, journals or printing here, and payable is not
        // rounded.
        val realm = Realm.getDefaultInstance()
        // The prefix comes from the machine and the number from the cart, not from ConfigManager.
        val billNumberString = "${machine.billPrefix}${cart.billNumber}"
        val existingOrder = getOrderWithBillNumber(realm, billNumberString)
        if (existingOrder != null) {
            Log.e(TAG, "Bill number $billNumberString already exists")
            return null
        }
        val orderItems = RealmList<OrderItem>()
        cart.items.forEach {
            val orderItem = OrderItem(
                it.item!!.id,
                it.qty,
                it.rate,
                it!!.item?.price ?: 0f,
                it.mrp,
                it.discount,
                discountAmount = CartManager.getItemDiscountAmount(it),
                payable = it.payable,
                tax = CartManager.getItemTax(it),
                taxPercent = it.tax,
                cess = CartManager.getItemCess(it),
                name = it.item!!.name,
                unit = it.item!!.unit,
                notes = it.notes
            )
            orderItem.save()
            orderItems.add(orderItem)
        }
        var order: Order? = null
        try {
            realm.beginTransaction()
            val savedCart = realm.copyToRealmOrUpdate(cart)
            // The machine is linked here; the sync payload later clears it.
            order = realm.copyToRealmOrUpdate(
                Order(
                    billNumber = billNumberString,
                    bareBillNumber = cart.billNumber,
                    id = -1,
                    machineNumber = machine.machineNumber,
                    cart = savedCart,
                    time = orderTime,
                    discount = CartManager.getTotalDiscount(cart),
                    tax = CartManager.getTotalTax(cart),
                    cess = CartManager.getTotalCess(cart),
                    payable = CartManager.getTotalWithDiscountAndTaxes(cart),
                    items = orderItems,
                    machine = machine,
                )
            )
            realm.commitTransaction()
        } catch (exp: Exception) {
            // The guard matters because the exception may come from beginTransaction itself, when
            // no transaction is open to cancel.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            Log.e(TAG, "Error creating order $billNumberString", exp)
            return null
        }
        // Listeners are notified only after a successful commit.
        notifyAllListeners()
        return order
    }

    /**
     * Rejects orders already bought back, buyback orders themselves, and the case where the
     * printer is not ready. The return value is false when these checks fail or when creating the
     * order reports an error before returning.
     */
    fun buybackOrder(context: Context, order: Order): Boolean {
        if (order.buyback != null) {
            AlertHelper.toast(context, "Oh no! The order is already buybacked")
            return false
        }
        if (order.buybackOf != null) {
            AlertHelper.toast(context, "Oh no! You cant buyback a buyback order")
            return false
        }
        if (!BasePrinterManager.isPrinterReadyForInvoice(context)) {
            AlertHelper.toast(context, "Printer not connected to buyback bill")
            return false
        }

        // If prefix plus the next number is taken, only one step further is tried, without
        // rechecking: 57 taken moves to 58, and createOrderInLocal rejects 58 if it is taken too.
        val billNumberPrefix = ConfigManager.getBillNumberPrefix()
        var latestBillNumber = ConfigManager.getNextBillNumber()
        val realm = Realm.getDefaultInstance()
        val existingOrder = getOrderWithBillNumber(
            realm, billNumberPrefix + latestBillNumber
        )
        if (existingOrder != null) {
            latestBillNumber += 1
        }
        // The reversal cart negates quantity, bill-level discount and payable on each line; rate,
        // mrp, tax and discount keep their signs. For example, qty 2 with payable 100 becomes qty
        // -2 with payable -100.
        val cart = Cart()
        val itemsToAdd = cart.items
        order.cart!!.items.forEach {
            val item = CartItem(
                item = it.item,
                qty = -1f * it.qty,
                kotPrintedQty = 0f,
                mrp = it.mrp,
                rate = it.rate,
                rateAndTax = it.rateAndTax,
                discount = it.discount,
                billLevelDiscount = -1f * it.billLevelDiscount,
                tax = it.tax,
                cess = it.cess,
                notes = it.notes,
                payable = -1f * it.payable
            )
            item.save()
            itemsToAdd.add(item)
        }

        // The original payment journals become negative tenders in the same payment modes;
        // journals without a mode are skipped.
        val orderTenders = ShiftManager.getJournalsForOrder(order, "SALE_PAYMENT")
        val tenders = orderTenders.mapNotNull {
            it.paymentMode?.let { paymentMode ->
                Tender(paymentMode, -1f * it.amount)
            }
        }

        cart.customer = order.customer
        cart.waiter = order.waiter
        cart.save()
        var failed = false
        // Tenders and credit are negated just like payable. Payable -500 with tenders -450 and
        // credit -50 gives a tendered total of -500 and a due of 0; the original order is passed
        // as buybackOf to link the pair.
        val started = createOrderInLocal(
            context,
            billNumberPrefix,
            latestBillNumber,
            Const.MACHINE_NUMBER,
            cart,
            withDiscount = 0f,
            withCredit = -1f * order.customerCreditUsed,
            tenders = tenders,
            order.orderType,
            order,
            {
                enqueueSalesSyncToServer(context)
            }, {
                // This is set only if the error arrives before createOrderInLocal returns. With
                // server stock verification a later error leaves the return value true.
                failed = true
                AlertHelper.toast(context, it)
            })

        return started && !failed
    }

    /**
     * Gives the order the next configured bill number: the stored order is deleted and the
     * caller's copy reinserted as pending under the new number. A managed order here would be
     * invalid after the delete, so a detached copy is expected.
     */
    fun reCreateBillNumber(context: Context, order: Order) {
        val billNumberPrefix = ConfigManager.getBillNumberPrefix()
        val latestBillNumber = ConfigManager.getNextBillNumber()
        val realm = Realm.getDefaultInstance()
        val existingOrder = getOrderWithBillNumber(
            realm, billNumberPrefix + latestBillNumber
        )

        if (existingOrder != null) {
            AlertHelper.toast(
                context,
                "Already exists a sale with next bill number config, Please reset the bill number config and retry"
            )
            return
        }

        realm.beginTransaction()
        val billNumberToDelete = order.billNumber
        // The journals and cart are captured before the delete, because Realm clears links to a
        // deleted object.
        val linkedJournals = realm.where(ShiftJournal::class.java)
            .equalTo("order.billNumber", billNumberToDelete)
            .findAll()
            .toList()
        val linkedCart = getOrderWithBillNumber(realm, billNumberToDelete)?.cart
        realm.where(Order::class.java)
            .equalTo("billNumber", billNumberToDelete)
            .findFirst()
            ?.deleteFromRealm()
        order.billNumber = billNumberPrefix + latestBillNumber
        order.serverSyncStatus = "pending"
        order.serverSyncError = null
        realm.insertOrUpdate(order)
        val reinsertedOrder = getOrderWithBillNumber(realm, order.billNumber)
        // Journals and cart are relinked to the reinserted object so that lookups by bill number
        // still find them.
        linkedJournals.forEach { it.order = reinsertedOrder }
        linkedCart?.order = reinsertedOrder
        realm.commitTransaction()

        // For example, next 57 becomes this order's number and the config moves to 58.
        ConfigManager.nextBillNumber = ConfigManager.getNextBillNumber() + 1 // Move to next bill number
        AlertHelper.toast(context, "Reset the bill number as per latest config")
    }

    /**
     * Prints the invoice, then a KOT only for an original, non-buyback bill when after-KOT
     * printing is enabled and the KOT subscription is valid.
     */
    fun printBill(context: Context, order: Order, duplicate: Boolean, buyback: Boolean) {
        val billContent = PrintFormatManager.getBillContent(order, duplicate, buyback)
        BasePrinterManager.generateInvoice(context, billContent, order, duplicate, buyback)

        if (!duplicate && !buyback
            && KotManager.isAfterKotEnabled()
            && ShopManager.isKotSubscriptionValid()
        ) {
            KotManager.printKot(context, order)
        }
    }

    fun shareBill(context: Context, order: Order, duplicate: Boolean, buyback: Boolean) {
        // Only this exact format name selects the multi-language PDF; any other gives the English
        // one.
        val invoiceType = if (ConfigManager.getPrintFormatForInvoice() == "3 Inch Image - Multi language") {
            InvoiceType.MULTI_LANGUAGE
        } else {
            InvoiceType.ENGLISH
        }
        val contentPdfDocument = FormatUtilPdf.getBillContent(
            order,
            invoiceType,
            duplicate,
            buyback
        )
        // order.id!! throws for an order without an id; the id also offsets the share notification
        // id.
        sharePdfDocument(
            context,
            contentPdfDocument,
            "Bill for order number ${order.billNumber}",
            order.id!!
        )
    }

    /**
     * referenceId plus PDF_INVOICE_PREFIX forms the notification id, so different references get
     * separate notifications.
     */
    fun sharePdfDocument(
        context: Context,
        document: PdfDocument,
        documentDetails: String,
        referenceId: Int
    ) {
        val localUri = ShareUtils.getLocalDocumentUri(context, document)
        ShareUtils.share(
            context,
            documentDetails,
            localUri,
            referenceId + Const.NotificationIds.PDF_INVOICE_PREFIX
        )
    }

    fun printSalesSummary(
        context: Context,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesperson: SalesPerson? = null,
    ) {
        val printerType = ConfigManager.getPrinterTypeForInvoice()
        // PDF and Whatsapp share a PDF document; every other printer type prints text. Summaries
        // use the fixed reference 1000, so repeated shares reuse one notification id.
        if (printerType == "PDF" || printerType == "Whatsapp") {
            val content = FormatUtilPdf.getSalesSummaryContent(
                startDate,
                endDate,
                orders,
                expenses,
                salesperson,
            )
            sharePdfDocument(
                context,
                content,
                "Sales Summary-${startDate.time}-${endDate.time}",
                1000
            )
            return
        }
        val content = PrintFormatManager.getSalesSummaryContent(
            startDate,
            endDate,
            orders,
            expenses,
            salesperson,
        )
        BasePrinterManager.print(context, content, "invoice")
    }

    fun printItemSummary(
        context: Context,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesperson: SalesPerson? = null,
    ) {
        val printerType = ConfigManager.getPrinterTypeForInvoice()
        // Same routing as printSalesSummary, with item-summary content.
        if (printerType == "PDF" || printerType == "Whatsapp") {
            val content = FormatUtilPdf.getItemSummaryContent(
                startDate,
                endDate,
                orders,
                expenses,
                salesperson,
            )
            sharePdfDocument(
                context,
                content,
                "Item Summary-${startDate.time}-${endDate.time}",
                1000
            )
            return
        }
        val content = PrintFormatManager.getSalesItemSummaryContent(
            startDate,
            endDate,
            orders,
            expenses,
            salesperson,
        )
        BasePrinterManager.print(context, content, "invoice")
    }

    /**
     * Applies a later payment to the stored order with the same bill number, doing nothing if none
     * exists. For example, a due of 200 less tenders 150, discount 20 and credit 10 leaves 20;
     * tenders of 250 would leave 0.
     */
    fun updatePayment(
        context: Context,
        order: Order,
        withDiscount: Float,
        withCredit: Float,
        tenders: List<Tender>,
    ) {
        val savedOrder = getOrderWithBillNumber(order.billNumber) ?: return
        val realm = Realm.getDefaultInstance()
        val existingTender = savedOrder.totalTender

        // totalTender grows by the new tenders only. Credit is tracked separately in
        // customerCreditUsed here, whereas createOrderInLocal counts credit in totalTender.
        val newTender = existingTender + tenders.map { it.amount }.sum()
        val newDiscount: Float = savedOrder.discount + withDiscount
        val newCreditAmount: Float = savedOrder.customerCreditUsed + withCredit
        val newDueAmount =
            0f.coerceAtLeast(savedOrder.dueAmount - (tenders.map { it.amount }.sum() + withDiscount + withCredit))

        realm.beginTransaction()
        try {
            savedOrder.totalTender = newTender
            savedOrder.customerCreditUsed = newCreditAmount
            savedOrder.discount = newDiscount
            savedOrder.dueAmount = newDueAmount
            // The copy is taken after the new values are set, so a printed bill shows them.
            val savedOrderCopy = realm.copyFromRealm(savedOrder)
            // Payment journals are written for the new tenders only.
            saveShiftJournalsForPayment(
                realm,
                savedOrder,
                savedOrder.customer,
                tenders
            )
            // Printing runs inside the transaction, so a print exception cancels the whole payment
            // update and is rethrown.
            if (ConfigManager.isPrintBillOnPayment) {
                printBill(context, savedOrderCopy, duplicate = false, buyback = false)
            }
            realm.commitTransaction()
            notifyAllListeners()
            // Runs after the commit. An order whose due has reached 0 becomes eligible for the
            // batch sync if its status is still pending.
            enqueueSalesSyncToServer(context)
        } catch (exp: Exception) {
            realm.cancelTransaction()
            throw exp
        }
    }

    /**
     * Reprints the newest order by time across all machines as a duplicate, without the KOT check
     * in printBill; it returns false only when there is no order.
     */
    fun rePrintLastBill(context: Context): Boolean {
        val order = getLastOrder()

        if (order == null) {
            AlertHelper.toast(context, "No bill found!")
            return false
        }

        val billContent = PrintFormatManager.getBillContent(order, true, false)
        BasePrinterManager.generateInvoice(context, billContent, order, true, false)
        return true
    }
}
