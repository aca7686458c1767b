/*
 * Shows the orders placed between a chosen start and end time as a table with one row per order
 * item, plus totals and a CSV export. onCreate sets the default window, then refreshData loads
 * orders from OrderManager, flattens them into ItemisedBill rows, fills the summary views and
 * hands the rows to the adapter. The date and time pickers change the two Calendar fields in place
 * and call refreshData again. exportData reads the adapter's current list, so it reflects the last
 * refresh rather than a new query.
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
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import java.util.Calendar
import java.util.Date

class ItemisedBillReportActivity : AppCompatActivity() {

    private lateinit var mAdapter: ItemisedBillListAdapter
    /**
     * Changed in place by the pickers rather than replaced, so each picker only overwrites the
     * fields it owns and keeps the rest.
     */
    private lateinit var mFilterStartDate: Calendar
    private lateinit var mFilterEndDate: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itemised_summary_report)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        mAdapter = ItemisedBillListAdapter()
        findViewById<RecyclerView>(R.id.rvData).adapter = mAdapter

        // Must run before refreshData and before any picker or export, because both Calendar
        // fields are lateinit and reading them earlier throws.
        setDefaultFilters()

        refreshData()

        findViewById<WelroliaButton>(R.id.btRefresh).setOnClickListener {
            refreshData()
        }
        findViewById<WelroliaButton>(R.id.btExport).setOnClickListener {
            exportData(it)
        }

        findViewById<AppCompatTextView>(R.id.tvStartDate).setOnClickListener {
            DateUtils.showDatePicker(this) {
                // Only year, month and day are copied, so an hour and minute set earlier through
                // the time picker are kept.
                mFilterStartDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterStartDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterStartDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                findViewById<AppCompatTextView>(R.id.tvStartDate).text =
                    DateUtils.getFormattedDate(mFilterStartDate.time)
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvStartTime).setOnClickListener {
            DateUtils.showTimePicker(this) {
                // Only hour and minute are copied; the date part and the existing seconds and
                // milliseconds of the filter stay as they were.
                mFilterStartDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterStartDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                findViewById<AppCompatTextView>(R.id.tvStartTime).text =
                    DateUtils.getFormattedTime(it.time)
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvEndDate).setOnClickListener {
            DateUtils.showDatePicker(this) {
                mFilterEndDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                mFilterEndDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                mFilterEndDate.set(Calendar.DAY_OF_MONTH, it.get(Calendar.DAY_OF_MONTH))
                findViewById<AppCompatTextView>(R.id.tvEndDate).text =
                    DateUtils.getFormattedDate(mFilterEndDate.time)
                refreshData()
            }
        }

        findViewById<AppCompatTextView>(R.id.tvEndTime).setOnClickListener {
            DateUtils.showTimePicker(this) {
                mFilterEndDate.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                mFilterEndDate.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                findViewById<AppCompatTextView>(R.id.tvEndTime).text =
                    DateUtils.getFormattedTime(it.time)
                refreshData()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    /**
     * Only the close action is consumed; any other item returns false and is left to default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_close -> {
                finish()
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * The start falls back to the start of the current day only when SalespersonManager returns no
     * last login time.
     */
    private fun setDefaultFilters() {
        val calendar = Calendar.getInstance()
        mFilterStartDate =
            SalespersonManager.getLastSalespersonLoginTime()?: DateUtils.getStartOfDay(calendar)
        // The end is the moment the screen was opened, so orders placed later are left out until
        // the end time is moved.
        mFilterEndDate = calendar

        findViewById<AppCompatTextView>(R.id.tvStartDate).text = DateUtils.getFormattedDate(mFilterStartDate.time)
        findViewById<AppCompatTextView>(R.id.tvEndDate).text = DateUtils.getFormattedDate(mFilterEndDate.time)

        findViewById<AppCompatTextView>(R.id.tvStartTime).text = DateUtils.getFormattedTime(mFilterStartDate.time)
        findViewById<AppCompatTextView>(R.id.tvEndTime).text = DateUtils.getFormattedTime(mFilterEndDate.time)
    }

    private fun exportData(view: View) {
        val data = mAdapter.mItemisedBillList
        // Guards an export run before the adapter holds a list; an empty list is not caught here
        // and goes on to CsvHelper.
        if (data == null) {
            Snackbar.make(view, "Itemised bill report not loaded yet", Snackbar.LENGTH_SHORT).show()
            return
        }

        // The number is epoch milliseconds, not a formatted date.
        val messageText = "Itemised bill report exported at ${Date().time}"
        val fromDate = DateUtils.getFormattedDate(mFilterStartDate.time)
        val toDate = DateUtils.getFormattedDate(mFilterEndDate.time)

        // Only the dates go into the name, so two exports covering the same days but different
        // hours get the same file name.
        val fileName = "itemised-bill-report-${fromDate}-${toDate}.csv"
        // Each entry matches a property name passed to ItemisedBill in refreshData; cashier is not
        // listed, so it is not exported. headerLabels pairs with this list by position, so both
        // lists must keep the same order and length.
        val headers = listOf(
            "terminalId",
            "billNumber",
            "date",
            "time",
            "itemId",
            "itemName",
            "quantity",
            "tax",
            "cess",
            "customer",
            "waiter",
            "shift",
            "discount",
            "amount"
        )

        val headerLabels = listOf(
            "terminal",
            "bill_number",
            "date",
            "time",
            "item_id",
            "itemName",
            "quantity",
            "tax",
            "cess",
            "customer",
            "salesperson",
            "shift",
            "discount_applied_on_items",
            "amount"
        )

        CsvHelper.exportAndShare(view, fileName, data, headers, headerLabels, messageText)
    }

    /**
     * The window is passed as the two Calendar times. A row is built for every item of every
     * order, so 2 orders holding 3 and 2 items give 5 rows.
     */
    internal fun refreshData() {
        val orders = OrderManager.getOrders(
            null,
            null,
            mFilterStartDate.time,
            mFilterEndDate.time,
            false
        )
        // One row per order item
        val data: MutableList<ItemisedBill> = mutableListOf()
        for(order in orders) {
            for(item in order.items) {
                // Order-level values such as bill number, customer, waiter, shift and discount
                // repeat on every row of that order. A missing customer, waiter or cashier becomes
                // 0, while a missing shift stays null.
                data.add(
                    ItemisedBill(
                        terminalId = TerminalManager.getAttachedTerminalId(),
                        billNumber = order.billNumber,
                        date = DateUtils.getFormattedDate(order.time),
                        time = DateUtils.getFormattedTime(order.time),
                        itemId = item.itemId,
                        itemName = item.name,
                        quantity = item.qty,
                        tax =  item.tax,
                        cess = item.cess,
                        customer = order.customer?.id?: 0,
                        waiter = order.waiter?.id?: 0,
                        cashier = order.cashier?.id?: 0,
                        shift = order.shift?.id,
                        discount = order.discount,
                        amount = item.payable
                    )
                )
            }
        }

        setItemisedBillReportSummary(data)
        mAdapter.setData(data)

        // The check is on orders, not rows, so a window whose orders have no items still shows the
        // data layout with an empty list.
        if(orders.isEmpty()){
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.layoutData).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layoutEmptyData).visibility = View.GONE
        }
    }
    /**
     * Sums every row in Float. For rows with amounts 10.5 and 4.5, quantities 1 and 2 and tax 0.5
     * and 0.2, the totals are 15.0, 3.0 and 0.7 before amountFormat is applied.
     */
    private fun setItemisedBillReportSummary(itemisedBillList: List<ItemisedBill>) {
        var grossSales = 0f
        var quantity = 0f
        var tax = 0f
        for (item in itemisedBillList) {
            grossSales += item.amount
            quantity += item.quantity
            tax += item.tax
        }

        // The quantity total goes through amountFormat as well, so it is displayed in the same
        // number format as money values.
        findViewById<AppCompatTextView>(R.id.tvTotalQuantity).text = quantity.amountFormat()
        findViewById<AppCompatTextView>(R.id.tvTotalAmount).text = grossSales.amountFormat()
        findViewById<AppCompatTextView>(R.id.tvTotalTax).text = tax.amountFormat()
    }
}
