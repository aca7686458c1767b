/*
 * Builds a per-item sales summary for orders placed between a chosen start and end date-time,
 * shows tax and amount totals, and exports the rows to CSV. onCreate sets up the list, fills both
 * filter Calendars with defaults, loads data once, and wires the refresh, export and four picker
 * buttons. Each picker changes one of the two shared Calendars in place and then reloads.
 * refreshData queries orders, merges their items by itemId, and pushes the rows to the totals
 * labels, the adapter and the empty-state layouts.
 */
package com.welrolia.yescloudbill.views.activities.reports

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.CsvHelper
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import java.util.Calendar
import java.util.Date

class ItemSummaryReportActivity : AppCompatActivity() {

    /**
     * Both bounds are lateinit and first assigned in setDefaultFilters. Reading them earlier
     * throws UninitializedPropertyAccessException. The picker callbacks change these objects in
     * place rather than replacing them.
     */
    lateinit var mFilterStartDate: Calendar
    lateinit var mFilterEndDate: Calendar

    private lateinit var mAdapter: ItemSummaryListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_summary_report)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        mAdapter = ItemSummaryListAdapter()
        val rvData: RecyclerView = findViewById(R.id.rvData)
        rvData.adapter = mAdapter

        // Must come before refreshData, which reads both filter Calendars.
        setDefaultFilters()
        refreshData()

        findViewById<WelroliaButton>(R.id.btRefresh).setOnClickListener {
            refreshData()
        }

        findViewById<WelroliaButton>(R.id.btExport).setOnClickListener {
            exportData(it)
        }

        val tvStartDate: AppCompatTextView = findViewById(R.id.tvStartDate)
        tvStartDate.setOnClickListener {
            DateUtils.showDatePicker(this) {
                // Only the calendar date is copied, so an hour and minute already chosen for the
                // start bound are kept.
                mFilterStartDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterStartDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterStartDate.set(Calendar.DATE, it.get(Calendar.DATE))

                tvStartDate.text = DateUtils.getFormattedDate(mFilterStartDate.time)

                refreshData()
            }
        }

        val tvStartTime: AppCompatTextView = findViewById(R.id.tvStartTime)
        tvStartTime.setOnClickListener {
            DateUtils.showTimePicker(this) {
                // Only hour and minute are set. Seconds and milliseconds keep whatever the
                // Calendar already held, such as the moment the screen opened.
                mFilterStartDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterStartDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))

                // The label is formatted from the picked value, not from mFilterStartDate.
                tvStartTime.text = DateUtils.getFormattedTime(it.time)

                refreshData()
            }
        }

        val tvEndDate: AppCompatTextView = findViewById(R.id.tvEndDate)
        tvEndDate.setOnClickListener {
            DateUtils.showDatePicker(this) {
                // Copies only year, month and day into the end bound, leaving its time of day as
                // it was.
                mFilterEndDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterEndDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterEndDate.set(Calendar.DATE, it.get(Calendar.DATE))

                tvEndDate.text = DateUtils.getFormattedDate(mFilterEndDate.time)

                refreshData()
            }
        }

        val tvEndTime: AppCompatTextView = findViewById(R.id.tvEndTime)
        tvEndTime.setOnClickListener {
            DateUtils.showTimePicker(this) {
                // As with the start time, seconds and milliseconds of the end bound are left
                // unchanged.
                mFilterEndDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterEndDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))

                tvEndTime.text = DateUtils.getFormattedTime(it.time)

                refreshData()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    /**
     * Only the close action is handled and ends the screen. Any other item returns false.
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

    private fun setDefaultFilters() {
        val currentDate = Calendar.getInstance()
        // When there is no last login time (null), the window starts at the start of the current
        // day. It ends at the moment the screen opened.
        val startDate: Calendar = SalespersonManager.getLastSalespersonLoginTime() ?: DateUtils.getStartOfDay(currentDate)
        mFilterStartDate = startDate
        mFilterEndDate = currentDate

        findViewById<AppCompatTextView>(R.id.tvStartDate).text = DateUtils.getFormattedDate(mFilterStartDate.time)
        findViewById<AppCompatTextView>(R.id.tvEndDate).text = DateUtils.getFormattedDate(mFilterEndDate.time)
        findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateUtils.getFormattedTime(mFilterStartDate.time)
        findViewById<AppCompatTextView>(R.id.tvEndTime).text = DateUtils.getFormattedTime(mFilterEndDate.time)
    }

    private fun exportData(v: View) {
        // A null list in the adapter stops the export with a message and no file is written.
        if (mAdapter.mItemSummaryList == null) {
            Snackbar.make(v, "Item summary report not loaded yet", Snackbar.LENGTH_SHORT).show()
            return
        }

        // Date().time is epoch milliseconds, so the header carries a raw number rather than a
        // formatted time.
        val reportTime = "Item summary report exported at " + Date().time
        val startDate = DateUtils.getFormattedDate(mFilterStartDate.time)
        val endDate = DateUtils.getFormattedDate(mFilterEndDate.time)

        // The name uses only the formatted dates, so two exports on the same days with different
        // times get the same name.
        val fileName = "item-summary-report-$startDate-$endDate.csv"

        CsvHelper.exportAndShare(v, fileName, mAdapter.mItemSummaryList!!, reportTime)
    }

    fun refreshData() {
        val orders: List<Order> = OrderManager.getOrders(null, null, mFilterStartDate.time, mFilterEndDate.time, false)

        // Items from all orders are flattened and grouped by itemId, keeping the order in which
        // each id first appears. Quantity, tax and payable amount are summed as Float. Example:
        // item 7 with qty 2, tax 1.5, payable 20 in one order and qty 3, tax 2.0, payable 30 in
        // another gives one row of qty 5, tax 3.5, total 50. The name comes from the first entry
        // in the group.
        val itemSummaries = orders.flatMap { order ->
            order.items.map { ItemSummary(it.itemId, it.name, it.qty, it.tax, it.payable) }
        }.groupBy { it.itemId }
            .map { (itemId, group) ->
                ItemSummary(
                    itemId = itemId,
                    itemName = group.firstOrNull()?.itemName ?: "-",
                    quantity = group.fold(0.0f) { acc, summary -> acc + summary.quantity },
                    taxAmount = group.fold(0.0f) { acc, summary -> acc + summary.taxAmount },
                    totalAmount = group.fold(0.0f) { acc, summary -> acc + summary.totalAmount },
                )
            }

        // Totals are computed from the same merged rows that the adapter shows.
        setItemReportSummary(itemSummaries)
        mAdapter.setData(itemSummaries)

        // The empty state depends on the order count, not the row count. Orders without items
        // still show the data layout, with an empty list.
        if (orders.isEmpty()) {
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.GONE
        }
    }

    /**
     * Adds up every row's total and tax. Rows of 50/3.5 and 10/1.0 show 60 and 4.5, formatted
     * through amountFormat. An empty list shows zero for both.
     */
    private fun setItemReportSummary(itemSummaryList: List<ItemSummary>) {
        var totalAmount = 0.0f
        var totalTax = 0.0f

        itemSummaryList.forEach { item ->
            totalAmount += item.totalAmount
            totalTax += item.taxAmount
        }

        findViewById<AppCompatTextView>(R.id.tvTotalTax).text = totalTax.amountFormat()
        findViewById<AppCompatTextView>(R.id.tvTotalAmount).text = totalAmount.amountFormat()
    }

}
