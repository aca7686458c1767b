/*
 * Drives whole shift flows under Robolectric against TestApp's in-process server and asserts on
 * the screens, the server's store and what gets printed. startApp signs in, sets up bill numbering
 * and the network invoice printer, starts StartActivity and waits for MainActivity's intent and
 * the initial data load. The Day helpers each do one job: show activities and record their
 * controllers for stopAll, consume started intents until a wanted class appears, open a shift,
 * ring up a sale through the cart, force list layout and read an exported CSV. A Printer must be
 * created after startApp, because startApp resets the printer IP that Printer sets.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.dialogs.DayCloseChecklistDialog
import com.welrolia.yescloudbill.views.dialogs.PaymentBookDialog
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers shared by the shift and report tests. */
object Day {
    /** The network invoice printer: a plain TCP listener on 127.0.0.1:9100 that keeps what it is sent. */
    class Printer : AutoCloseable {
        /**
         * The socket is created unbound so that reuseAddress can be set before bind, which is the
         * only time it takes effect; binding is then retried instead of failing at once.
         */
        private val socket = ServerSocket().apply {
            reuseAddress = true
            // The port is fixed by the app; a test of another suite may hold it for a while.
            val until = System.currentTimeMillis() + 120_000
            // runCatching turns bind's exception into isFailure, so a busy port is retried every
            // 200 ms.
            while (runCatching { bind(InetSocketAddress("127.0.0.1", 9100)) }.isFailure) {
                // After the deadline, check throws IllegalStateException, so constructing the
                // Printer fails the test.
                check(System.currentTimeMillis() < until) { "port 9100 stays busy" }
                Thread.sleep(200)
            }
        }
        /**
         * StringBuffer is synchronized, so the accept thread can append while the test thread
         * reads text.
         */
        private val buffer = StringBuffer()
        /**
         * A fresh snapshot on each read; printing is asynchronous, so tests poll this inside
         * waitUntil.
         */
        val text get() = buffer.toString()

        init {
            // Takes one connection at a time and reads it to end of stream, so each print job is
            // appended whole. ISO-8859-1 maps every byte to one char, so no byte the printer
            // receives fails to decode.
            Thread {
                // When close() shuts the socket, accept throws; runCatching swallows that, and the
                // loop ends on isClosed. The thread is a daemon so it cannot keep the JVM alive.
                while (!socket.isClosed) runCatching {
                    socket.accept().use { buffer.append(String(it.getInputStream().readBytes(), Charsets.ISO_8859_1)) }
                }
            }.apply { isDaemon = true }.start()
            // The app is pointed at the listener only once the accept thread is running.
            ConfigManager.networkInvoicePrinterIp = "127.0.0.1"
        }

        /**
         * Resets the IP before closing the socket, so the app stops targeting this listener first.
         */
        override fun close() {
            ConfigManager.networkInvoicePrinterIp = ""
            socket.close()
        }
    }

    /**
     * Signed in on shop 1 with its subscriptions granted, bill numbers set up, the invoice printer
     * of type Network in the Share format (no IP until a [Printer] listens); then the app is started
     * from StartActivity until it opens MainActivity, whose intent is returned.
     */
    fun startApp(): Intent {
        // A device always has an ANDROID_ID (the licence manager reads it); Robolectric starts without one.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            android.provider.Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b8a1")
        // All of this state is written before StartActivity is shown below.
        TestApp.grantSubscriptions()
        TestApp.signIn()
        // Prefix A with next number 1 makes the first bill "A1", which the tests assert on the
        // server.
        ConfigManager.billNumberPrefix = "A"
        ConfigManager.nextBillNumber = 1
        ConfigManager.printerTypeForInvoice = "Network"
        ConfigManager.printFormatForInvoice = "Share"
        ConfigManager.networkInvoicePrinterIp = ""
        // Shown through show, so stopAll stops it after the test.
        show(StartActivity::class.java)
        val main = next(MainActivity::class.java)
        // Waits for the first load: three payment modes (Cash, Card, UPI, as the tests assert) and
        // item 1, which the tests sell.
        TestApp.waitUntil { PaymentModesManager.getPaymentModes()?.size == 3 && ItemManager.getItem(1) != null }
        return main
    }

    /** The next started activity of [type] (others started meanwhile are passed over). */
    fun next(type: Class<out Activity>, timeoutMs: Long = 10_000): Intent {
        // Set inside the poll, because the lambda cannot return the intent itself.
        var found: Intent? = null
        // Each poll drains the queue of started intents until it finds type. Intents of other
        // types dequeued before the match are lost, and later ones stay queued for the next call.
        TestApp.waitUntil(timeoutMs) {
            // generateSequence ends when nextStartedActivity returns null, which means the queue
            // is empty.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == type.name }?.let { found = it }
            found != null
        }
        return found!!
    }

    /**
     * Controllers of every activity shown through show, in order. Day is a singleton, so this list
     * outlives each test until stopAll clears it.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /** Builds and shows [type]; [stopAll] stops it after the test, so it leaves no listener on the managers. */
    fun <T : Activity> show(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { started += it }.setup().get()

    /**
     * Shows type with the intent the app itself started, so the activity receives the extras the
     * app put there.
     */
    fun <T : Activity> open(type: Class<T>): T = show(type, next(type))

    fun stopAll() {
        // runCatching lets the remaining activities stop even if one fails to pause or stop.
        started.forEach { runCatching { it.pause().stop() } }
        started.clear()
    }

    /** A shift started with the app's manager: Cash opening [cash], synced to the server. */
    fun startShift(context: Context, name: String = "Day", cash: Float = 100f) {
        // Index 0 is the first payment mode, Cash in these tests, so the opening balance goes only
        // to Cash.
        ShiftManager.startShift(context, name, listOf(Tender(PaymentModesManager.getPaymentModes()!![0], cash)))
        // A blank name skips the wait: such a shift is refused by the server and would never get a
        // cloudId.
        if (name.isNotBlank()) TestApp.waitUntil { ShiftManager.getCurrentShift()?.cloudId != null }
    }

    /** A bill for [qty] of [itemId], made from a new cart the way the print button makes it (paid in Cash). */
    fun sell(context: Context, itemId: Int, qty: Float) {
        // A new cart keeps this sale apart from anything in earlier carts.
        CartManager.addCart()
        CartManager.addToCart(ItemManager.getItem(itemId)!!, qty)
        assertTrue(CartManager.createOrderForCurrentCart(context))
    }

    /** Lays the screen out so list rows exist, and returns the rows of [list]. */
    fun rows(list: RecyclerView): List<View> {
        val root = list.rootView
        // Two passes at a fixed 1080×6000 size. The tall height lets a short list lay out all its
        // rows, because RecyclerView creates only the rows that fit.
        repeat(2) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 6000)
        }
        // Only the rows attached after layout are returned.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(v: View, id: Int) = v.findViewById<android.widget.TextView>(id).text.toString()

    /** The CSV written by the last export, after pressing the snackbar's Share. */
    fun sharedCsv(activity: Activity): String {
        // Runs pending main-looper work so the export's snackbar is on screen before its action is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The share opens a chooser that wraps the send intent in EXTRA_INTENT; the send intent's
        // EXTRA_STREAM names the file.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // Only the text after the last slash is kept, so the file is read from the root of the
        // app's external files directory.
        return File(activity.getExternalFilesDir(null), uri.lastPathSegment!!.substringAfterLast('/')).readText()
    }
}

@RunWith(RobolectricTestRunner::class)
class ShiftJobsTest {
    /**
     * Set only by tests that print; tearDown closes it when present.
     */
    private var printer: Day.Printer? = null

    @Before
    fun setUp() = TestApp.reset()

    @After
    fun tearDown() {
        // Activities are stopped before the printer closes, so none is still printing to it.
        Day.stopAll()
        printer?.close()
    }

    @Test
    fun startShiftFromTheAppsStart() {
        // MainActivity is shown with the intent startApp captured, and its reports path opens the
        // shift screen.
        Day.show(MainActivity::class.java, Day.startApp())
        val screen = Day.open(ShiftStartActivity::class.java)
        // The default name of the day's first shift is the formatted date followed by -Shift-1.
        assertEquals("${DateUtils.getFormattedDate()}-Shift-1", screen.findViewById<EditText>(R.id.etName).text.toString())
        val rows = Day.rows(screen.findViewById(R.id.rvPaymentModeAmounts))
        assertEquals(listOf("Cash", "Card", "UPI"), rows.map { it.findViewById<TextInputLayout>(R.id.etAmountLayout).hint.toString() })
        rows[0].findViewById<EditText>(R.id.etAmount).setText("500")
        screen.findViewById<View>(R.id.btAction).performClick()

        Day.next(MainActivity::class.java)
        TestApp.waitUntil { ShiftManager.getCurrentShift()?.cloudId != null }
        // single() also asserts that exactly one shift reached shop 1.
        val sent = TestApp.server.store.shops[1]!!.shifts.single()
        assertEquals("${DateUtils.getFormattedDate()}-Shift-1", sent.get("name").asString)
        // A delta of 0.0 requires the synced Cash tender to be exactly 500.
        assertEquals(500.0, sent.getAsJsonArray("tenders")[0].asJsonObject.get("amount").asDouble, 0.0)
        assertEquals(500f, ShiftManager.getTotalShiftOpeningBalance(ShiftManager.getCurrentShift()!!))
    }

    @Test
    fun nextShiftIsNumberedAndOpensWithTheLastExpectedClosing() {
        val app = RuntimeEnvironment.getApplication()
        Day.startApp()
        Day.startShift(app, cash = 100f)
        Day.sell(app, 1, 2f)
        // Closing after a cash sale leaves a closing balance above the 100 opening, which the next
        // shift's Cash row must carry.
        ShiftManager.closeCurrentShift(app)
        val closing = ShiftManager.getLastClosedShift()!!.balance

        // As the second shift of the day, the name ends in -Shift-2; only Cash is prefilled, with
        // the last closing balance, and Card reads 0.
        val screen = Day.show(ShiftStartActivity::class.java)
        assertEquals("${DateUtils.getFormattedDate()}-Shift-2", screen.findViewById<EditText>(R.id.etName).text.toString())
        val rows = Day.rows(screen.findViewById(R.id.rvPaymentModeAmounts))
        assertTrue(closing > 100f)
        assertEquals(closing, rows[0].findViewById<EditText>(R.id.etAmount).text.toString().toFloat(), 0.01f)
        assertEquals(0f, rows[1].findViewById<EditText>(R.id.etAmount).text.toString().toFloat())
    }

    @Test
    fun dayCloseRunsTheWholeChainAndRestarts() {
        val app = RuntimeEnvironment.getApplication()
        val mainIntent = Day.startApp()
        SalespersonManager.loadSalesPersonsFromServer(app)
        TestApp.waitUntil { !SalespersonManager.getSalesPersons().isNullOrEmpty() }
        // A salesperson is selected so the test can check that day close clears the selection.
        SalespersonManager.setSelectedSalesperson(SalespersonManager.getSalesPersons()!![0])
        Day.startShift(app)
        Day.sell(app, 1, 2f)
        val main = Day.show(MainActivity::class.java, mainIntent)
        main.findViewById<View>(R.id.btReports).performClick()
        val report = Day.open(ShiftReportActivity::class.java)
        // Created after startApp, which would otherwise reset the printer IP.
        printer = Day.Printer()

        report.findViewById<View>(R.id.btCloseShift).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DayCloseChecklistDialog
        // Ticks all five steps of the day close: cloud sync, three printed reports and clearing
        // the sales log.
        listOf(R.id.cbSyncSalesCloud, R.id.cbPrintSalesSummaryReport, R.id.cbPrintItemSummaryReport,
            R.id.cbPrintShiftSummaryReport, R.id.cbClearSalesLog).forEach { dialog.findViewById<AppCompatCheckBox>(it).isChecked = true }
        dialog.findViewById<View>(R.id.btSubmit).performClick()

        // The chain runs on java.util.Timer threads (17 s of real time), so it is waited for.
        Day.next(SalespersonLoginActivity::class.java, 40_000)
        // The restart must clear the task, so no screen of the closed day stays on the back stack.
        val restart = Day.next(StartActivity::class.java, 10_000)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val shop = TestApp.server.store.shops[1]!!
        assertEquals("A1", shop.sales.single().get("bill_no").asString)
        TestApp.waitUntil { shop.shifts.single().get("status").asString == "closed" }
        // The cleared sales log leaves no local orders.
        assertTrue(OrderManager.getOrders(null, null, null, null).isEmpty())
        assertNull(SalespersonManager.getSelectedSalesperson())
        assertNull(ShiftManager.getCurrentShift())
        val printed = printer!!.text
        listOf("*SALES SUMMARY REPORT*", "*SALES ITEM SUMMARY REPORT*", "Shift Report For Day").forEach {
            assertTrue(it, printed.contains(it))
        }
    }

    @Test
    fun dayCloseRefusedByTheServerStillClosesLocallyAndRestarts() {
        val app = RuntimeEnvironment.getApplication()
        Day.startApp()
        // Started without a name, so startShift does not wait for a sync that would never succeed.
        Day.startShift(app, name = "")  // the server refuses a shift without a name
        Day.sell(app, 1, 1f)
        val report = Day.show(ShiftReportActivity::class.java)
        // The sale's sync fails with its shift instead of waiting for it.
        report.findViewById<View>(R.id.btSyncToCloud).performClick()
        // Polls until the latest toast starts with the sync-failed text.
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(report.getString(R.string.sales_sync_failed)) == true }
        report.findViewById<View>(R.id.btCloseShift).performClick()
        (ShadowDialog.getLatestDialog() as DayCloseChecklistDialog).findViewById<View>(R.id.btSubmit).performClick()

        Day.next(StartActivity::class.java, 10_000)
        // Even with the server's refusal shown in the toast, the shift is closed locally, no shift
        // remains current and the server holds none.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to sync shift close"))
        assertNull(ShiftManager.getCurrentShift())
        assertTrue(ShiftManager.getAllShifts().single().closedAt != null)
        assertTrue(TestApp.server.store.shops[1]!!.shifts.isEmpty())
    }

    @Test
    fun shiftReportShowsTheBooksOfAPickedShift() {
        val app = RuntimeEnvironment.getApplication()
        Day.startApp()
        Day.startShift(app, name = "Morning", cash = 100f)
        Day.sell(app, 1, 2f)
        ShiftManager.closeCurrentShift(app)
        Day.startShift(app, name = "Evening", cash = 5f)
        // The only order is the Morning sale; its payable is read here to check the Cash closing
        // balance and the journal.
        val payable = OrderManager.getOrders(null, null, null, null).single().payable

        val report = Day.show(ShiftReportActivity::class.java)
        // The report opens on the current shift.
        assertEquals("Evening", Day.text(report.window.decorView, R.id.tvShiftName))
        val switchShift = report.findViewById<android.widget.AutoCompleteTextView>(R.id.switchShift)
        // Calls the dropdown's listener directly, with a ListView holding the dropdown's adapter
        // as the parent; position 0 is Morning, as the next assertion checks.
        switchShift.onItemClickListener.onItemClick(android.widget.ListView(report).apply { adapter = switchShift.adapter }, null, 0, 0)
        val root = report.window.decorView
        assertEquals("Morning", Day.text(root, R.id.tvShiftName))
        // A past, closed shift cannot be closed again from the report.
        assertTrue(!report.findViewById<View>(R.id.btCloseShift).isEnabled)
        assertEquals("1", Day.text(root, R.id.tvNoOfBillsOnShift))
        val cash = Day.rows(report.findViewById(R.id.rvShiftPaymentJournals))[0]
        assertEquals("Cash", Day.text(cash, R.id.tvPaymentModeName))
        // Cash closing is 100 opening plus the sale's payable, e.g. 100 + 40 = 140 when payable is
        // 40.
        assertEquals(100f + payable, Day.text(cash, R.id.tvClosingBalance).toFloat(), 0.01f)

        cash.findViewById<View>(R.id.btPaymentJournals).performClick()
        val book = ShadowDialog.getLatestDialog() as PaymentBookDialog
        val lines = Day.rows(book.findViewById(R.id.rvPaymentBookJournals))
        // Two journal lines: the opening balance and the sale's payment.
        assertEquals(2, lines.size)
        book.findViewById<View>(R.id.btExport).performClick()
        val csv = Day.sharedCsv(report).lines()
        assertEquals("ID,TIME,TYPE,DESCRIPTION,DEBIT,CREDIT,BALANCE", csv[0])
        // The opening-balance line ends with the amount and the balance, both 100.0.
        assertTrue(csv[1], csv[1].contains(",OB,") && csv[1].endsWith(",100.0,100.0"))
        assertTrue(csv[2], csv[2].contains(",SALE_PAYMENT,A1,-,"))
        // The last column is the running balance after the sale.
        assertEquals(100f + payable, csv[2].substringAfterLast(',').toFloat(), 0.01f)

        printer = Day.Printer()
        // All three prints are started at once; the wait checks the text gathered from every job.
        listOf(R.id.btShiftReport, R.id.btSalesSummaryReport, R.id.btSalesItemSummaryReport).forEach { report.findViewById<View>(it).performClick() }
        TestApp.waitUntil { listOf("Shift Report For Morning", "Number of bills: 1", "*SALES ITEM SUMMARY REPORT*").all { printer!!.text.contains(it) } }

        report.findViewById<View>(R.id.btSyncToCloud).performClick()
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == report.getString(R.string.sales_sync_successful) }
        assertEquals("A1", TestApp.server.store.shops[1]!!.sales.single().get("bill_no").asString)
    }

    @Test
    fun aShiftOpenForTwoDaysAsksToCloseItFirst() {
        val main = Day.startApp()
        Day.startShift(RuntimeEnvironment.getApplication())
        // createdAt is moved three days back and saved, so MainActivity sees a shift open across
        // days and shows the alert.
        ShiftManager.getCurrentShift()!!.apply { createdAt = java.util.Date(createdAt.time - 3 * 24 * 3600_000L) }.save()
        Day.show(MainActivity::class.java, main)
        val alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // Confirming the alert must lead to the shift report.
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Day.next(ShiftReportActivity::class.java)
    }
}
