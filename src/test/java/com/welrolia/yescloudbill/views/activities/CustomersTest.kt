/*
 * These tests drive the customer screens under Robolectric against TestApp's in-process server,
 * whose shop 1 holds the customer and journal JSON that the tests seed and later inspect. Every
 * test starts from setUp's reset, granted subscriptions and sign-in, so a test that needs another
 * state resets again itself. Helpers build activities, force a RecyclerView through measure and
 * layout so its view holders exist, pull customers into Realm, and append journal rows to the
 * server store. openAccount chains a click on a list row into the details activity by replaying
 * the intent the list started. Server calls finish asynchronously, so results are awaited with
 * TestApp.waitUntil.
 */
package com.welrolia.yescloudbill.views.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.ShiftJournal
import com.welrolia.yescloudbill.views.fragments.NoSubscriptionFragment
import io.realm.Realm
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

/** Customers list, add/edit, account page with payments, credit and loyalty on the pay page. */
@RunWith(RobolectricTestRunner::class)
class CustomersTest {
    /**
     * Read through a getter, so every access looks the shop up afresh instead of keeping the
     * object seen when the test was built. The !! fails the test outright if shop 1 is absent.
     */
    private val shop get() = TestApp.server.store.shops[1]!!
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reset comes first, so the grant and sign-in that follow act on fresh state.
        TestApp.reset()
        // The customer screens check this grant; customersNeedTheCustomerSupportSubscription
        // resets again to drop it.
        TestApp.grantSubscriptions()
        TestApp.signIn()
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist when get()
     * returns it.
     */
    private fun openCustomers(): Activity = Robolectric.buildActivity(CustomersActivity::class.java).setup().get()

    /**
     * A RecyclerView binds view holders only during layout, so it gets an exact 1080 by 4000 size
     * before lookups; 4000 px leaves room for the 20 rows of a full journal page.
     */
    private fun rows(rv: RecyclerView): RecyclerView {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /**
     * Lays the list out again on every call, so the rows match the adapter's latest data. The !!
     * fails if position i was not bound.
     */
    private fun row(rv: RecyclerView, i: Int, id: Int): TextView = rows(rv).findViewHolderForAdapterPosition(i)!!.itemView.findViewById(id)

    /**
     * The seed server has one customer, so a non-empty Realm list means the load has landed.
     */
    private fun loadCustomers() {
        CustomerManager.loadCustomersFromServer(ctx)
        TestApp.waitUntil { CustomerManager.getCustomers(Realm.getDefaultInstance()).isNotEmpty() }
    }

    /**
     * Appends a journal row for customer 1 to the server, dated hoursAgo before now. The id is the
     * total count of stored journals plus one: with 2 stored, the next id is 3. Balance equals
     * this row's debit, not a running total. apply returns the new JsonObject.
     */
    private fun journal(hoursAgo: Long, description: String, debit: Double) = JsonObject().apply {
        val at = Instant.now().minus(hoursAgo, ChronoUnit.HOURS).toString()
        addProperty("id", shop.journals.values.sumOf { it.size } + 1)
        addProperty("created_at", at); addProperty("time", at); addProperty("description", description)
        addProperty("credit", 0); addProperty("debit", debit); addProperty("balance", debit)
        // getOrPut creates customer 1's list on first use.
        shop.journals.getOrPut(1) { mutableListOf() }.add(this)
    }

    @Test
    fun listSearchAndRefreshFromServer() {
        val activity = openCustomers()
        val rv = activity.findViewById<RecyclerView>(R.id.rvCustomers)
        // Before any reload the list is empty and the empty-state label shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyCustomer).visibility)
        activity.findViewById<View>(R.id.btReload).performClick()
        TestApp.waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("Lakshmi Iyer", row(rv, 0, R.id.tvName).text.toString())
        assertEquals("LC-0001", row(rv, 0, R.id.tvLoyaltyCard).text.toString())
        assertEquals("success", row(rv, 0, R.id.tvStatus).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmptyCustomer).visibility)

        // Search filters without a wait, so the count changes at once. The upper-case "LAKSH"
        // still matches, and the partial mobile "98000000" finds the same customer.
        val search = activity.findViewById<EditText>(R.id.etSearchCustomer)
        search.setText("LAKSH")
        assertEquals(1, rv.adapter!!.itemCount)
        search.setText("98000000")
        assertEquals(1, rv.adapter!!.itemCount)
        search.setText("nobody")
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun customersNeedTheCustomerSupportSubscription() {
        // Resets a second time to drop the subscriptions setUp granted, then signs in only.
        TestApp.reset()
        TestApp.signIn()
        val activity = openCustomers() as CustomersActivity
        // The activity puts NoSubscriptionFragment in contentPanel instead of the list.
        val page = activity.supportFragmentManager.findFragmentById(R.id.contentPanel)
        assertTrue(page is NoSubscriptionFragment)
        assertEquals("You don't have a Customer Support subscription yet", page!!.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun addAndEditCustomerOnServer() {
        val activity = openCustomers()
        activity.findViewById<View>(R.id.btNewCustomer).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etName).setText("Ravi Menon")
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("9800000002")
        dialog.findViewById<EditText>(R.id.etPlace).setText("Fort")
        dialog.findViewById<View>(R.id.btCreate).performClick()
        // The dialog closing marks the end of the server round-trip.
        TestApp.waitUntil { !dialog.isShowing }
        val stored = shop.customers.first { it.get("mobile").asString == "9800000002" }
        assertEquals("Ravi Menon", stored.get("name").asString)
        // The customer comes back from the server with a credit limit of -500.
        assertEquals(-500.0, stored.get("credit_limit").asDouble, 0.0)
        assertEquals("success", CustomerManager.getCustomer(Realm.getDefaultInstance(), "9800000002")!!.serverSyncStatus)
        val rv = activity.findViewById<RecyclerView>(R.id.rvCustomers)
        assertEquals(1, rv.adapter!!.itemCount)

        // The row's edit button opens the same dialog in update mode, with btUpdate shown.
        rows(rv).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btEditCustomer).performClick()
        val edit = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.btUpdate).visibility)
        edit.findViewById<EditText>(R.id.etName).setText("Ravi K Menon")
        edit.findViewById<View>(R.id.btUpdate).performClick()
        TestApp.waitUntil { !edit.isShowing }
        // stored is the server object fetched before the edit, so this passes only if the update
        // changes that object in place.
        assertEquals("Ravi K Menon", stored.get("name").asString)
    }

    @Test
    fun newCustomerFormCatchesEmptyFieldsAndKnownMobile() {
        val activity = openCustomers()
        activity.findViewById<View>(R.id.btNewCustomer).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etName).setText("Ravi")
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("9800000001")
        dialog.findViewById<View>(R.id.btCreate).performClick()
        // Name and mobile are filled but place is empty, so only the place field gets the required
        // error.
        assertEquals(ctx.getString(R.string.error_field_required), dialog.findViewById<EditText>(R.id.etPlace).error)

        // Brings the seeded customer, mobile 9800000001, into Realm, so the next create hits the
        // duplicate check.
        loadCustomers()
        dialog.findViewById<EditText>(R.id.etPlace).setText("Fort")
        dialog.findViewById<View>(R.id.btCreate).performClick()
        assertNull(dialog.findViewById<EditText>(R.id.etPlace).error)
        assertEquals(ctx.getString(R.string.error_field_customer_already_exist), dialog.findViewById<EditText>(R.id.etMobileNo).error)
        assertTrue(dialog.isShowing)
        // The server still holds only the seeded customer.
        assertEquals(1, shop.customers.size)
    }

    /**
     * Robolectric does not launch started activities, so the intent from the row click is read
     * from the shadow and the details activity is built from it.
     */
    private fun openAccount(): Activity {
        loadCustomers()
        val list = openCustomers()
        rows(list.findViewById(R.id.rvCustomers)).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent: Intent = shadowOf(list).nextStartedActivity
        return Robolectric.buildActivity(CustomerDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Reads the "Showing a to b of n entries" label. Tests wait for its "Showing" prefix as the
     * sign that journals have loaded.
     */
    private fun count(activity: Activity) = activity.findViewById<TextView>(R.id.tvTransactionCount).text.toString()

    @Test
    fun accountShowsJournalsWithUnsyncedSalesAndTakesPayment() {
        // Server state: one journal with debit 100, and a matching customer balance of 100.
        journal(2, "Opening credit", 100.0)
        shop.customers[0].addProperty("balance", 100)
        PaymentModesManager.loadFromServer(ctx)
        TestApp.waitUntil { PaymentModesManager.getPaymentModes() != null }
        // The shift must be open before the payment, or no ShiftJournal would be awaited below.
        ShiftManager.startShift(ctx, "test-shift", null)
        loadCustomers()
        val customer = CustomerManager.getCustomerById(Realm.getDefaultInstance(), 1)
        // A sale of 30 saved only to Realm for this customer, so it stays unsynced.
        Order("T1/7", 7, 7, 1, null, Date(), 0f, 0f, 0f, 30f, customer = customer).let { o ->
            Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(o) }
        }

        val account = openAccount()
        TestApp.waitUntil { count(account).startsWith("Showing") }
        assertEquals("Lakshmi Iyer", account.findViewById<TextView>(R.id.tvName).text.toString())
        // The server reports 1 entry, yet the list below shows 2: the unsynced sale is put at row
        // 0.
        assertEquals("Showing 1 to 1 of 1 entries", count(account))
        val rv = account.findViewById<RecyclerView>(R.id.rvCustomerJournals)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("UN-SYNCED SALE 'T1/7'", row(rv, 0, R.id.tvDescription).text.toString())
        assertEquals("Opening credit", row(rv, 1, R.id.tvDescription).text.toString())
        // 70.0 is the cloud balance 100 minus the unsynced sale of 30.
        assertEquals("70.0 (Cloud: 100.0)", account.findViewById<TextView>(R.id.tvCreditBalance).text.toString())
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.tvCustomerHaveSyncPendingSales).visibility)

        account.findViewById<View>(R.id.btAddPayment).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.bt5).performClick()
        dialog.findViewById<View>(R.id.bt0).performClick()
        // Keys 5 then 0 enter 50, so the final balance is 100 + 50 = 150.00.
        assertEquals("150.00", dialog.findViewById<TextView>(R.id.tvFinalBalance).text.toString())
        dialog.findViewById<View>(R.id.btSubmit).performClick()
        // Recording the ShiftJournal is awaited as the end of the payment flow.
        TestApp.waitUntil { Realm.getDefaultInstance().where(ShiftJournal::class.java).findAll().isNotEmpty() }
        assertEquals(150.0, shop.customers[0].get("balance").asDouble, 0.0)
        // The server appended a journal whose debit is the 50 just paid.
        assertEquals(50.0, shop.journals[1]!!.last().get("debit").asDouble, 0.0)
        val shiftJournal = Realm.getDefaultInstance().where(ShiftJournal::class.java).findAll().single()
        assertEquals("customer_payment", shiftJournal.type)
        assertEquals(50f, shiftJournal.amount)
        assertEquals("Cash", shiftJournal.paymentMode!!.name)
    }

    @Test
    fun customerSavedAtTheCartIsLookedUpByMobile() {
        // This customer is saved locally with only mobile, name and place. The details screen must
        // find it on the server by mobile and fill in id 1 and the loyalty card.
        CustomerManager.saveCustomer(Customer("9800000001", "Lakshmi", "MG Road"))
        val list = openCustomers()
        rows(list.findViewById(R.id.rvCustomers)).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val account = Robolectric.buildActivity(CustomerDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        TestApp.waitUntil { account.findViewById<TextView>(R.id.tvLoyaltyCard).text.toString() == "LC-0001" }
        assertEquals(1, CustomerManager.getCustomer(Realm.getDefaultInstance(), "9800000001")!!.id)
    }

    @Test
    fun paymentNeedsADescriptionAndAnAmountTheServerAccepts() {
        PaymentModesManager.loadFromServer(ctx)
        TestApp.waitUntil { PaymentModesManager.getPaymentModes() != null }
        val account = openAccount()
        TestApp.waitUntil { count(account).startsWith("Showing") }
        account.findViewById<View>(R.id.btAddPayment).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val submit = dialog.findViewById<View>(R.id.btSubmit)
        dialog.findViewById<EditText>(R.id.etPaymentDescription).setText("Nothing paid")
        // Description given, amount still zero.
        submit.performClick()
        val status = dialog.findViewById<TextView>(R.id.tvAddPaymentStatus)
        // The zero-amount message appears only after a wait, and submit is re-enabled afterwards.
        TestApp.waitUntil { status.visibility == View.VISIBLE }
        assertEquals(ctx.getString(R.string.string_amount_should_not_be_zero), status.text.toString())
        TestApp.waitUntil { submit.isEnabled }

        dialog.findViewById<View>(R.id.bt5).performClick()
        dialog.findViewById<EditText>(R.id.etPaymentDescription).setText("")
        // Amount 5 but an empty description: the field error is set and no journal reaches the
        // server.
        submit.performClick()
        assertEquals(ctx.getString(R.string.string_should_not_be_empty), dialog.findViewById<EditText>(R.id.etPaymentDescription).error)
        assertTrue(shop.journals[1].isNullOrEmpty())
    }

    @Test
    fun journalsArePagedAndSearchable() {
        (1..25).forEach { journal(it.toLong(), "Payment $it", 10.0) }
        val account = openAccount()
        TestApp.waitUntil { count(account).startsWith("Showing") }
        // Pages hold 20 entries, so the first page shows 1 to 20 of 25.
        assertEquals("Showing 1 to 20 of 25 entries", count(account))

        // "Payment 7" is a substring of only one description; "Payment 17" has "1" before the "7".
        account.findViewById<EditText>(R.id.etSearchTransaction).setText("Payment 7")
        account.findViewById<View>(R.id.btSearch).performClick()
        TestApp.waitUntil { count(account) == "Showing 1 to 1 of 1 entries" }
        account.findViewById<View>(R.id.btClear).performClick()
        TestApp.waitUntil { count(account) == "Showing 1 to 20 of 25 entries" }

        account.findViewById<View>(R.id.btNext).performClick()
        // The second page holds the remaining 25 - 20 = 5 entries.
        TestApp.waitUntil { count(account) == "Showing 21 to 25 of 25 entries" }
        assertEquals(5, account.findViewById<RecyclerView>(R.id.rvCustomerJournals).adapter!!.itemCount)
        account.findViewById<View>(R.id.btNext).performClick()
        // At the last page, Next shows a toast and does not load again.
        assertEquals(ctx.getString(R.string.string_reached_pagination_list), ShadowToast.getTextOfLatestToast())
        account.findViewById<View>(R.id.btPrevious).performClick()
        TestApp.waitUntil { count(account) == "Showing 1 to 20 of 25 entries" }
    }

    @Test
    fun payPageShowsCreditAndLoyaltyAndRefusesCreditBeyondLimit() {
        loadCustomers()
        // Items, payment modes and customers must all be in Realm before a cart can be billed.
        ItemManager.refreshCategoriesAndItemsFromServer(ctx)
        PaymentModesManager.loadFromServer(ctx)
        TestApp.waitUntil { ItemManager.getItems().isNotEmpty() && PaymentModesManager.getPaymentModes() != null }
        CartManager.init()
        val cart = CartManager.addCart()
        CartManager.addToCart(cart, ItemManager.getItem(1)!!, 1f, null, true)
        CartManager.setCustomer(CustomerManager.getCustomerById(Realm.getDefaultInstance(), 1))
        // A bare Activity serves only as a context whose started intent can be read back.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Verification starts CartPaymentActivity through the host, and the test replays that
        // intent.
        CartManager.createOrderAfterVerification(host, cart)
        val intent = shadowOf(host).nextStartedActivity
        val pay = Robolectric.buildActivity(CartPaymentActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.llCustomerSupportDetails).visibility)
        assertEquals("LC-0001", pay.findViewById<TextView>(R.id.tvLoyaltyCard).text.toString())
        assertEquals("-2000.00", pay.findViewById<TextView>(R.id.tvCreditLimit).text.toString())

        val tenders = rows(pay.findViewById(R.id.rvButtonPaymentModes))
        // The last payment-mode button is the one the test uses as the credit tender.
        val credit = tenders.findViewHolderForAdapterPosition(tenders.adapter!!.itemCount - 1)!!.itemView
        credit.findViewById<View>(R.id.btAction).performClick()
        // Keys 2, 5, 0, 0 enter 2500 on credit, beyond the limit of 2000 shown above.
        listOf(R.id.bt2, R.id.bt5, R.id.bt0, R.id.bt0).forEach { pay.findViewById<View>(it).performClick() }
        pay.findViewById<View>(R.id.btBill).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ctx.getString(R.string.string_customer_credit_limit_crossed)))
        // The refused bill leaves no Order in Realm.
        assertTrue(Realm.getDefaultInstance().where(Order::class.java).findAll().isEmpty())
    }
}
