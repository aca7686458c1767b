/*
 * Tracks the point-of-sale shift: it caches the open shift in memory, stores shifts,
 * per-payment-mode opening and closing logs and journal entries in Realm, and mirrors shift
 * creation and closing to the server. init loads the open shift, and startShift saves a shift with
 * its opening logs, caches it and sends it to the server. While a shift is current, expense and
 * payment journals are written against it. Closing sets each log's expected closing to opening
 * plus credits minus debits, stores the sum as the shift balance and stamps closedAt before the
 * close request goes out. Reads return copyFromRealm copies, which stay usable after their Realm
 * is closed.
 */
package com.welrolia.yescloudbill.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.ShiftRequestModel
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.managers.print.format.FormatUtilPdf
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.PaymentMode
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.ShiftJournal
import com.welrolia.yescloudbill.models.ShiftLogModel
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.RealmUtils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.views.activities.ShiftStartActivity
import io.realm.Realm
import java.util.Calendar
import java.util.Date

object ShiftManager : BaseManager() {
    /**
     * The open shift shared by every caller; null when none is open. It is set by init and
     * startShift and cleared by closeShift.
     */
    private var mCurrentShift: Shift? = null

    /**
     * Call this before relying on getCurrentShift; otherwise the cache is only filled by
     * startShift.
     */
    fun init() {
        loadCurrentShift()
    }

    private fun loadCurrentShift() {
        // If several shifts have a null closedAt, whichever the query returns first is used, since
        // no sort is applied.
        mCurrentShift = getShifts(onlyOpen = true).firstOrNull()
    }

    fun getCurrentShift(): Shift? {
        return mCurrentShift
    }

    /**
     * True only when createdAt is strictly earlier than this moment two days ago: created 49 hours
     * ago gives true, 47 hours ago gives false. A null shift or null createdAt gives false.
     */
    fun isCurrentShiftTwoDaysOld(shift: Shift?): Boolean {
        val createdAt = shift?.createdAt ?: return false
        val twoDaysAgo = Calendar.getInstance().apply {
            add(Calendar.DATE, -2)
        }
        val shiftCreatedAt = Calendar.getInstance().apply {
            time = createdAt
        }
        return shiftCreatedAt.before(twoDaysAgo)
    }

    fun openShiftStartActivity(context: Context) {
        context.startActivity(Intent(context, ShiftStartActivity::class.java))
    }

    /**
     * Both filters are ANDed. With no arguments every stored shift is returned, open or closed.
     */
    private fun getShifts(createdAfter: Calendar? = null, onlyOpen: Boolean = false): List<Shift> {
        val realm = Realm.getDefaultInstance()

        var query = realm.where(Shift::class.java)

        if (createdAfter != null) {
            query = query.greaterThanOrEqualTo("createdAt", createdAfter.time)
        }

        if (onlyOpen) {
            query = query.isNull("closedAt")
        }

        val results = query.findAll()
        return realm.copyFromRealm(results).also { realm.close() }
    }

    /**
     * The shift and one opening log per tender are saved in one transaction, so either all of them
     * are stored or none are. Null tenders give a shift with no logs.
     */
    fun startShift(context: Context, name: String, tenders: List<Tender>?) {
        val shift = Shift(name, SalespersonManager.getSelectedSalesperson())
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                shift.save(realm)

                val allTenders = tenders.orEmpty()
                allTenders.forEach { tender ->
                    ShiftLogModel(shift, tender.paymentMode, tender.amount).save(realm)
                }
            }
        }

        // The cache is set after the commit, so the server request can read the opening balances
        // from the logs just saved. A server failure has no handler here and does not undo the
        // local save.
        mCurrentShift = shift
        createShiftOnServer(context, shift)

        notifyAllListeners()
    }

    fun closeCurrentShift(
        context: Context,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Does nothing when no shift is open, and neither callback is invoked.
        val shift = mCurrentShift ?: return
        closeShift(context, shift, onSuccess, onError)
    }

    private fun closeShift(
        context: Context,
        shift: Shift,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Payment modes are read before the transaction. If they are null, the logs keep their old
        // expectedClosing, and the balance is summed from those values.
        val paymentModes = PaymentModesManager.getPaymentModes()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                paymentModes?.let { safePaymentModes ->
                    updateShiftLogClosingBalance(realm, shift, safePaymentModes)
                }

                // This must follow updateShiftLogClosingBalance in the same transaction. On the
                // same thread, getDefaultInstance returns the instance already in the transaction,
                // so the sum sees the new values. Example: cash 100 opening + 250 in − 40 out =
                // 310, plus card 0 + 500 = 500, gives a balance of 810.
                shift.apply {
                    balance = getTotalShiftClosingBalance(shift)
                    closedAt = Date()
                    save(realm)
                }
            }
        }

        // The local close is committed before the request. The cache is cleared once the request
        // has been started, without waiting for onSuccess or onError.
        closeShiftOnServer(context, shift, onSuccess, onError)

        mCurrentShift = null
        notifyAllListeners()
    }

    /**
     * Returns shifts created at or after local midnight today, whether open or closed.
     */
    fun getShiftsOfToday(): List<Shift> {
        val todayStart = getTodayStart()
        return getShifts(todayStart)
    }

    fun getAllShifts(): List<Shift> {
        return getShifts()
    }

    fun getLastClosedShift(): Shift? {
        // Picks the highest id among all stored shifts, including an open one. Returns null when
        // there are none.
        return getShifts().maxByOrNull { it.id }
    }

    private fun getTodayStart(): Calendar {
        val today = Calendar.getInstance()
        return DateUtils.getStartOfDay(today)
    }

    private fun getShiftLogs(shift: Shift): List<ShiftLogModel> {
        val realm = Realm.getDefaultInstance()
        val results = realm.where(ShiftLogModel::class.java)
            .equalTo("shift.id", shift.id)
            .findAll()
        return realm.copyFromRealm(results).also { realm.close() }
    }

    fun getShiftLogsForPaymentMode(
        shift: Shift?,
        paymentMode: PaymentMode
    ): ShiftLogModel? {
        // A null shift gives null. A log whose paymentMode is null never matches.
        return getShiftLogs(shift ?: return null).firstOrNull { it.paymentMode?.id == paymentMode.id }
    }

    fun getTotalShiftOpeningBalanceForPaymentMode(shift: Shift, paymentMode: PaymentMode): Float {
        val shiftLog = getShiftLogsForPaymentMode(shift, paymentMode)
        // Returns 0 when the shift has no log for this payment mode.
        return shiftLog?.opening ?: 0f
    }

    fun getTotalShiftClosingBalanceForPaymentMode(shift: Shift, paymentMode: PaymentMode): Float {
        val shiftLog = getShiftLogsForPaymentMode(shift, paymentMode)
        return shiftLog?.expectedClosing ?: 0f
    }

    fun getTotalShiftOpeningBalance(shift: Shift): Float {
        return getShiftLogs(shift).map { it.opening }.sum()
    }

    fun getTotalShiftClosingBalance(shift: Shift): Float {
        // A log with a null expectedClosing counts as 0, for example a log never updated by a
        // close.
        return getShiftLogs(shift).map { it.expectedClosing ?: 0f }.sum()
    }

    /**
     * With a null paymentMode, every journal of the shift is returned.
     */
    private fun getShiftJournals(
        shift: Shift,
        paymentMode: PaymentMode? = null
    ): List<ShiftJournal> {
        val realm = Realm.getDefaultInstance()
        var query = realm.where(ShiftJournal::class.java)
            .equalTo("shift.id", shift.id)

        if (paymentMode != null) {
            query = query.equalTo("paymentMode.id", paymentMode.id)
        }

        val results = query.findAll()
        return realm.copyFromRealm(results)
    }

    fun getShiftJournalsForPaymentMode(shift: Shift, paymentMode: PaymentMode): List<ShiftJournal> {
        return getShiftJournals(shift, paymentMode)
    }

    fun getTotalPaymentIn(journals: List<ShiftJournal>): Float {
        // Credits are money in. Null credits count as 0, and an empty list gives 0.
        return journals.map { it.credit ?: 0f }.sum()
    }

    fun getTotalPaymentOut(journals: List<ShiftJournal>): Float {
        return journals.map { it.debit ?: 0f }.sum()
    }

    /**
     * Matches journals by the order's bill number. A null type returns journals of every type.
     */
    fun getJournalsForOrder(order: Order, type: String?): List<ShiftJournal> {
        val realm = Realm.getDefaultInstance()

        var query = realm.where(ShiftJournal::class.java)
            .equalTo("order.billNumber", order.billNumber)

        if (type != null) {
            query = query.equalTo("type", type)
        }

        val results = query.findAll()
        return realm.copyFromRealm(results).also { realm.close() }
    }

    /**
     * Uses the caller's transaction Realm. Each log is read as a detached copy, updated and saved
     * back. Payment modes that have no log for this shift are skipped.
     */
    private fun updateShiftLogClosingBalance(
        realm: Realm,
        shift: Shift,
        paymentModes: List<PaymentMode>
    ) {
        for (paymentMode in paymentModes) {
            val opening = getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
            val shiftJournals = getShiftJournalsForPaymentMode(shift, paymentMode)

            val totalPaymentIn = getTotalPaymentIn(shiftJournals)
            val totalPaymentOut = getTotalPaymentOut(shiftJournals)

            val shiftLog = getShiftLogsForPaymentMode(shift, paymentMode)
            shiftLog?.let {
                it.expectedClosing = opening + totalPaymentIn - totalPaymentOut
                it.save(realm)
            }
        }
    }

    fun saveShiftJournalsForExpense(
        realm: Realm,
        tenders: List<Tender>,
        shiftJournalType: String,
        description: String
    ) {
        // When no shift is open, nothing is written.
        val shift = getCurrentShift() ?: return
        // The counter is pre-incremented, so the first entry gets one above the returned value and
        // each later entry gets the next id.
        var id = RealmUtils.getNextId(ShiftJournal::class.java)

        tenders.forEach { tender ->
            ShiftJournal(
                ++id,
                shift,
                tender.paymentMode,
                shiftJournalType,
                description,
                null,
                null,
                tender.amount,
                null,
                null
            ).save(realm)
        }
    }

    fun saveShiftJournalsForPayment(
        realm: Realm,
        customer: Customer,
        tenders: List<Tender>?,
        shiftJournalType: String,
        description: String
    ) {
        // Same id scheme as saveShiftJournalsForExpense. Null tenders or no open shift write
        // nothing, and each entry is linked to the customer.
        val shift = getCurrentShift() ?: return
        var id = RealmUtils.getNextId(ShiftJournal::class.java)

        tenders?.forEach { tender ->
            ShiftJournal(
                ++id,
                shift,
                tender.paymentMode,
                shiftJournalType,
                description,
                null,
                customer,
                null,
                tender.amount,
                null
            ).save(realm)
        }
    }

    fun createShiftsOnServer(
        context: Context,
        shifts: List<Shift>,
        onError: ((String) -> Unit)? = null,
        onComplete: () -> Unit
    ) {
        // Also ends the recursion: after the last shift succeeds, an empty list reaches this
        // branch and onComplete runs.
        if (shifts.isEmpty()) {
            onComplete()
            return
        }

        // A copy is made so that removeFirst never changes the caller's list. With three shifts,
        // the requests are sent one after another and onComplete runs after the third succeeds.
        val remainingShifts = shifts.toMutableList()

        // A failure stops the run and is handed to onError; onComplete is then not called.
        createShiftOnServer(context, remainingShifts.removeFirst(), onSuccess = {
            createShiftsOnServer(context, remainingShifts, onError, onComplete)
        }, onError = onError)
    }

    private fun createShiftOnServer(
        context: Context,
        shift: Shift,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        fun realCreateShift() {
            // Opening balances are taken from the shift logs. Modes with no log send 0, and null
            // payment modes send an empty list.
            val tenders = PaymentModesManager.getPaymentModes()?.map { paymentMode ->
                val opening = getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
                Tender(paymentMode, opening)
            }.orEmpty()

            val request = ShiftRequestModel(
                name = shift.name,
                createdAt = shift.createdAt,
                closedAt = shift.closedAt,
                status = shift.status,
                cashier = shift.cashier,
                balance = shift.balance,
                tenders = tenders,
            )

            val observable = ApiService.get(context).createShift(request)
            ApiHelper.apiRequest(observable, context, { response ->
                shift.cloudId = response.data.cloudId
                shift.save()

                notifyAllListeners()
                onSuccess?.invoke()
            }, onError)
        }

        realCreateShift()
    }

    fun closeShiftOnServer(
        context: Context,
        shift: Shift,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        fun realCloseShift() {
            val shiftId = shift.cloudId
            // A null or 0 cloud id returns early, and neither callback is called.
            if (shiftId == null || shiftId == 0) return

            // Unlike the create request, tenders stay null here when no payment modes are loaded.
            val tenders = PaymentModesManager.getPaymentModes()?.map { paymentMode ->
                val closing = getTotalShiftClosingBalanceForPaymentMode(shift, paymentMode)
                Tender(paymentMode, closing)
            }

            val request = ShiftRequestModel(
                name = shift.name,
                createdAt = shift.createdAt,
                closedAt = shift.closedAt,
                status = shift.status,
                cashier = shift.cashier,
                balance = shift.balance,
                tenders = tenders,
            )

            val observable = ApiService.get(context).closeShift(shiftId, request)
            ApiHelper.apiRequest(observable, context, { _ ->
                (context as? Activity)?.runOnUiThread {
                    onSuccess?.invoke()
                }
            }, onError)
        }

        val cloudId = shift.cloudId
        // Example: when cloudId is null, the shift is created first. The create callback writes
        // cloudId onto this same object, so the recursive call takes the realCloseShift branch.
        if (cloudId != null && cloudId != 0) {
            realCloseShift()
        } else {
            // The shift has no cloud id yet, so it is created on the server first and closed afterwards
            createShiftOnServer(context, shift, onSuccess = {
                closeShiftOnServer(context, shift, onSuccess, onError)
            }, onError)
        }
    }

    fun printShiftReport(
        context: Context,
        shift: Shift?,
        startDate: Calendar,
        endDate: Calendar,
        orders: List<Order>,
        expenses: List<Expense>,
        salesPerson: SalesPerson? = null
    ) {
        // A null shift prints nothing.
        if (shift == null) return

        val printerType = ConfigManager.getPrinterTypeForInvoice()
        // "PDF" and "Whatsapp" share a generated PDF document; any other printer type sends
        // formatted content to the printer.
        if (printerType == "PDF" || printerType == "Whatsapp") {
            val title = "Shift Summary-${startDate.time}-${endDate.time}"
            val document = FormatUtilPdf.getShiftSummaryContent(
                shift, startDate, endDate, orders, expenses, salesPerson
            )

            OrderManager.sharePdfDocument(context, document, title, 1000)
        } else {
            val content =
                PrintFormatManager.getShiftSummaryContent(
                    shift,
                    startDate,
                    endDate,
                    orders,
                    expenses,
                    salesPerson
                )
            BasePrinterManager.print(context, content, "invoice")
        }
    }

    /**
     * Journals and logs that reference shifts are deleted before the shifts themselves. Each
     * delete runs in its own transaction, so a failure part way leaves the earlier deletes
     * committed.
     */
    fun clear() {
        clearShiftJournals()
        clearShiftLog()
        clearShift()
    }

    private fun clearShiftJournals() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val all = it.where(ShiftJournal::class.java).findAll()
            all.deleteAllFromRealm()
        }
    }

    private fun clearShiftLog() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val all = it.where(ShiftLogModel::class.java).findAll()
            all.deleteAllFromRealm()
        }
    }

    private fun clearShift() {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val all = it.where(Shift::class.java).findAll()
            all.deleteAllFromRealm()
        }
    }
}
