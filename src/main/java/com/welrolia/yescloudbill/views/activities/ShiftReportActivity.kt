/*
 * Builds a report screen for one shift, which starts as the current shift and can be switched to
 * any listed shift. From it the user can print summaries, sync sales to the cloud and close the
 * shift. mSelectedShift drives everything. getShiftOrders loads that shift's orders into
 * mOrderList, which both list adapters and every print call read. setUpViews fills the summary
 * fields from the same shift and list. The activity listens to OrderManager and ShiftManager
 * between onResume and onStop, and any change they report reloads the order list.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.toStringOrEmpty
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.PaymentMode
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.views.dialogs.DayCloseChecklistDialog
import com.welrolia.yescloudbill.views.dialogs.OrderDetailDialog
import com.welrolia.yescloudbill.views.dialogs.PaymentBookDialog
import java.util.Date

class ShiftReportActivity : AppCompatActivity(), BaseManager.Listener {

    /**
     * Field initializers run when the activity is constructed, before onCreate. This can be null
     * when ShiftManager reports no current shift; every use below goes through a safe call or
     * guard.
     */
    private var mSelectedShift: Shift? = ShiftManager.getCurrentShift()
    /**
     * Read once per activity instance, so the shift dropdown does not pick up shifts created while
     * this screen is open.
     */
    private val mShifts = ShiftManager.getAllShifts()
    /**
     * Nullable: the journal adapter treats a null result as zero payment modes.
     */
    private val mPaymentsModes = PaymentModesManager.getPaymentModes()

    /**
     * Replaced as a whole by getShiftOrders, never mutated. Each replacement must be followed by
     * notifyDataSetChanged, because OrdersAdapter reads this field live.
     */
    var mOrderList = listOf<Order>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_reports)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The adapters are attached before any orders are loaded, so the order list shows zero
        // rows until setUpViews calls getShiftOrders.
        findViewById<RecyclerView>(R.id.rvShiftOrders).adapter = OrdersAdapter()
        findViewById<RecyclerView>(R.id.rvShiftPaymentJournals).adapter =
            ShiftPaymentsJournalsAdapter()
        findViewById<AutoCompleteTextView>(R.id.switchShift).setText(mSelectedShift?.name)
        setShiftsListAdapter()
        setUpViews()
        setListeners()
    }

    private fun setUpViews() {
        // getShiftOrders must run first because the bill count and the three order totals below
        // are computed from mOrderList.
        mSelectedShift?.let { shift ->
            getShiftOrders()
            findViewById<AppCompatTextView>(R.id.tvShiftName).text = shift.name
            findViewById<AppCompatTextView>(R.id.tvModelId).text =
                shift.cloudId?.toStringOrEmpty(0) ?: ""
            findViewById<AppCompatTextView>(R.id.tvNoOfBillsOnShift).text =
                mOrderList.size.toString()
            findViewById<AppCompatTextView>(R.id.tvShiftOpeningBalance).text =
                ShiftManager.getTotalShiftOpeningBalance(shift).amountFormat()
            findViewById<AppCompatTextView>(R.id.tvClosingBalance).text =
                ShiftManager.getTotalShiftClosingBalance(shift).amountFormat()
            findViewById<AppCompatTextView>(R.id.tvTotalBillAmount).text =
                OrderManager.getBillTotal(mOrderList).amountFormat()
            findViewById<AppCompatTextView>(R.id.tvTotalDiscount).text =
                OrderManager.getTotalDiscount(mOrderList).amountFormat()

            findViewById<AppCompatTextView>(R.id.tvTotalCredit).text =
                OrderManager.getTotalCredits(mOrderList).amountFormat()
            // Expenses are selected by time window, not by shift. The window runs from the shift's
            // creation time to its close time, or to the current moment while the shift is still
            // open.
            findViewById<AppCompatTextView>(R.id.tvTotalExpense).text =
                ExpenseManager.getExpensesSummary(
                    DateUtils.dateToCalendar(shift.createdAt),
                    DateUtils.dateToCalendar(shift.closedAt ?: Date())
                ).amountFormat()

            findViewById<AppCompatTextView>(R.id.tvOpenedAt).text =
                DateUtils.getFormattedDateTime(shift.createdAt)

            val redColor = resources.getColor(R.color.red)
            val greenColor = resources.getColor(R.color.green_active)

            // Open or closed status depends only on whether closedAt is set.
            val isClosed = shift.closedAt != null
            findViewById<AppCompatTextView>(R.id.tvShiftStatus).text =
                getString(if (isClosed) R.string.string_closed else R.string.string_opened)
            findViewById<AppCompatTextView>(R.id.tvShiftStatus).setTextColor(
                if (isClosed) redColor else greenColor
            )
            findViewById<AppCompatTextView>(R.id.tvClosedAt).text =
                shift.closedAt?.let { DateUtils.getFormattedDateTime(it) } ?: "-"
        }

        // With no shift selected, the safe call yields null and the button stays enabled. The
        // click handler then returns early on the null guard.
        if (mSelectedShift?.closedAt != null) {
            findViewById<WelroliaPrimaryButton>(R.id.btCloseShift).isEnabled = false
            findViewById<WelroliaPrimaryButton>(R.id.btCloseShift).setBackgroundResource(R.drawable.button_bg_grey)
        } else {
            findViewById<WelroliaPrimaryButton>(R.id.btCloseShift).isEnabled = true
            findViewById<WelroliaPrimaryButton>(R.id.btCloseShift).setBackgroundResource(R.drawable.button_bg_primary)
        }
    }


    override fun onResume() {
        super.onResume()
        OrderManager.addListener(this, false)
        ShiftManager.addListener(this, false)
    }

    override fun onStop() {
        super.onStop()
        OrderManager.removeListener(this)
        ShiftManager.removeListener(this)
    }

    private fun setListeners() {
        findViewById<WelroliaPrimaryButton>(R.id.btCloseShift).setOnClickListener {

            // The shift is captured once per click, so the callbacks below keep using it even if
            // the dropdown selection changes while the dialog is open.
            val shift = mSelectedShift ?: return@setOnClickListener

            if (shift.closedAt != null) {
                AlertHelper.toastOnUiThread(this, getString(R.string.string_already_closed_shift))
                return@setOnClickListener
            }

            // closedAt is known to be null at this point, so endDateTime is always the moment of
            // the click. Expenses are fetched once here and shared by both print callbacks.
            // mOrderList, by contrast, is read whenever a callback runs.
            val startDateTime = DateUtils.dateToCalendar(shift.createdAt)
            val endDateTime = DateUtils.dateToCalendar(shift.closedAt ?: Date())
            val expenses =
                ExpenseManager.getExpenses(startDateTime = startDateTime, endDateTime = endDateTime)

            // The sync callback first moves failed orders back to pending and then uploads, so
            // orders that failed before are retried.
            val dialog = DayCloseChecklistDialog(this,
                onSyncSalesRequest = {
                    OrderManager.updateFailedToSyncToPending()
                    OrderManager.updateSalesToServerIfExists(context = this)
                },
                onPrintSalesSummaryRequest = {
                    OrderManager.printSalesSummary(
                        context = this,
                        startDate = startDateTime,
                        endDate = endDateTime,
                        orders = mOrderList,
                        expenses = expenses,
                        salesperson = mSelectedShift?.cashier
                    )
                },
                onPrintItemSummaryRequest = {
                    OrderManager.printItemSummary(
                        context = this,
                        startDate = startDateTime,
                        endDate = endDateTime,
                        expenses = expenses,
                        orders = mOrderList,
                        salesperson = mSelectedShift?.cashier
                    )
                },
                onPrintShiftSummaryRequest = {
                    printShiftSummaryReport()
                },
                onClearSyncedSalesLogsRequest = {
                    OrderManager.deleteSyncedSales()
                }, onLockSalespersonRequest = {
                    SalespersonManager.lockSalesperson(this)
                }
            )
            // Assigned after construction because the handler needs the dialog itself in order to
            // dismiss it. The error path shows its toast and then runs the same completion as
            // success.
            dialog.onCloseShiftRequest = {
                // The app restarts after closing the shift, whether the sync succeeded or not
                val onComplete: () -> Unit = {
                    dialog.dismiss()
                    Utils.restartApplication(this)
                }
                ShiftManager.closeCurrentShift(
                    context = this,
                    onSuccess = onComplete,
                    onError = {
                        AlertHelper.toastOnUiThread(this, "Failed to sync shift close, Error: $it")
                        onComplete()
                    }
                )
            }
            dialog.show()
        }
        findViewById<WelroliaPrimaryButton>(R.id.btReports).setOnClickListener {
            startActivity(Intent(this, ReportsActivity::class.java))
        }

        // For an open shift, each Date() here is a separate "now", so the sales window and the
        // expense window can end a few milliseconds apart.
        findViewById<WelroliaPrimaryButton>(R.id.btSalesSummaryReport).setOnClickListener {
            mSelectedShift?.let { shift ->
                OrderManager.printSalesSummary(
                    context = this,
                    startDate = DateUtils.dateToCalendar(shift.createdAt),
                    endDate = DateUtils.dateToCalendar(shift.closedAt ?: Date()),
                    orders = mOrderList,
                    expenses = ExpenseManager.getExpenses(
                        startDateTime = DateUtils.dateToCalendar(shift.createdAt),
                        endDateTime = DateUtils.dateToCalendar(shift.closedAt ?: Date())
                    ),
                    salesperson = mSelectedShift?.cashier
                )
            }
        }

        findViewById<WelroliaPrimaryButton>(R.id.btSalesItemSummaryReport).setOnClickListener {
            mSelectedShift?.let { shift ->
                OrderManager.printItemSummary(
                    context = this,
                    startDate = DateUtils.dateToCalendar(shift.createdAt),
                    endDate = DateUtils.dateToCalendar(shift.closedAt ?: Date()),
                    expenses = ExpenseManager.getExpenses(
                        startDateTime = DateUtils.dateToCalendar(shift.createdAt),
                        endDateTime = DateUtils.dateToCalendar(shift.closedAt ?: Date())
                    ),
                    orders = mOrderList,
                    salesperson = mSelectedShift?.cashier
                )
            }
        }

        findViewById<WelroliaPrimaryButton>(R.id.btShiftReport).setOnClickListener {
            printShiftSummaryReport()
        }

        // Tapping the field opens the full list, so it works as a picker without typing.
        findViewById<AutoCompleteTextView>(R.id.switchShift).setOnClickListener {
            findViewById<AutoCompleteTextView>(R.id.switchShift).showDropDown()
        }

        // The cast holds because the adapter is backed by mShifts. setUpViews reloads the orders
        // and redraws both lists for the new shift.
        findViewById<AutoCompleteTextView>(R.id.switchShift).setOnItemClickListener { parent, _, position, _ ->
            mSelectedShift = parent.getItemAtPosition(position) as Shift
            runOnUiThread {
                setUpViews()
            }
        }

        // The force variant resets failed orders to pending before starting the same sync as the
        // plain button.
        findViewById<WelroliaPrimaryButton>(R.id.btForceSyncToCloud).setOnClickListener {
            OrderManager.updateFailedToSyncToPending()
            syncSalesToCloud()
        }
        findViewById<WelroliaPrimaryButton>(R.id.btSyncToCloud).setOnClickListener {
            syncSalesToCloud()
        }
    }

    /**
     * Both sync buttons enter the loading state together, and both callbacks restore them.
     * Callback work is wrapped in runOnUiThread so that view updates happen on the main thread
     * whatever thread delivers the result.
     */
    private fun syncSalesToCloud() {
        findViewById<WelroliaPrimaryButton>(R.id.btSyncToCloud).setLoading(
            true,
            getString(R.string.string_syncing)
        )
        findViewById<WelroliaPrimaryButton>(R.id.btForceSyncToCloud).setLoading(
            true,
            getString(R.string.string_syncing)
        )
        FirebaseAnalyticsHelper.sendEvent("SALES_SYNC_CLICKED")
        OrderManager.updateSalesToServerIfExists(
            context = this,
            onSuccess = {
                runOnUiThread {
                    // The orders are reloaded after a sync so each row's server status icon
                    // reflects the new sync state.
                    getShiftOrders()
                    findViewById<WelroliaPrimaryButton>(R.id.btSyncToCloud).setLoading(false)
                    findViewById<WelroliaPrimaryButton>(R.id.btForceSyncToCloud).setLoading(false)
                    AlertHelper.toast(
                        context = this,
                        message = getString(R.string.sales_sync_successful)
                    )
                }
            },
            onError = {
                runOnUiThread {
                    getShiftOrders()
                    findViewById<WelroliaPrimaryButton>(R.id.btSyncToCloud).setLoading(false)
                    findViewById<WelroliaPrimaryButton>(R.id.btForceSyncToCloud).setLoading(false)
                    AlertHelper.toast(
                        context = this,
                        message = getString(R.string.sales_sync_failed) + ", Error message: " + it
                    )
                }
            }
        )
    }

    /**
     * Shared by the shift report button and the close-shift checklist dialog. It does nothing when
     * no shift is selected.
     */
    fun printShiftSummaryReport() {
        mSelectedShift?.let { shift ->
            ShiftManager.printShiftReport(
                context = this,
                shift = shift,
                orders = mOrderList,
                startDate = DateUtils.dateToCalendar(shift.createdAt),
                endDate = DateUtils.dateToCalendar(shift.closedAt ?: Date()),
                expenses = ExpenseManager.getExpenses(
                    startDateTime = DateUtils.dateToCalendar(shift.createdAt),
                    endDateTime = DateUtils.dateToCalendar(shift.closedAt ?: Date())
                ),
                salesPerson = mSelectedShift?.cashier
            )
        }
    }

    private fun setShiftsListAdapter() {
        // ArrayAdapter labels each Shift by its toString() value in the dropdown.
        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, mShifts)
        findViewById<AutoCompleteTextView>(R.id.switchShift).setAdapter(arrayAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    /**
     * Returning false for unhandled items lets the default menu handling run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_close -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * With no selected shift, the list becomes empty instead of querying. Otherwise orders are
     * filtered by both the shift and its cashier. The journal adapter is also notified, because
     * its rows read mSelectedShift, so switching shifts refreshes them through this call.
     */
    fun getShiftOrders() {
        mOrderList =
            if (mSelectedShift == null) listOf() else OrderManager.getOrders(
                null, null, null, null,
                onlyHavingDue = false,
                salesperson = mSelectedShift?.cashier,
                shift = mSelectedShift
            )
        findViewById<RecyclerView>(R.id.rvShiftOrders).adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.rvShiftPaymentJournals).adapter?.notifyDataSetChanged()
        // When the list is empty, a placeholder view replaces the order list; otherwise the list
        // is shown and the placeholder hidden.
        if (mOrderList.isEmpty()) {
            findViewById<RecyclerView>(R.id.rvShiftOrders).visibility = View.GONE
            findViewById<View>(R.id.viewEmpty).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rvShiftOrders).visibility = View.VISIBLE
            findViewById<View>(R.id.viewEmpty).visibility = View.GONE
        }
    }

    inner class OrdersAdapter :
        RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

        /**
         * Reads mOrderList at call time, so the count follows each replacement once notified.
         */
        override fun getItemCount() = mOrderList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_shift_order, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mOrderList[position])
        }

        open inner class ViewHolder(val mView: View) :
            RecyclerView.ViewHolder(mView) {
            fun bind(order: Order) {
                mView.findViewById<AppCompatTextView>(R.id.tvBillNo).text = (order.billNumber)
                mView.findViewById<AppCompatTextView>(R.id.tvDateTime).text =
                    DateUtils.getFormattedDateTime(order.time)

                // The listener is reattached on every bind and captures this row's order, so a
                // recycled holder opens the correct order.
                mView.setOnClickListener {
                    mView.context?.let { context -> OrderDetailDialog(context, order).show() }
                }

                // These optional fields use safe calls, so the row still binds if its layout lacks
                // these views.
                mView.findViewById<AppCompatTextView>(R.id.tvCustomerName)?.apply {
                    text = order.customer?.name ?: "---"
                }
                mView.findViewById<AppCompatTextView>(R.id.tvDue).text = order.dueAmount.amountFormat()
                // A positive due amount shows in red. Zero or a negative amount shows in dark
                // grey.
                mView.findViewById<AppCompatTextView>(R.id.tvDue).setTextColor(
                    resources.getColor(
                        if (order.dueAmount > 0) R.color.red else R.color.grey_dark
                    )
                )
                mView.findViewById<AppCompatTextView>(R.id.tvTax)?.apply {
                    text = order.tax.amountFormat()
                }
                mView.findViewById<AppCompatTextView>(R.id.tvDiscount)?.apply {
                    text = order.discount.amountFormat()
                }

                mView.findViewById<AppCompatTextView>(R.id.tvTotal).text = order.payable.amountFormat()
                // A positive payable shows in green. Zero or below shows in red, for example a
                // payable of 0.
                mView.findViewById<AppCompatTextView>(R.id.tvTotal).setTextColor(
                    resources.getColor(
                        if (order.payable > 0) R.color.green_active else R.color.red
                    )
                )

                mView.findViewById<AppCompatTextView>(R.id.tvServer)?.apply {
                    // Only the exact strings "success" and "pending" get the check and hourglass.
                    // Any other value, including null, shows a red cross.
                    text = when (order.serverSyncStatus) {
                        "success" -> "✓".also {
                            mView.findViewById<AppCompatTextView>(R.id.tvServer)?.setTextColor(Color.GREEN)
                        }
                        "pending" -> "⏳".also {
                            mView.findViewById<AppCompatTextView>(R.id.tvServer)
                                ?.setTextColor(Color.YELLOW)
                        }
                        else -> "❌".also {
                            mView.findViewById<AppCompatTextView>(R.id.tvServer)?.setTextColor(Color.RED)
                        }
                    }
                }

                // buyback is checked first, so an order with both buyback and buybackOf set shows
                // as returned.
                mView.findViewById<AppCompatTextView>(R.id.tvType)?.text = when {
                    order.buyback != null -> getString(R.string.string_returned)
                    order.buybackOf != null -> getString(R.string.string_buy_back)
                    else -> getString(R.string.string_sale)
                }
            }
        }
    }


    inner class ShiftPaymentsJournalsAdapter :
        RecyclerView.Adapter<ShiftPaymentsJournalsAdapter.ViewHolder>() {

        /**
         * A null list of payment modes yields zero rows.
         */
        override fun getItemCount() = mPaymentsModes?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_shift_payment_journal, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mPaymentsModes?.get(position)?.let { holder.bind(it) }
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(paymentMode: PaymentMode) {
                // With no shift selected, the row's fields are left as inflated.
                mSelectedShift?.let { shift ->
                    val openingBalance =
                        ShiftManager.getTotalShiftOpeningBalanceForPaymentMode(shift, paymentMode)
                    val journals = ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode)
                    val paymentIn = ShiftManager.getTotalPaymentIn(journals)
                    val paymentOut = ShiftManager.getTotalPaymentOut(journals)
                    view.findViewById<AppCompatTextView>(R.id.tvPaymentModeName).text =
                        paymentMode.name
                    view.findViewById<AppCompatTextView>(R.id.tvOpeningBalance).text =
                        openingBalance.amountFormat()
                    view.findViewById<AppCompatTextView>(R.id.tvPaymentIn).text =
                        paymentIn.amountFormat()
                    view.findViewById<AppCompatTextView>(R.id.tvPaymentOut).text =
                        paymentOut.amountFormat()
                    // The closing balance is computed per payment mode, for example 500 opening +
                    // 1200 in − 300 out = 1400. The header's closing balance comes from
                    // ShiftManager instead.
                    val total = openingBalance + paymentIn - paymentOut
                    view.findViewById<AppCompatTextView>(R.id.tvClosingBalance).text =
                        total.amountFormat()

                    // The journal button and the whole row both open the same payment book for
                    // this shift and mode.
                    view.findViewById<WelroliaPrimaryButton>(R.id.btPaymentJournals)?.setOnClickListener {
                        PaymentBookDialog(view.context, view, shift, paymentMode).show()
                    }

                    view.setOnClickListener {
                        PaymentBookDialog(view.context, view, shift, paymentMode).show()
                    }

                    view.findViewById<WelroliaPrimaryButton>(R.id.btPaymentJournals)?.text =
                        paymentMode.name + " " + getString(R.string.string_book)
                }
            }
        }
    }

    /**
     * Called by both managers. The type argument is ignored and every change reloads the order
     * list. The summary text fields keep the values from the last setUpViews call.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        runOnUiThread { getShiftOrders() }
    }

}
