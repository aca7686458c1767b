/*
 * Tests the app's POS-scale server end to end. `Scale` opens a raw TCP socket to port 33582 and
 * trades tab-separated, CRLF-ended rows with the server, while the POS-scale page of
 * ManageActivity is driven through its buttons and dialogs. `setUp` stops any running scale server
 * and waits for the port to be free before it resets data, grants subscriptions, edits the shop
 * profile and signs in. `openScalePage` runs the app's start, which brings the server up, and then
 * opens the page. Every socket opened is kept in `scales` so tearDown can close it before stopping
 * the server.
 */
package com.welrolia.yescloudbill.utils.posscale

import android.app.Application
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import com.welrolia.yescloudbill.views.dialogs.MachineFormDialog
import io.realm.Realm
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.BufferedReader
import java.net.Socket

/** A POS scale is a plain TCP client of the app's scale server on 127.0.0.1:33582, speaking TAB/CRLF rows. */
@RunWith(RobolectricTestRunner::class)
class PosScaleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every Scale socket, so tearDown closes them even after a failed assertion.
     */
    private val scales = mutableListOf<Socket>()

    private inner class Scale {
        // A 15 s read timeout makes a missing row throw SocketTimeoutException instead of hanging
        // the test.
        val socket = Socket("127.0.0.1", 33582).apply { soTimeout = 15_000 }.also { scales += it }
        // ISO-8859-1 keeps one byte per char; readLine splits on the CRLF the server sends.
        val reader = BufferedReader(socket.getInputStream().reader(Charsets.ISO_8859_1))
        // Tests write rows ended by "\n"; each one is turned into "\r\n" before sending.
        fun send(rows: String) = socket.getOutputStream().run { write(rows.replace("\n", "\r\n").toByteArray(Charsets.ISO_8859_1)); flush() }
        /** The rows the POS sends up to and including the first that starts with [prefix]. */
        fun readUntil(prefix: String): List<String> {
            val rows = mutableListOf<String>()
            // Reads until the last row starts with the prefix. If the server closes first,
            // readLine returns null and the error lists the rows read so far; if the prefix never
            // comes, the read timeout ends the wait.
            while (rows.lastOrNull()?.startsWith(prefix) != true) rows += reader.readLine() ?: error("closed after $rows")
            return rows
        }
        fun handshake(mac: String) {
            // The server speaks first. The reply is an INF block of DWL, then INM with the MAC,
            // then END.
            assertEquals("UPL\tINF\t", reader.readLine())
            send("DWL\tINF\t\nINM\t$mac\t\nEND\tINF\t\n")
        }
    }

    @Before
    fun setUp() {
        // A server left running by an earlier test or app start would hold the port that the next
        // line waits on.
        stopScaleServer()
        // Another test run on this machine may hold the port: wait until it is free.
        TestApp.waitUntil(120_000) { runCatching { java.net.ServerSocket(33582).close() }.isSuccess }
        TestApp.reset()
        TestApp.grantSubscriptions()
        TestApp.server.store.shops[1]!!.profile.addProperty("rt_sales_sync_interval", 0)
        TestApp.signIn()
    }

    @After
    fun tearDown() {
        scales.forEach { it.close() }
        stopScaleServer()
    }

    private fun stopScaleServer() {
        PosScalesManager.requestStopScaleServer()
        TestApp.waitUntil { !PosScalesManager.isServerRunning() }
    }

    /** The app's start (it starts the scale server with the scale subscription), then the POS-scale page. */
    private fun openScalePage(): ManageActivity {
        Robolectric.buildActivity(StartActivity::class.java,
            Intent(app, StartActivity::class.java).putExtra(StartActivity.INITIALISE_REQUIRED, true)).setup()
        // Ready once the fake shop's 4 items are stored and the scale server is up.
        TestApp.waitUntil { ItemManager.getItems().size == 4 && PosScalesManager.isServerRunning() }
        return Robolectric.buildActivity(ManageActivity::class.java,
            Intent(app, ManageActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.pos_scale)).setup().get()
    }

    private fun fillMachineForm(mac: String, number: String, name: String, prefix: String): MachineFormDialog {
        // The form must be the latest dialog, otherwise the cast fails.
        val dialog = ShadowDialog.getLatestDialog() as MachineFormDialog
        dialog.findViewById<TextView>(R.id.tvMacId).text = mac
        dialog.findViewById<TextView>(R.id.tvMachineNumber).text = number
        dialog.findViewById<TextView>(R.id.tvMachineName).text = name
        dialog.findViewById<TextView>(R.id.tvBillPrefix).text = prefix
        return dialog
    }

    /**
     * The RecyclerView is not laid out on its own here, so it is measured and laid out at 1000 ×
     * 2000 before reading a row. getChildAt gives null while there is no row, hence the wait at
     * 346.
     */
    private fun ManageActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rvMachines).also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }.getChildAt(i)
    private fun ManageActivity.rowStatus(i: Int) = row(i).findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test
    fun machineIsAddedConnectsGetsProductsAndItsSalesBecomeSyncedOrders() {
        val page = openScalePage()
        val status = page.findViewById<TextView>(R.id.serverStatus)
        assertEquals("SCALE SERVER RUNNING", status.text.toString())

        page.findViewById<TextView>(R.id.btnNewMachine).performClick()
        fillMachineForm("AA:BB:CC:00:00:01", "1", "Counter scale", "SC").apply {
            findViewById<android.widget.CheckBox>(R.id.cbSupportSales).isChecked = true
            findViewById<TextView>(R.id.btnMachineAction).performClick()
        }
        TestApp.waitUntil { page.row(0) != null }
        // The row's name field shows the MAC.
        assertEquals("AA:BB:CC:00:00:01", page.row(0).findViewById<TextView>(R.id.tvName).text.toString())
        // Offline until a scale with this MAC connects.
        assertEquals(app.getString(R.string.string_offline), page.rowStatus(0))

        val scale = Scale()
        scale.handshake("AA:BB:CC:00:00:01")
        // After the handshake the server sends time, products and TMT rows, then a UPL REP row.
        // That row ends in -1 here, before any sale is stored.
        val rows = scale.readUntil("UPL\tREP\t")
        assertTrue(rows.any { it.startsWith("TIM\t") })
        assertTrue(rows.any { it.startsWith("PLU\t101\t1\t") && it.contains("Milk Bread") })
        assertTrue(rows.any { it.startsWith("TMT\t0\t") })
        assertEquals("UPL\tREP\t-1\t", rows.last())
        // The row turns online once the scale has identified itself.
        TestApp.waitUntil { page.rowStatus(0) == app.getString(R.string.string_online) }

        // One sale: bill 5 of 17-12-24 10:30, 2 x PLU 101 for 80.00 with tax 5.00.
        scale.send("DWL\tREP\t\nREH\t24\t12\t17\t10\t30\t0\t5\t\nRES\t101\t2000,3\t0\t0\t0\t0\t8000,2\t0\t0\t500,2\t0\t1\t0\t0\t0,2\t\nREE\t\nEND\tREP\t\n")
        // The bill number is the machine prefix plus the scale's bill number: "SC" + 5 = "SC5".
        // The order is stored in the background, so the test polls.
        TestApp.waitUntil { Realm.getDefaultInstance().where(Order::class.java).equalTo("billNumber", "SC5").findFirst() != null }
        val order = Realm.getDefaultInstance().where(Order::class.java).equalTo("billNumber", "SC5").findFirst()!!
        // One item line paying 80.00, the same as the whole order.
        assertEquals(listOf(80f), order.items.map { it.payable })
        assertEquals(80f, order.payable)
        // The order then reaches the fake server's sales for shop 1.
        TestApp.waitUntil { TestApp.server.store.shops[1]!!.sales.any { it["bill_no"].asString == "SC5" } }
        assertEquals(80f, TestApp.server.store.shops[1]!!.sales.first { it["bill_no"].asString == "SC5" }["payable"].asFloat)

        // A push from the row sends the products and the bill format at once.
        page.row(0).findViewById<android.view.View>(R.id.btnSyncProducts).performClick()
        // This push ends at the TMT block and now includes PLU 102.
        assertTrue(scale.readUntil("END\tTMT").any { it.startsWith("PLU\t102\t2\t") })
        // The scale asks for its sales: the POS asks for the bill after the last one it stored.
        scale.send("ASK\tREP\t1\t\t\n")
        // Bill 5 is the last stored, so the next asked for is 6.
        assertEquals("UPL\tREP\t6\t", scale.readUntil("UPL\tREP").last())
        // An empty REP block answers the request with no sales.
        scale.send("DWL\tREP\t\nEND\tREP\t\n")
        // An ASK with no parameter is answered the same way.
        scale.send("ASK\tREP\t\t\n")
        assertEquals("UPL\tREP\t6\t", scale.readUntil("UPL\tREP").last())
        scale.send("DWL\tREP\t\nEND\tREP\t\n")

        page.findViewById<TextView>(R.id.btnStopServer).performClick()
        // Stopping and starting are reported in the background, so the status text is polled.
        TestApp.waitUntil { status.text.toString() == "SCALE SERVER NOT RUNNING" }
        page.findViewById<TextView>(R.id.btnStartServer).performClick()
        TestApp.waitUntil { status.text.toString() == "SCALE SERVER RUNNING" }

        page.row(0).findViewById<android.view.View>(R.id.btnEdit).performClick()
        (ShadowDialog.getLatestDialog() as MachineFormDialog).apply {
            findViewById<TextView>(R.id.tvMachineName).text = "Deli scale"
            findViewById<TextView>(R.id.btnMachineAction).performClick()
        }
        // The edit is saved to the stored machine.
        assertEquals("Deli scale", PosScalesManager.getMachine("AA:BB:CC:00:00:01")!!.machineName)
        page.row(0).findViewById<android.view.View>(R.id.btnDelete).performClick()
        // Delete asks for confirmation first; only the positive button removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitUntil { page.findViewById<RecyclerView>(R.id.rvMachines).adapter!!.itemCount == 0 }
    }

    @Test
    fun machineFormRefusesTheCounterPrefixAndATakenMacOrPrefix() {
        val page = openScalePage()
        // The counter's own bill prefix, which no machine may use; it is reset at the end.
        ConfigManager.billNumberPrefix = "POS"
        // Saved straight through the manager: MAC …:01 with prefix "SC", which the form must then
        // refuse.
        PosScalesManager.createMachineOrUpdate(com.welrolia.yescloudbill.utils.posscale.models.Machine("AA:BB:CC:00:00:01", 1, "One", "SC", true, false))
        page.findViewById<TextView>(R.id.btnNewMachine).performClick()
        val dialog = fillMachineForm("AA:BB:CC:00:00:02", "2", "Two", "POS")
        val action = dialog.findViewById<TextView>(R.id.btnMachineAction)
        // Each click checks one field and shows its error on that field; nothing is saved while an
        // error stands.
        action.performClick()
        assertEquals(app.getString(R.string.string_bill_prefix_already_exists), dialog.findViewById<TextView>(R.id.tvBillPrefix).error.toString())
        dialog.findViewById<TextView>(R.id.tvBillPrefix).text = "SC"
        action.performClick()
        assertTrue(dialog.findViewById<TextView>(R.id.tvBillPrefix).error.toString().startsWith(app.getString(R.string.string_bill_prefix_already_exist_with)))
        dialog.findViewById<TextView>(R.id.tvMacId).text = "AA:BB:CC:00:00:01"
        action.performClick()
        assertEquals(app.getString(R.string.string_mac_id_already_exists), dialog.findViewById<TextView>(R.id.tvMacId).error.toString())
        // Only the machine saved directly exists.
        assertEquals(1, PosScalesManager.getMachines().size)
        ConfigManager.billNumberPrefix = ""
    }

    @Test
    fun unknownMacIsDroppedAndAHealthProbeIsAnswered() {
        openScalePage()
        val stranger = Scale()
        stranger.handshake("DE:AD:00:00:00:00")
        // An unknown MAC gets the connection closed, so readLine returns null.
        assertNull(stranger.reader.readLine())

        // An HTTP health probe; when it loses the race to the POS's first message, the probe is tried again.
        val answer = (1..3).asSequence().map {
            Scale().run { send("GET /health HTTP/1.1\n\n"); reader.readLine() }
        }.first { it != "UPL\tINF\t" }
        // A status line ending in a space.
        assertEquals("HTTP/1.1 200 OK ", answer)
    }
}
