package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.ShiftJournal
import com.welrolia.yescloudbill.views.dialogs.CustomerDialog
import com.welrolia.yescloudbill.views.dialogs.NotificationDialog
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.concurrent.thread
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class SalesJobsTest {
    /**
     * Shop 1 in TestApp's server store. Tests edit its JSON (profile, settings, items, customers)
     * to change what the app fetches next, and read its sales, shifts, expenses and notifications
     * to see what the app sent.
     */
    private val shop get() = TestApp.server.store.shops[1]!!

    /** The network invoice printer: a TCP listener on 127.0.0.1:9100, reached through the printer IP setting. */
    private val printer = ServerSocket().apply {
        // Lets the bind succeed while an earlier socket on the same port is still in TIME_WAIT.
        reuseAddress = true
        // Other test JVMs on this machine may hold the port for a while.
        for (attempt in 1..300) try {
            bind(InetSocketAddress("127.0.0.1", 9100)); break
        } catch (e: BindException) {
            Thread.sleep(200)
        }
    }
    /**
     * The bytes of each accepted connection are appended here in order of arrival, so one buffer
     * holds everything printed during a test.
     */
    private val printedBytes = ByteArrayOutputStream()
    /**
     * ISO-8859-1 maps each byte to one char, so printer control bytes cannot break searches such
     * as contains("MB1"). The lock matches the one the reader thread writes under.
     */
    private fun printed() = synchronized(printedBytes) { printedBytes.toString("ISO-8859-1") }

    @Before
    fun setUp() {
        TestApp.reset()
        // A sync timer left by an earlier test would hold back the sync that each sale queues.
        OrderManager.clearSyncTimer()
        // A daemon thread, so it cannot keep the JVM alive. Each connection is read until the app
        // closes it, then its bytes are appended under the buffer's lock. When tearDown closes the
        // server socket, accept throws, the catch swallows the error and isClosed ends the loop.
        thread(isDaemon = true) {
            while (!printer.isClosed) try {
                printer.accept().use { s -> s.getInputStream().readBytes().let { synchronized(printedBytes) { printedBytes.write(it) } } }
            } catch (e: IOException) {
            }
        }
        // Invoices go to the network printer at the listener's address in the 3 inch format.
        // Negative stock is allowed, and adding an item again appends to its line, unless a test
        // sets these again.
        ConfigManager.printerTypeForInvoice = "Network"
        ConfigManager.printFormatForInvoice = "3 Inch"
        ConfigManager.networkInvoicePrinterIp = "127.0.0.1"
        ConfigManager.preventNegativeStockBilling = "Allow Negative Stock"
        ConfigManager.addToCartOption = "Add to cart as append"
    }

    @After
    fun tearDown() = printer.close()

    /** Signed in with [validities] granted, started as after a terminal attach, with an open shift: the selling screen. */
    private fun sellingScreen(vararg validities: String = arrayOf("subscription_end_date")): MainActivity {
        // Written to the profile before sign-in so that the fetched profile carries an interval of
        // 0. The tests below then wait for each sale to reach shop.sales.
        shop.profile.addProperty("rt_sales_sync_interval", 0)
        // Each validity the caller names is set to a year from now as an ISO-8601 instant. A
        // validity that is left out, such as expense_validity, keeps its feature off, as the
        // expense test checks.
        val until = Instant.now().plus(365, ChronoUnit.DAYS).toString()
        validities.forEach { shop.profile.addProperty(it, until) }
        TestApp.signIn()
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Reset before StartActivity so that the wait below passes only once the shop's own
        // prefix, MB, has been fetched, and so that the first bill is MB1.
        ConfigManager.billNumberPrefix = ""
        ConfigManager.nextBillNumber = 1
        // INITIALISE_REQUIRED makes StartActivity run as it does after a terminal attach. The
        // activity it starts next is captured from its shadow rather than launched.
        val start = Robolectric.buildActivity(StartActivity::class.java,
            Intent().putExtra(StartActivity.INITIALISE_REQUIRED, true)).setup().get()
        var next: Intent? = null
        TestApp.waitUntil {
            // nextStartedActivity takes the intent off the queue, so it is read until it appears
            // and then kept, while the loop goes on waiting for the data.
            if (next == null) next = shadowOf(start).nextStartedActivity
            // The tender rows used below rest on these counts: rows 0 to 2 are the three payment
            // modes, row 3 is Discount and row 4 is Credit.
            next != null && ConfigManager.billNumberPrefix == "MB" && PaymentModesManager.paymentModes?.size == 3 && ItemManager.getItems().size == 4
        }
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        // The shift is saved to Realm before ShiftManager.init, and both happen before
        // MainActivity is built from the captured intent.
        Shift("17-12-2026-Shift-1", null).save()
        ShiftManager.init()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * copyFromRealm returns detached copies, so a list stays readable and does not change as later
     * writes land.
     */
    private fun orders() = Realm.getDefaultInstance().let { it.copyFromRealm(it.where(Order::class.java).findAll()) }
    private fun journals(type: String) = Realm.getDefaultInstance().let { it.copyFromRealm(it.where(ShiftJournal::class.java).equalTo("type", type).findAll()) }

    /**
     * Goes into the shop's settings on the server side, so it must be called before sellingScreen
     * for the app to fetch it.
     */
    private fun settings(vararg values: Pair<String, Boolean>) = values.forEach { (k, v) -> shop.settings.addProperty(k, v) }

    /** btPrint on the selling screen; returns the pay page when it opens. */
    private fun bill(main: MainActivity): CartPaymentActivity? {
        // When the pay page is skipped or the sale is refused, nothing is started and the result
        // is null. Otherwise the pay page is built from the started intent, so it works on that
        // cart.
        main.tap(R.id.btPrint)
        val next = shadowOf(main).nextStartedActivity ?: return null
        assertEquals(CartPaymentActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(CartPaymentActivity::class.java, next).setup().get()
    }

    private fun android.app.Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** On the pay page: picks the tender row [row] (modes, then Discount, then Credit) and types [amount]. */
    private fun CartPaymentActivity.tender(row: Int, amount: String) {
        // Clicking the row's btAction selects that tender, and the keypad digits typed next fill
        // in its amount.
        findViewById<RecyclerView>(R.id.rvButtonPaymentModes).row(row).findViewById<View>(R.id.btAction).performClick()
        val keys = listOf(R.id.bt0, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9)
        // Each char picks its button by its offset from '0', for example '4' - '0' = 4, which is
        // bt4. The amount must therefore hold digits only.
        amount.forEach { tap(keys[it - '0']) }
    }

    /** Bills the selected cart on the pay page, paid in full with the first mode. */
    private fun billInFull(main: MainActivity) = bill(main)!!.run { tap(R.id.btPayInFull); tap(R.id.btBill) }

    /**
     * Pairs each journal's payment-mode name with its amount; a journal without a mode would
     * throw.
     */
    private fun cashJournals(type: String = "SALE_PAYMENT") = journals(type).map { it.paymentMode!!.name to it.amount }

    /**
     * The text of the latest toast shown anywhere in the app, so it is read right after the action
     * that should raise it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun billOnThePayPageStoresPrintsAndSyncsTheOrder() {
        val main = sellingScreen()
        // Item 1 costs 40, so 2 of them make 80 and its stock goes from 50 to 48.
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        billInFull(main)
        val order = orders().single()
        assertEquals(listOf("MB1", 80f, 0f), listOf(order.billNumber, order.payable, order.dueAmount))
        assertEquals(48f, ItemManager.getItem(1)!!.stock, 0.001f)
        assertEquals(2, ConfigManager.nextBillNumber)
        assertEquals(listOf("Cash" to 80f), cashJournals())
        // Printing and the server sync finish off the main thread, hence the waits. shop.sales
        // then holds the bill as the server received it.
        TestApp.waitUntil { printed().contains("MB1") }
        TestApp.waitUntil { orders().single().serverSyncStatus == "success" }
        assertEquals(listOf("MB1"), shop.sales.map { it.get("bill_no").asString })
        assertEquals(1, shop.shifts.size)
    }

    @Test
    fun payPageTakesDiscountAndCreditWithinTheCustomersLimit() {
        val main = sellingScreen("subscription_end_date", "customer_support_validity")
        // Customers arrive from the server after sign-in, so the wait comes before the lookup.
        TestApp.waitUntil { CustomerManager.getCustomer(Realm.getDefaultInstance(), "9800000001") != null }
        CartManager.setCustomer(CustomerManager.getCustomer(Realm.getDefaultInstance(), "9800000001"))
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        // On the cart keypad, Disc followed by 1 and 0 sets a 10 % discount on the selected line.
        listOf(R.id.btDisc, R.id.bt1, R.id.bt0).forEach { main.findViewById<View>(R.id.fragmentCartControl).findViewById<View>(it).performClick() }
        // The server-side balance is changed after the screen has loaded, and the pay page shows
        // the fetched -1990.00. With 25 more taken on credit, the bill is refused and the toast
        // gives the overshoot.
        shop.customers[0].addProperty("balance", -1990)
        val pay = bill(main)!!
        TestApp.waitUntil { pay.findViewById<TextView>(R.id.tvCreditBalance).text.toString() == "-1990.00" }
        // Rows 3, 4 and 0 take a pay-page discount of 5, 25 on credit and 42 in cash. 42 + 25 =
        // 67, which is 72 less the 5.
        pay.tender(3, "5")
        pay.tender(4, "25")
        pay.tender(0, "42")
        pay.tap(R.id.btBill)
        assertEquals("Customer credit limit crossed by '10.0'", toast())
        assertEquals(0, orders().size)
        // With the balance back at 0, btReloadCustomer refetches it and the same tenders pass.
        shop.customers[0].addProperty("balance", 0)
        pay.tap(R.id.btReloadCustomer)
        TestApp.waitUntil { pay.findViewById<TextView>(R.id.tvCreditBalance).text.toString() == "0.00" }
        pay.tap(R.id.btBill)
        val order = orders().single()
        // 80 less the line's 10 % is 72; the pay page's 5 is spread over it once.
        assertEquals(listOf(67f, 25f, 0f), listOf(order.payable, order.customerCreditUsed, order.dueAmount))
        // Only the cash tender writes a SALE_PAYMENT journal; the credit and the discount write
        // none.
        assertEquals(listOf("Cash" to 42f), cashJournals())
    }

    @Test
    fun fullPaymentOnlyKeepsThePayPageAndRefusesAShortPayment() {
        // With full payment required, the pay page still opens even though skipping it is on.
        settings("skip_payment_page_on_invoice" to true, "order_with_full_payment_only" to true)
        val main = sellingScreen()
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        val pay = bill(main)!!
        // 50 in cash against 80 is short, so the bill is refused and nothing is stored.
        pay.tender(0, "50")
        pay.tap(R.id.btBill)
        assertEquals("Amount is less than the cart total", toast())
        assertEquals(0, orders().size)
    }

    @Test
    fun skippedPayPageBillsWithoutTendersAndRefusesATakenBillNumber() {
        settings("skip_payment_page_on_invoice" to true)
        val main = sellingScreen()
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        // With the pay page skipped, bill returns null and the order is stored at once with the
        // whole 80 as its tender.
        assertNull(bill(main))
        assertEquals(80f, orders().single().totalTender, 0.001f)
        // A SALE journal debits and credits the 80, and no SALE_PAYMENT journal is written.
        assertEquals(listOf(80f to -80f), journals("SALE").map { it.debit to it.credit })
        assertEquals(0, journals("SALE_PAYMENT").size)
        // Putting the counter back to 1 makes the next number MB1 again, and the second sale is
        // refused for it.
        ConfigManager.nextBillNumber = 1
        CartManager.addToCart(ItemManager.getItem(2)!!, 1f)
        bill(main)
        assertEquals("Bill number already exists, Please update the nex bill number in the settings page", toast())
        assertEquals(1, orders().size)
    }

    @Test
    fun withoutThePayPageStockIsRecheckedAndTheFirstModeTakesTheTotal() {
        // Without the pay page, a bill puts the cart total on the first mode. The stock rule and
        // the new-line option are changed after the screen has loaded.
        settings("show_payment_page" to false)
        val main = sellingScreen()
        ConfigManager.preventNegativeStockBilling = "Terminal Verification"
        ConfigManager.addToCartOption = "Add to cart as new item"
        val garlicBun = ItemManager.getItem(2)!!
        // With the new-line option this gives two lines of 8 and 7 in the first cart. addCart then
        // starts and selects a second cart, which gets 10.
        CartManager.addToCart(garlicBun, 8f)
        CartManager.addToCart(garlicBun, 7f)
        val first = CartManager.selectedCart!!
        CartManager.addCart()
        CartManager.addToCart(garlicBun, 10f)
        bill(main)
        // The second cart is billed: 10 at 25 makes 250 in cash, and stock falls from 20 to 10.
        assertEquals(listOf("Cash" to 250f), cashJournals())
        assertEquals(10f, ItemManager.getItem(2)!!.stock, 0.001f)
        // The first cart needs 15 against the 10 left, so Terminal Verification refuses it and no
        // second order is stored.
        CartManager.createOrderAfterVerification(main, first)
        assertEquals("Not enough stock available for 'Garlic Bun'", toast())
        assertEquals(1, orders().size)
        // With this invoice printer type, the same call opens a CustomerDialog that asks for a
        // mobile number before billing.
        ConfigManager.printerTypeForInvoice = "Whatsapp"
        CartManager.createOrderAfterVerification(main, first)
        val dialog = ShadowDialog.getLatestDialog() as CustomerDialog
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("9800000009")
        dialog.findViewById<View>(R.id.btBill).performClick()
        // The dialog bills the cart it was opened for, not the empty one now selected.
        assertEquals(first.id to "9800000009", orders().last().let { it.cart!!.id to it.customer!!.mobile })
        assertNull(CartManager.selectedCart!!.customer)
    }

    @Test
    fun acrossShopVerificationBillsOnlyWhatTheServerHasInStock() {
        // The server's stock is checked before billing. With 1 on the server against 2 ordered,
        // the sale is refused and no order is stored.
        settings("stock_availability_check_for_sale" to true)
        val main = sellingScreen()
        shop.items[0].addProperty("stock", 1)
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        val pay = bill(main)!!
        pay.tap(R.id.btPayInFull)
        pay.tap(R.id.btBill)
        TestApp.waitUntil { toast() == "Not enough stock for 'Milk Bread': 1.0 available, 2.0 ordered" }
        assertEquals(0, orders().size)
        // Raising the server stock to 50 lets the same tap bill, after which the server's stock
        // reads 48.
        shop.items[0].addProperty("stock", 50)
        pay.tap(R.id.btBill)
        TestApp.waitUntil { orders().isNotEmpty() }
        assertEquals("success", orders().single().serverSyncStatus)
        assertEquals(48.0, shop.items[0].get("stock").asDouble, 0.001)
    }

    /** Opens [type] as the app started it from [from]. */
    private fun <T : android.app.Activity> opened(from: android.app.Activity, type: Class<T>): T {
        // Takes the intent that [from] started, checks its target class and builds that activity
        // from it.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component?.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private fun RecyclerView.row(position: Int): View {
        // Scrolls first, because a RecyclerView binds only the rows near its visible area; the
        // wait covers the layout pass.
        scrollToPosition(position)
        TestApp.waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The shift report (btReports) and the detail dialog of its order row [position]. */
    private fun orderDetail(main: MainActivity, position: Int = 0): Pair<ShiftReportActivity, android.app.Dialog> {
        main.tap(R.id.btReports)
        val report = opened(main, ShiftReportActivity::class.java)
        // Clicking the row opens its detail dialog, which is read back as the latest dialog.
        report.findViewById<RecyclerView>(R.id.rvShiftOrders).row(position).performClick()
        return report to ShadowDialog.getLatestDialog()
    }

    @Test
    fun dueOfAnOrderIsPaidFromTheActiveCarts() {
        val main = sellingScreen()
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        // A discount of 5 and 50 in cash against 80 leave 25 due.
        bill(main)!!.run { tender(3, "5"); tender(0, "50"); tap(R.id.btBill) }
        assertEquals(25f, orders().single().dueAmount, 0.001f)
        main.tap(R.id.btActiveCarts)
        val carts = opened(main, ActiveCartsActivity::class.java)
        fun pay(amount: String) {
            // Each payment goes through btBillPay on the first active-cart row, then through row 1
            // (Card) on the pay page that opens.
            carts.findViewById<RecyclerView>(R.id.rvActiveCarts).row(0).findViewById<View>(R.id.btBillPay).performClick()
            opened(carts, CartPaymentActivity::class.java).run { tender(1, amount); tap(R.id.btBill) }
        }
        // The discount given at billing is already out of the due, so a later payment takes off only itself.
        pay("10")
        assertEquals(15f, orders().single().dueAmount, 0.001f)
        pay("15")
        assertEquals(listOf(0f, 75f), orders().single().let { listOf(it.dueAmount, it.totalTender) })
        assertEquals(listOf("Cash" to 50f, "Card" to 10f, "Card" to 15f), cashJournals())
        assertEquals(listOf(75f), journals("SALE").map { it.debit })
        TestApp.waitUntil { shop.sales.size == 1 }
        // The bill and each of the two payments print it.
        TestApp.waitUntil { printed().split("MB1").size == 4 }
    }

    @Test
    fun rePrintPrintsTheLastBillAsDuplicate() {
        val main = sellingScreen()
        // Before any sale there is no bill to reprint.
        main.tap(R.id.btRePrint)
        assertEquals("No bill found!", toast())
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        billInFull(main)
        TestApp.waitUntil { printed().contains("MB1") }
        // The first print carries no DUPLICATE mark; the reprint must show MB1 after the DUPLICATE
        // INVOICE heading.
        assertTrue(!printed().contains("DUPLICATE"))
        main.tap(R.id.btRePrint)
        TestApp.waitUntil { printed().substringAfter("DUPLICATE INVOICE", "").contains("MB1") }
    }

    @Test
    fun buybackMakesANegatedOrderLinkedToTheOriginalOnce() {
        val main = sellingScreen()
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        billInFull(main)
        TestApp.waitUntil { shop.sales.size == 1 }
        val (report, detail) = orderDetail(main)
        // Buying back MB1 makes MB2, linked both ways, with the payable negated to -80. The 2
        // units go back to stock (48 to 50) and a -80 cash journal is written.
        detail.findViewById<View>(R.id.btBuyBack).performClick()
        val buyback = orders().single { it.billNumber == "MB2" }
        assertEquals("MB1", buyback.buybackOf?.billNumber)
        assertEquals("MB2", orders().single { it.billNumber == "MB1" }.buyback?.billNumber)
        assertEquals(-80f, buyback.payable, 0.001f)
        assertEquals(50f, ItemManager.getItem(1)!!.stock, 0.001f)
        assertEquals(listOf("Cash" to 80f, "Cash" to -80f), cashJournals())
        TestApp.waitUntil { printed().substringAfter("BUY BACK", "").contains("MB2") }
        TestApp.waitUntil { shop.sales.size == 2 }
        assertEquals(50.0, shop.items[0].get("stock").asDouble, 0.001)
        // Row 0 is MB1, which was already bought back, and row 1 is MB2, which is itself a
        // buyback. Both are refused and no order is added.
        for ((row, refusal) in listOf("The order is already buybacked", "You cant buyback a buyback order").withIndex()) {
            report.findViewById<RecyclerView>(R.id.rvShiftOrders).row(row).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btBuyBack).performClick()
            assertEquals("Oh no! $refusal", toast())
        }
        assertEquals(2, orders().size)
    }

    @Test
    fun unsyncedBillIsRenumberedAndASyncedOneIsNot() {
        val main = sellingScreen()
        val tea = ItemManager.getItem(3)!!
        // Item 3 is gone from the server, so the tea sale's sync fails while the bread sale syncs.
        shop.items.removeIf { it.get("id").asInt == 3 }
        for (item in listOf(ItemManager.getItem(1)!!, tea)) {
            CartManager.addToCart(item, 1f)
            billInFull(main)
            // Waits until each sale has left pending, whether it succeeded or failed, before the
            // next one is billed.
            TestApp.waitUntil { orders().none { it.serverSyncStatus == "pending" } }
        }
        fun reset(position: Int) {
            orderDetail(main, position).second.findViewById<View>(R.id.btResetBillNo).performClick()
            // Confirms the alert when one is shown; idling the main looper then runs what the
            // confirmation posted.
            ShadowAlertDialog.getLatestAlertDialog()?.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Row 0 is MB1, which is synced, so resetting its number is refused.
        reset(0)
        assertEquals("Resetting the invoice number is not permitted for synced sales", toast())
        // With the counter at 7, resetting the unsynced MB2 gives MB7. It is marked pending with
        // its error cleared, its journal follows the new number, and the counter moves to 8.
        ConfigManager.nextBillNumber = 7
        reset(1)
        assertEquals(listOf("MB1" to "success", "MB7" to "pending"), orders().map { it.billNumber to it.serverSyncStatus })
        assertEquals(listOf("MB1", "MB7"), journals("SALE_PAYMENT").map { it.order?.billNumber })
        assertNull(orders()[1].serverSyncError)
        assertEquals(8, ConfigManager.nextBillNumber)
        // With the counter back at 1 the next number is MB1, which already exists, so the reset is
        // refused and both numbers stay.
        ConfigManager.nextBillNumber = 1
        reset(1)
        assertEquals("Already exists a sale with next bill number config, Please reset the bill number config and retry", toast())
        assertEquals(listOf("MB1", "MB7"), orders().map { it.billNumber })
    }

    @Test
    fun failedSalesAreRetriedOnlyByTheForceSync() {
        val main = sellingScreen()
        val tea = ItemManager.getItem(3)!!
        val served = shop.items.first { it.get("id").asInt == 3 }
        // With the item removed, the server answers the sync with an error, which is stored on the
        // order.
        shop.items.remove(served)
        CartManager.addToCart(tea, 1f)
        billInFull(main)
        TestApp.waitUntil { orders().single().serverSyncStatus == "failed" }
        assertEquals("Item 3 not found", orders().single().serverSyncError)
        shop.items.add(served)
        main.tap(R.id.btReports)
        val report = opened(main, ShiftReportActivity::class.java)
        // The plain sync reports success but leaves the failed sale as it is; the force sync
        // resends it.
        report.tap(R.id.btSyncToCloud)
        TestApp.waitUntil { toast() == "Sales synced successfully" }
        assertEquals("failed", orders().single().serverSyncStatus)
        report.tap(R.id.btForceSyncToCloud)
        TestApp.waitUntil { orders().single().serverSyncStatus == "success" }
        assertEquals(1, shop.sales.size)
    }

    @Test
    fun syncButtonReloadsItemsAndSettings() {
        val main = sellingScreen()
        // Server-side changes to item 1's price and to the bill prefix reach the app after btSync.
        shop.items[0].addProperty("price", 42)
        shop.settings.addProperty("invoice_no_prefix", "MC")
        main.tap(R.id.btSync)
        assertEquals("Sync with the cloud requested", toast())
        TestApp.waitUntil { ItemManager.getItem(1)!!.price == 42f && ConfigManager.billNumberPrefix == "MC" }
    }

    @Test
    fun expenseIsSentAndWrittenToTheShiftOnlyWithItsSubscription() {
        // Without expense_validity the button is hidden. TestApp.reset clears state before the
        // second sign-in, which has the validity.
        assertEquals(View.GONE, sellingScreen().findViewById<View>(R.id.btExpense).visibility)
        TestApp.reset()
        val main = sellingScreen("subscription_end_date", "expense_validity")
        main.tap(R.id.btExpense)
        val dialog = ShadowDialog.getLatestDialog()
        // Selecting row 0 of the dialog's modes and then typing 1, 2, 0 gives 120.
        dialog.findViewById<RecyclerView>(R.id.rvPaymentModes).row(0).findViewById<View>(R.id.btAction).performClick()
        listOf(R.id.bt1, R.id.bt2, R.id.bt0).forEach { dialog.findViewById<View>(it).performClick() }
        // An empty description is refused with an error on its field, and nothing is sent.
        dialog.findViewById<View>(R.id.btSubmit).performClick()
        assertEquals("Should not be empty", dialog.findViewById<EditText>(R.id.etExpenseDescription).error)
        dialog.findViewById<EditText>(R.id.etExpenseDescription).setText("Milk cans")
        dialog.findViewById<View>(R.id.btSubmit).performClick()
        TestApp.waitUntil { Realm.getDefaultInstance().where(Expense::class.java).findAll().size == 1 }
        assertEquals(listOf(120.0 to "Milk cans"), shop.expenses.map { it.get("amount").asDouble to it.get("description").asString })
        // The submitted expense appears on the server and as a Petty journal debiting 120 to cash.
        assertEquals(listOf("Cash" to 120f), journals("Petty").map { it.paymentMode!!.name to it.debit })
    }

    @Test
    fun unreadNotificationShowsAndIsMarkedReadOnTheServer() {
        sellingScreen()
        // The server's unread notification shows in a NotificationDialog once the selling screen
        // opens. Closing it marks it read on the server, and the app's unread list then empties.
        val dialog = ShadowDialog.getLatestDialog() as NotificationDialog
        assertEquals("Welcome", dialog.findViewById<TextView>(R.id.tvNotificationTitle).text.toString())
        dialog.findViewById<View>(R.id.btClose).performClick()
        TestApp.waitUntil { shop.notifications[0].get("read").asBoolean }
        TestApp.waitUntil { ShopManager.getUnReadNotifications()!!.isEmpty() }
    }
}
