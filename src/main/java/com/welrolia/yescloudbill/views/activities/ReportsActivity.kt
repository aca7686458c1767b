/*
 * Shows a report screen for the orders inside a start/end date-time window, optionally narrowed to
 * one salesperson. It shows summary totals and a clickable bill list, and its buttons print
 * summaries, sync sales to the cloud or open other report screens. setUpViews sets the first
 * window and labels, and the picker callbacks change the two filter calendars in place.
 * refreshData queries OrderManager again and redraws the totals, the empty state, the salesperson
 * dropdown and the list. Manager listeners are added in onResume and removed in onStop, and each
 * dataChanged notification posts refreshData to the UI thread.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.views.activities.reports.BillSummaryReportActivity
import com.welrolia.yescloudbill.views.activities.reports.ItemSummaryReportActivity
import com.welrolia.yescloudbill.views.activities.reports.ItemisedBillReportActivity
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.dialogs.OrderDetailDialog

import kotlinx.android.synthetic.main.activity_reports.*

import java.util.Calendar

/**
 * Implements BaseManager.Listener so that OrderManager and SalespersonManager changes reach
 * dataChanged while the screen is between onResume and onStop.
 */
class ReportsActivity : AppCompatActivity(), BaseManager.Listener {
    /**
     * Holds the result of the last refreshData; OrdersAdapter indexes straight into it, so it is
     * replaced before notifyDataSetChanged is called.
     */
    var mOrderList: List<Order> = listOf()
    /**
     * Set only in dataChanged from SalespersonManager; its order matches dropdown positions 1 and
     * up, because position 0 is the all-salespersons label.
     */
    private var mSalespersons: List<SalesPerson> = listOf()
    /**
     * Null means no salesperson filter, which is the state shown by the initial dropdown text.
     */
    private var mFilterSalesperson: SalesPerson? = null
    /**
     * Both calendars are assigned in setUpViews, which runs in onCreate before onResume first
     * calls refreshData. After that the pickers only change their fields in place.
     */
    lateinit var mFilterStartDate: Calendar
    lateinit var mFilterEndDate: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)
        setSupportActionBar(toolbar)
        setUpViews()
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        OrderManager.addListener(this, false)
        SalespersonManager.addListener(this)
        refreshData()
    }

    override fun onStop() {
        super.onStop()
        OrderManager.removeListener(this)
        SalespersonManager.removeListener(this)
    }




    private fun setUpViews() {
        rvOrders.adapter = OrdersAdapter()
        val currentCalendar = Calendar.getInstance()
        // The start falls back to the start of today when no salesperson login time is returned,
        // and the end is the current moment. For example, at 14:30 with no login time the window
        // is today 00:00 to 14:30.
        mFilterStartDate = SalespersonManager.getLastSalespersonLoginTime() ?: DateUtils.getStartOfDay(currentCalendar)
        mFilterEndDate = currentCalendar
        tvOrdersStartDate.text = DateUtils.getFormattedDate(mFilterStartDate.time)
        tvOrdersStartTime.text = DateUtils.getFormattedTime(mFilterStartDate.time)
        tvOrdersEndDate.text = DateUtils.getFormattedDate(mFilterEndDate.time)
        tvOrdersEndTime.text = DateUtils.getFormattedTime(mFilterEndDate.time)

        val selectedSalesperson = SalespersonManager.getSelectedSalesperson()
        if (selectedSalesperson != null) {
            salespersonLayout.visibility = View.VISIBLE
            tvSalespersonName.text = selectedSalesperson.name
            val lastLoggedIn = SalespersonManager.getLastSalespersonLoginTime()
            // If there is no login time, the let yields null and the label is cleared.
            tvLastLoggedin.text = lastLoggedIn?.time?.let { DateUtils.getFormattedDateTime(it) }
        } else {
            salespersonLayout.visibility = View.GONE
        }

        // Matches the null filter in mFilterSalesperson, so the dropdown and the query agree on
        // first display.
        filterSalesperson.setText(TEXT_ALL_SALESPERSON)
    }

    fun setListeners() {
        tvLayoutStartDate.setOnClickListener {
            // Only year, month and day are copied, so the chosen time is kept. For example, a
            // start of 09:15 on the 3rd becomes 09:15 on the 10th. The data is not reloaded here;
            // refreshData runs from the generate button.
            DateUtils.showDatePicker(this) {
                mFilterStartDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterStartDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterStartDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                tvOrdersStartDate.text = DateUtils.getFormattedDate(mFilterStartDate.time)
            }
        }

        tvLayoutStartTime.setOnClickListener {
            DateUtils.showTimePicker(this) {
                // Hour and minute come from the picked calendar, and the label is formatted from
                // that calendar too. Seconds and milliseconds of the filter are left as they were.
                mFilterStartDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterStartDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                tvOrdersStartTime.text = DateUtils.getFormattedTime(it.time)
            }
        }

        tvLayoutEndDate.setOnClickListener {
            DateUtils.showDatePicker(this) {
                mFilterEndDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterEndDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterEndDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                tvOrdersEndDate.text = DateUtils.getFormattedDate(mFilterEndDate.time)
            }
        }

        tvLayoutEndTime.setOnClickListener {
            DateUtils.showTimePicker(this) {
                mFilterEndDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterEndDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                tvOrdersEndTime.text = DateUtils.getFormattedTime(it.time)
            }
        }

        btGenerateReports.setOnClickListener {
            refreshData()
        }

        filterSalesperson.setOnClickListener {
            filterSalesperson.showDropDown()
        }

        // The first entry of the dropdown is "All Salespersons", so the list is shifted by one
        filterSalesperson.setOnItemClickListener { adapterView, view, position, l ->
            mFilterSalesperson = if (position == 0) null else mSalespersons[position - 1]
            refreshData()
        }

        btForceSyncToCloud.setOnClickListener {
            // Failed orders are marked pending first, so the sync that follows includes them along
            // with the already pending ones.
            OrderManager.updateFailedToSyncToPending()
            syncSalesToCloud()
        }

        btSyncToCloud.setOnClickListener {
            syncSalesToCloud()
        }

        btSalesSummaryReport.setOnClickListener {
            // Expenses are fetched for the current window and passed with the order list from the
            // last refresh and the salesperson filter.
            val expenses = ExpenseManager.getExpenses(mFilterStartDate, mFilterEndDate)
            OrderManager.printSalesSummary(this, mFilterStartDate, mFilterEndDate, mOrderList, expenses, mFilterSalesperson)
        }
        btSalesItemSummaryReport.setOnClickListener {
            val expenses = ExpenseManager.getExpenses(mFilterStartDate, mFilterEndDate)
            OrderManager.printItemSummary(this, mFilterStartDate, mFilterEndDate, mOrderList, expenses, mFilterSalesperson)
        }

        btOpenBillSummaryReport.setOnClickListener {
            // The other report screens are started without extras.
            startActivity(Intent(this, BillSummaryReportActivity::class.java))
        }

        btOpenItemSummaryReport.setOnClickListener {
            startActivity(Intent(this, ItemSummaryReportActivity::class.java))
        }

        btOpenItemisedBillReport.setOnClickListener {
            startActivity(Intent(this, ItemisedBillReportActivity::class.java))
        }
    }

    fun refreshData() {
        // The query uses the current window and salesperson filter; the empty-list check and the
        // adapter below both read the new list.
        mOrderList = OrderManager.getOrders(null, null, mFilterStartDate.time, mFilterEndDate.time, true, false, mFilterSalesperson)
        setOrderSummaryData()
        if (mOrderList.isNullOrEmpty()) {
            rvOrders.visibility = View.GONE
            viewEmpty.visibility = View.VISIBLE
        } else {
            rvOrders.visibility = View.VISIBLE
            viewEmpty.visibility = View.GONE
        }

        // The dropdown adapter is rebuilt on every refresh, so salespersons that arrived through
        // dataChanged appear. Inserting the label at index 0 keeps the shift by one that the item
        // click handler relies on.
        val salespersonNames = mSalespersons.map { it.name }.toMutableList()
        salespersonNames.add(0, TEXT_ALL_SALESPERSON)
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, salespersonNames)
        filterSalesperson.setAdapter(adapter)

        // The list is redrawn last, after mOrderList has been replaced.
        rvOrders.adapter?.notifyDataSetChanged()
    }

    private fun syncSalesToCloud() {
        // Both sync buttons show the loading state while the request runs, and both callbacks
        // below turn it off again.
        btSyncToCloud.setLoading(true, getString(R.string.string_syncing))
        btForceSyncToCloud.setLoading(true, getString(R.string.string_syncing))
        FirebaseAnalyticsHelper.sendEvent("SALES_SYNC_CLICKED")
        // Each callback is wrapped in runOnUiThread, so the view updates and toasts happen on the
        // main thread whatever thread calls back.
        OrderManager.updateSalesToServerIfExists(this, {
            runOnUiThread {
                refreshData()
                btSyncToCloud.setLoading(false)
                btForceSyncToCloud.setLoading(false)
                AlertHelper.toast(this, getString(R.string.sales_sync_successful))
            }
        }, { error ->
            runOnUiThread {
                refreshData()
                btSyncToCloud.setLoading(false)
                btForceSyncToCloud.setLoading(false)
                // The error value is appended to the localized failure text.
                AlertHelper.toast(this, getString(R.string.sales_sync_failed) + ", Error message: ${error}")
            }
        })
    }

    private fun setOrderSummaryData() {
        // Count, bill total, credits and discount come from the filtered order list. Expenses
        // depend only on the date window, so the salesperson filter does not change them.
        tvBillCount.text = "${mOrderList.size}"
        tvBillTotal.text = OrderManager.getBillTotal(mOrderList).amountFormat()
        tvExpenses.text = ExpenseManager.getExpensesSummary(mFilterStartDate, mFilterEndDate).amountFormat()
        tvCredits.text = OrderManager.getTotalCredits(mOrderList).amountFormat()
        tvDiscount.text = OrderManager.getTotalDiscount(mOrderList).amountFormat()
    }

    /**
     * mSalespersons is filled from SalespersonManager notifications, the first one sent when the
     * listener is added in onResume. The reload is posted to the UI thread so views are updated
     * there.
     */
    override fun dataChanged(sender: BaseManager, type: Int) {
        // Only SalespersonManager notifications replace mSalespersons, with a null result becoming
        // an empty list. Notifications from any sender lead to a refresh.
        if (sender is SalespersonManager) {
            mSalespersons = SalespersonManager.getSalesPersons() ?: listOf()
        }

        runOnUiThread {
            refreshData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    /**
     * Only the close action is handled here, and it finishes the screen; other items return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_close -> {
                finish()
                true
            }
            else -> false
        }
    }

    inner class OrdersAdapter : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {
        /**
         * Reads the outer mOrderList directly, so the count always matches the last refresh.
         */
        override fun getItemCount(): Int = mOrderList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_order, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mOrderList[position])
        }

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(order: Order) {
                // Every field, listener, colour and enabled state is set on each bind, because
                // recycled views otherwise keep values from an earlier order.
                mView.findViewById<AppCompatTextView>(R.id.tvBillNo).text = order.billNumber
                mView.findViewById<AppCompatTextView>(R.id.tvTime).text = DateUtils.getFormattedDateTime(order.time)

                mView.setOnClickListener {
                    mView.context?.also {
                        OrderDetailDialog(it, order).show()
                    }
                }

                // Views looked up with ?. may be missing from the row layout. The bill number,
                // time, total and due views are assumed to be present.
                mView.findViewById<AppCompatTextView>(R.id.tvCustomerName)?.text = if (order.customer != null) order.customer!!.name else "---"
                mView.findViewById<AppCompatTextView>(R.id.tvDiscount)?.text = order.discount.amountFormat()
                mView.findViewById<AppCompatTextView>(R.id.tvTotal).text = order.payable.amountFormat()
                // A payable above zero is green; zero or negative is red.
                mView.findViewById<AppCompatTextView>(R.id.tvTotal).setTextColor(resources.getColor(if (order.payable > 0) R.color.green_active else R.color.red))
                mView.findViewById<AppCompatTextView>(R.id.tvDue).text = order.dueAmount.amountFormat()
                // Any outstanding due is red; zero or less is dark grey.
                mView.findViewById<AppCompatTextView>(R.id.tvDue).setTextColor(resources.getColor(if (order.dueAmount > 0) R.color.red else R.color.grey_dark))

                mView.findViewById<AppCompatTextView>(R.id.tvServer)?.apply {
                    // The sync status "success" shows a green check mark and "pending" a yellow
                    // hourglass. Any other value, including null, shows a red cross.
                    text = if (order.serverSyncStatus == "success") {
                        mView.findViewById<AppCompatTextView>(R.id.tvServer)?.setTextColor(Color.GREEN)
                        "\u2713"
                    } else if (order.serverSyncStatus == "pending") {
                        mView.findViewById<AppCompatTextView>(R.id.tvServer)?.setTextColor(Color.YELLOW)
                        "\u23F3"
                    } else {
                        mView.findViewById<AppCompatTextView>(R.id.tvServer)?.setTextColor(Color.RED)
                        "\u274C"
                    }
                }

                mView.findViewById<AppCompatTextView>(R.id.tvType)?.apply {
                    // buyback is checked before buybackOf, so an order with both set is labelled
                    // as returned.
                    text = if (order.buyback != null) {
                        getString(R.string.string_returned)
                    } else if (order.buybackOf != null) {
                        getString(R.string.string_buy_back)
                    } else {
                        getString(R.string.string_sale)
                    }
                }

                mView.findViewById<WelroliaButton>(R.id.btShare)?.setOnClickListener {
                    OrderManager.shareBill(this@ReportsActivity, order, true, false)
                }

                mView.findViewById<WelroliaButton>(R.id.btReprint)?.setOnClickListener {
                    OrderManager.printBill(this@ReportsActivity, order, true, false)
                }

                mView.findViewById<WelroliaButton>(R.id.btBuyBack)?.setOnClickListener {
                    // The list is reloaded right after the buyback call, so the new state shows
                    // without pressing generate.
                    OrderManager.buybackOrder(this@ReportsActivity, order)
                    refreshData()
                }

                // Returned orders and buyback orders get a grey row, and their buyback and reprint
                // buttons are disabled; share stays available. Both branches set every value
                // because rows are recycled.
                if (order.buyback != null || order.buybackOf != null) {
                    mView.setBackgroundColor(resources.getColor(R.color.grey_light))
                    mView.findViewById<WelroliaButton>(R.id.btBuyBack)?.isEnabled = false
                    mView.findViewById<WelroliaButton>(R.id.btReprint)?.isEnabled = false
                } else {
                    mView.setBackgroundColor(resources.getColor(R.color.white))
                    mView.findViewById<WelroliaButton>(R.id.btBuyBack)?.isEnabled = true
                    mView.findViewById<WelroliaButton>(R.id.btReprint)?.isEnabled = true
                }
            }
        }
    }

    companion object {
        /**
         * Used both as the initial dropdown text and as the entry at position 0 of the dropdown
         * list.
         */
        private const val TEXT_ALL_SALESPERSON = "All Salespersons"
    }
}
