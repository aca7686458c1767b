package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.ShiftJournal
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
    private val shop get() = TestApp.server.store.shops[1]!!

    /** The network invoice printer: a TCP listener on 127.0.0.1:9100, reached through the printer IP setting. */
    private val printer = ServerSocket().apply {
        reuseAddress = true
        // Other test JVMs on this machine may hold the port for a while.
        for (attempt in 1..300) try {
            bind(InetSocketAddress("127.0.0.1", 9100)); break
        } catch (e: BindException) {
            Thread.sleep(200)
        }
    }
    private val printedBytes = ByteArrayOutputStream()
    private fun printed() = synchronized(printedBytes) { printedBytes.toString("ISO-8859-1") }

    @Before
    fun setUp() {
        TestApp.reset()
        thread(isDaemon = true) {
            while (!printer.isClosed) try {
                printer.accept().use { s -> s.getInputStream().readBytes().let { synchronized(printedBytes) { printedBytes.write(it) } } }
            } catch (e: IOException) {
            }
        }
        ConfigManager.printerTypeForInvoice = "Network"
        ConfigManager.printFormatForInvoice = "3 Inch"
        ConfigManager.networkInvoicePrinterIp = "127.0.0.1"
    }

    @After
    fun tearDown() = printer.close()

    /** Signed in with [validities] granted, started as after a terminal attach, with an open shift: the selling screen. */
    private fun sellingScreen(vararg validities: String = arrayOf("subscription_end_date")): MainActivity {
        val until = Instant.now().plus(365, ChronoUnit.DAYS).toString()
        validities.forEach { shop.profile.addProperty(it, until) }
        TestApp.signIn()
        // A device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        ConfigManager.billNumberPrefix = ""
        ConfigManager.nextBillNumber = 1
        val start = Robolectric.buildActivity(StartActivity::class.java,
            Intent().putExtra(StartActivity.INITIALISE_REQUIRED, true)).setup().get()
        var next: Intent? = null
        TestApp.waitUntil {
            if (next == null) next = shadowOf(start).nextStartedActivity
            next != null && ConfigManager.billNumberPrefix == "MB" && PaymentModesManager.paymentModes?.size == 3 && ItemManager.getItems().size == 4
        }
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        Shift("17-12-2026-Shift-1", null).save()
        ShiftManager.init()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    private fun orders() = Realm.getDefaultInstance().let { it.copyFromRealm(it.where(Order::class.java).findAll()) }
    private fun journals(type: String) = Realm.getDefaultInstance().let { it.copyFromRealm(it.where(ShiftJournal::class.java).equalTo("type", type).findAll()) }

    @Test
    fun billOnThePayPageStoresPrintsAndSyncsTheOrder() {
        shop.profile.addProperty("rt_sales_sync_interval", 0)
        val main = sellingScreen()
        CartManager.addToCart(ItemManager.getItem(1)!!, 2f)
        main.findViewById<View>(R.id.btPrint).performClick()
        val payIntent = shadowOf(main).nextStartedActivity
        assertEquals(CartPaymentActivity::class.java.name, payIntent.component?.className)
        val pay = Robolectric.buildActivity(CartPaymentActivity::class.java, payIntent).setup().get()
        pay.findViewById<View>(R.id.btPayInFull).performClick()
        pay.findViewById<View>(R.id.btBill).performClick()
        val order = orders().single()
        assertEquals("MB1", order.billNumber)
        assertEquals(80f, order.payable, 0.001f)
        assertEquals(0f, order.dueAmount, 0.001f)
        assertEquals(48f, ItemManager.getItem(1)!!.stock, 0.001f)
        assertEquals(2, ConfigManager.nextBillNumber)
        assertEquals(listOf("Cash" to 80f), journals("SALE_PAYMENT").map { it.paymentMode!!.name to it.amount })
        TestApp.waitUntil { printed().contains("MB1") }
        TestApp.waitUntil { shop.sales.any { it.get("bill_no").asString == "MB1" } }
        TestApp.waitUntil { OrderManager.getOrders(null, null, null, null).single().serverSyncStatus == "success" }
        assertEquals(1, shop.shifts.size)
    }
}
