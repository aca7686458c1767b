/*
 * Shows a bill summary report for orders placed between a start and an end date-time, with the
 * bills in a list, totals of tax and amount, and a CSV export. onCreate sets default filters
 * before anything reads them, then loads data. Each date or time pick changes one part of the
 * matching filter Calendar, updates its label and reloads. refreshData turns orders into
 * BillSummary rows and hands the same list to the totals and to the adapter, which export later
 * reads back.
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
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import java.util.Calendar
import java.util.Date

class BillSummaryReportActivity : AppCompatActivity() {
    /**
     * Holds the rows last passed to setData; exportData reads its list directly instead of
     * querying orders again.
     */
    private lateinit var mAdapter: BillSummaryListAdapter

    /**
     * Both filters are lateinit, so setDefaultFilters must run before refreshData or any picker
     * callback reads them.
     */
    lateinit var mFilterStartDate: Calendar
    lateinit var mFilterEndDate: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_summary_report)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        mAdapter = BillSummaryListAdapter()

        findViewById<RecyclerView>(R.id.rvData).adapter = mAdapter

        // Must come before refreshData, which reads both filter Calendars.
        setDefaultFilters()
        refreshData()

        findViewById<WelroliaPrimaryButton>(R.id.btRefresh).setOnClickListener {
            refreshData()
        }

        findViewById<WelroliaPrimaryButton>(R.id.btExport).setOnClickListener {
            exportData(it)
        }

        findViewById<AppCompatTextView>(R.id.tvStartDate).setOnClickListener {
            // Only year, month and day are copied, so the hour and minute chosen earlier for the
            // start stay in place.
            DateUtils.showDatePicker(this) {
                mFilterStartDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterStartDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterStartDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                (findViewById<AppCompatTextView>(R.id.tvStartDate)).setText(DateUtils.getFormattedDate(mFilterStartDate.time))
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvStartTime).setOnClickListener {
            // Only hour and minute are copied; seconds and milliseconds keep whatever the Calendar
            // already held.
            DateUtils.showTimePicker(this) {
                mFilterStartDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterStartDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                (findViewById<AppCompatTextView>(R.id.tvStartTime)).setText(DateUtils.getFormattedTime(it.time))
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvEndDate).setOnClickListener {
            DateUtils.showDatePicker(this) {
                mFilterEndDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterEndDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterEndDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                (findViewById<AppCompatTextView>(R.id.tvEndDate)).setText(DateUtils.getFormattedDate(mFilterEndDate.time))
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvEndTime).setOnClickListener {
            DateUtils.showTimePicker(this) {
                mFilterEndDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterEndDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                (findViewById<AppCompatTextView>(R.id.tvEndTime)).setText(DateUtils.getFormattedTime(it.time))
                refreshData()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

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
        val calendar = Calendar.getInstance()
        // Start from the last salesperson login, or the start of today if there is none
        mFilterStartDate =
            SalespersonManager.getLastSalespersonLoginTime() ?: DateUtils.getStartOfDay(calendar)

        // The end filter is the current moment at the time the screen opens, not the end of the
        // day.
        mFilterEndDate = calendar

        (findViewById<AppCompatTextView>(R.id.tvStartDate)).text =
            DateUtils.getFormattedDate(mFilterStartDate.time)
        (findViewById<AppCompatTextView>(R.id.tvEndDate)).text =
            DateUtils.getFormattedDate(mFilterEndDate.time)

        (findViewById<AppCompatTextView>(R.id.tvStartTime)).text =
            DateUtils.getFormattedTime(mFilterStartDate.time)
        (findViewById<AppCompatTextView>(R.id.tvEndTime)).text =
            DateUtils.getFormattedTime(mFilterEndDate.time)
    }

    private fun exportData(view: View) {
        val data = mAdapter.mBillSummaryList
        // A null list is treated as not loaded yet; an empty list still goes through to export.
        if (data == null) {
            Snackbar.make(view, "Bill summary report not loaded yet", Snackbar.LENGTH_SHORT)
                .show()
            return
        }
        // Date().time is epoch milliseconds, so the message carries a raw number rather than a
        // formatted date.
        val message = "Bill summary report exported at " + Date().time

        val startDate = DateUtils.getFormattedDate(mFilterStartDate.time)
        val endDate = DateUtils.getFormattedDate(mFilterEndDate.time)
        // The file name uses only the formatted dates, so two exports with the same days but
        // different times get the same name.
        CsvHelper.exportAndShare(
            view,
            "bill-summary-report-$startDate-$endDate.csv",
            data,
            message
        )
    }

    /**
     * Queries orders between the two filter instants, maps each into one BillSummary and redraws
     * both the totals and the list from that single list.
     */
    fun refreshData() {
        val orders = OrderManager.getOrders(
            null,
            null,
            mFilterStartDate.time,
            mFilterEndDate.time,
            false
        )
        val list = MutableList(orders.size) {
            // Each row carries the bill number, the order time split into formatted date and time,
            // the item count, the tax and the payable amount.
            BillSummary(
                orders[it].billNumber,
                DateUtils.getFormattedDate(orders[it].time),
                DateUtils.getFormattedTime(orders[it].time),
                orders[it].items.size,
                orders[it].tax,
                orders[it].payable
            )
        }
        setBillReportSummary(list)
        mAdapter.setData(list)

        // Switches between the data layout and the empty-state layout, so exactly one of them is
        // visible after each refresh.
        if (orders.isEmpty()) {
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.GONE
        }
    }

    /**
     * Sums tax and amount over all rows and writes the formatted totals to their labels.
     */
    private fun setBillReportSummary(billSummaries: List<BillSummary>) {
        var totalAmount = 0f
        var totalTax = 0f

        billSummaries.forEach {
            // Null values count as zero, so amounts 10.5, null and 4.5 give a total of 15.0; an
            // empty list gives 0 for both totals.
            totalAmount += it.totalAmount ?: 0f
            totalTax += it.tax ?: 0f
        }

        (findViewById<AppCompatTextView>(R.id.tvTotalTax)).text = totalTax.amountFormat()
        (findViewById<AppCompatTextView>(R.id.tvTotalAmount)).text = totalAmount.amountFormat()
    }
}
