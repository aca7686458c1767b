/*
 * Drives the reports screens under Robolectric: the sales report with its filters, printouts,
 * cloud sync and buy-back, then the bill, item and itemised summaries with their CSV exports. Each
 * test builds the same day through twoBills, which uses the Day helpers to start the app, open a
 * shift, sell and place a waiter's order, then open the reports from the shift report. Printouts
 * are captured by a Day.Printer made per test and closed in tearDown together with Day.stopAll.
 * Server results are awaited with TestApp.waitUntil and checked against TestApp's server store.
 * The expected totals come from OrderManager, so the screens are compared with the stored orders.
 */
package com.welrolia.yescloudbill.views.activities

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.DatePicker
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.views.activities.reports.BillSummaryReportActivity
import com.welrolia.yescloudbill.views.activities.reports.ItemSummaryReportActivity
import com.welrolia.yescloudbill.views.activities.reports.ItemisedBillReportActivity
import com.welrolia.yescloudbill.views.dialogs.OrderDetailDialog
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsJobsTest {
    /**
     * Nullable because only some tests create a printer; tearDown closes it only when one was
     * made.
     */
    private var printer: Day.Printer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApp.reset()

    @After
    fun tearDown() {
        // Day.stopAll runs before the printer closes, and both run after every test even when it
        // fails.
        Day.stopAll()
        printer?.close()
    }

    /**
     * Priya signed in, a shift, bill A1 (2 x item 1 by Priya) and bill A2 (1 x item 2 and 1 x item
     * 1, taken by waiter Karan); then the sales report opened from the shift report.
     */
    private fun twoBills(): ReportsActivity {
        Day.startApp()
        SalespersonManager.loadSalesPersonsFromServer(app)
        // Salespersons load from the server asynchronously; the fixture has two, and the first is
        // selected as the signed-in salesperson.
        TestApp.waitUntil { SalespersonManager.getSalesPersons()?.size == 2 }
        SalespersonManager.setSelectedSalesperson(SalespersonManager.getSalesPersons()!![0])
        Day.startShift(app)
        Day.sell(app, 1, 2f)
        // addCart opens a new cart and the second salesperson is set as its waiter, so the next
        // bill is attributed to the waiter.
        CartManager.addCart().waiter = SalespersonManager.getSalesPersons()!![1]
        CartManager.addToCart(com.welrolia.yescloudbill.managers.ItemManager.getItem(2)!!, 1f)
        CartManager.addToCart(com.welrolia.yescloudbill.managers.ItemManager.getItem(1)!!, 1f)
        // createOrderForCurrentCart returns false if the order is not created, which fails the
        // test here.
        assertTrue(CartManager.createOrderForCurrentCart(app))
        Day.show(ShiftReportActivity::class.java).findViewById<View>(R.id.btReports).performClick()
        // Day.open returns the ReportsActivity that the button started.
        return Day.open(ReportsActivity::class.java)
    }

    /**
     * Sums OrderManager's orders fetched with every filter argument null; the screens' totals are
     * compared with this figure.
     */
    private fun total() = OrderManager.getBillTotal(OrderManager.getOrders(null, null, null, null))

    @Test
    fun salesReportFiltersTotalsSummariesAndSync() {
        val report = twoBills()
        val root = report.window.decorView
        assertEquals("2", Day.text(root, R.id.tvBillCount))
        // The total label is parsed as a float and may differ from the sum by at most 0.01.
        assertEquals(total(), Day.text(root, R.id.tvBillTotal).toFloat(), 0.01f)
        assertEquals(2, Day.rows(report.findViewById(R.id.rvOrders)).size)

        val salesperson = report.findViewById<AutoCompleteTextView>(R.id.filterSalesperson)
        // Three entries: "all" at position 0 and the two salespersons after it.
        assertEquals(3, salesperson.adapter.count)
        salesperson.onItemClickListener.onItemClick(null, null, 2, 0)  // Karan
        assertEquals("1", Day.text(root, R.id.tvBillCount))
        salesperson.onItemClickListener.onItemClick(null, null, 0, 0)  // all

        printer = Day.Printer()
        report.findViewById<View>(R.id.btSalesSummaryReport).performClick()
        report.findViewById<View>(R.id.btSalesItemSummaryReport).performClick()
        // Both printouts go to the same printer; the wait ends only when the bill count line and
        // the item summary heading have both been received.
        TestApp.waitUntil { printer!!.text.contains("Number of bills: 2") && printer!!.text.contains("*SALES ITEM SUMMARY REPORT*") }

        report.findViewById<View>(R.id.btSyncToCloud).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == report.getString(R.string.sales_sync_successful) }
        // The server receives the sales in bill order, and each row then shows a check mark.
        assertEquals(listOf("A1", "A2"), TestApp.server.store.shops[1]!!.sales.map { it.get("bill_no").asString })
        assertTrue(Day.rows(report.findViewById(R.id.rvOrders)).all { Day.text(it, R.id.tvServer) == "\u2713" })

        // End date moved to yesterday: Generate finds no bill.
        report.findViewById<View>(R.id.tvLayoutEndDate).performClick()
        // The current date minus one day, so the window ends before both bills.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        ShadowDialog.getLatestDialog().findViewById<DatePicker>(R.id.datePicker)
            .updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
        report.findViewById<View>(R.id.btGenerateReports).performClick()
        assertEquals("0", Day.text(root, R.id.tvBillCount))
        // With no bills in range the empty view is shown.
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.viewEmpty).visibility)
        // Nor for Priya, the cashier of both: the salesperson filter keeps the date window.
        salesperson.onItemClickListener.onItemClick(null, null, 1, 0)
        assertEquals("0", Day.text(root, R.id.tvBillCount))
    }

    @Test
    fun salesReportRowsReprintBuyBackAndOpenDetails() {
        val report = twoBills()
        printer = Day.Printer()
        val first = Day.rows(report.findViewById(R.id.rvOrders)).first { Day.text(it, R.id.tvBillNo) == "A1" }
        first.findViewById<View>(R.id.btReprint).performClick()
        // A reprint sends the bill again to the printer, which must receive its number.
        TestApp.waitUntil { printer!!.text.contains("A1") }

        first.findViewById<View>(R.id.btBuyBack).performClick()
        // The list keeps its window (up to when the screen opened): A1 now shows as returned.
        val rows = Day.rows(report.findViewById(R.id.rvOrders))
        assertEquals(2, rows.size)
        // The buy-back is a new order linked to A1 through buybackOf, with a negative payable
        // amount.
        val back = OrderManager.getOrders(null, null, null, null).single { it.buybackOf != null }
        assertEquals("A1", back.buybackOf!!.billNumber)
        assertTrue(back.payable < 0)
        val a1 = rows.first { Day.text(it, R.id.tvBillNo) == "A1" }
        assertEquals(report.getString(R.string.string_returned), Day.text(a1, R.id.tvType))
        // A bill already returned cannot be bought back again.
        assertFalse(a1.findViewById<View>(R.id.btBuyBack).isEnabled)

        a1.performClick()
        // Tapping a row opens its details in an OrderDetailDialog.
        assertTrue(ShadowDialog.getLatestDialog() is OrderDetailDialog)
    }

    @Test
    fun refusedSaleShowsFailedAndOnlyForceSyncRetriesIt() {
        val report = twoBills()
        val items = TestApp.server.store.shops[1]!!.items
        val item2 = items.first { it.get("id").asInt == 2 }
        // A2 contains item 2, so removing it from the server's item list makes the server refuse
        // that bill while still accepting A1.
        items.remove(item2)  // the server now refuses bill A2
        // Maps each shown bill number to its server mark: a check mark for synced, a cross for
        // refused.
        fun status() = Day.rows(report.findViewById(R.id.rvOrders)).associate { Day.text(it, R.id.tvBillNo) to Day.text(it, R.id.tvServer) }
        report.findViewById<View>(R.id.btSyncToCloud).performClick()
        TestApp.waitUntil { status() == mapOf("A1" to "\u2713", "A2" to "\u274C") }
        items.add(item2)
        // The toast count is taken before the second sync so the wait below ends only on that
        // sync's own toast.
        val toasts = ShadowToast.shownToastCount()
        report.findViewById<View>(R.id.btSyncToCloud).performClick()
        TestApp.waitUntil { ShadowToast.shownToastCount() > toasts }
        // Even with the item restored, a plain sync leaves the refused bill marked failed; only
        // the force sync below sends it again.
        assertEquals("\u274C", status()["A2"])
        report.findViewById<View>(R.id.btForceSyncToCloud).performClick()
        TestApp.waitUntil { status()["A2"] == "\u2713" }
        // Two sales in all, so the force sync added A2 without sending A1 a second time.
        assertEquals(2, TestApp.server.store.shops[1]!!.sales.size)
    }

    @Test
    fun billSummaryListsEachBillAndExportsCsv() {
        twoBills().findViewById<View>(R.id.btOpenBillSummaryReport).performClick()
        val screen = Day.open(BillSummaryReportActivity::class.java)
        assertEquals(2, Day.rows(screen.findViewById(R.id.rvData)).size)
        // The summary total is compared with the stored orders, allowing 0.01 for float rounding.
        assertEquals(total(), Day.text(screen.window.decorView, R.id.tvTotalAmount).toFloat(), 0.01f)
        screen.findViewById<View>(R.id.btExport).performClick()
        val csv = Day.sharedCsv(screen).trim().lines()
        assertEquals("billNumber,date,time,numberOfItems,tax,totalAmount", csv[0])
        assertEquals(listOf("A1", "A2"), csv.drop(1).map { it.substringBefore(',') })
        // csv[2] is A2, whose numberOfItems is 2: one line each of item 2 and item 1.
        assertEquals("2", csv[2].split(',')[3])
    }

    @Test
    fun itemSummaryAddsUpEachItemAndExportsCsv() {
        twoBills().findViewById<View>(R.id.btOpenItemSummaryReport).performClick()
        val screen = Day.open(ItemSummaryReportActivity::class.java)
        // Two rows, one per distinct item sold.
        assertEquals(2, Day.rows(screen.findViewById(R.id.rvData)).size)
        screen.findViewById<View>(R.id.btExport).performClick()
        val csv = Day.sharedCsv(screen).trim().lines()
        assertEquals("itemId,itemName,quantity,taxAmount,totalAmount", csv[0])
        // Item 1 sums to 3.0: 2 in A1 plus 1 in A2.
        assertTrue(csv[1], csv[1].startsWith("1,Milk Bread,3.0,"))
    }

    @Test
    fun itemisedBillsExportOneAlignedRowPerItem() {
        twoBills().findViewById<View>(R.id.btOpenItemisedBillReport).performClick()
        val screen = Day.open(ItemisedBillReportActivity::class.java)
        // Three rows, one per bill line: one in A1 and two in A2; quantities add up to 2 + 1 + 1 =
        // 4.00.
        assertEquals(3, Day.rows(screen.findViewById(R.id.rvData)).size)
        assertEquals("4.00", Day.text(screen.window.decorView, R.id.tvTotalQuantity))
        screen.findViewById<View>(R.id.btExport).performClick()
        val csv = Day.sharedCsv(screen).trim().lines().map { it.split(',') }
        val header = csv[0]
        // The header has 14 columns, so each data row is split into the same number of fields.
        assertEquals(14, header.size)
        // Selects the A2 line whose fifth field is 2 and pairs its fields with the header names.
        val row = header.zip(csv.single { it[1] == "A2" && it[4] == "2" }).toMap()
        assertEquals("2", row["salesperson"])  // waiter Karan
        // The shift column holds the id of the shift the orders were placed in, read from the
        // first order.
        assertEquals(OrderManager.getOrders(null, null, null, null).first().shift!!.id.toString(), row["shift"])
        assertEquals("1.0", row["quantity"])
    }
}
