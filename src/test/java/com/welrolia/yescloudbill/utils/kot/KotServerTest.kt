/*
 * Tests the app's KOT server end to end. `call` plays a waiter device sending JSON over HTTP to
 * port 8000, and `startPrinter` opens a loopback listener on 9100 that collects every byte printed
 * as a KOT. `setUp` waits for port 8000 to be free, then resets data, grants subscriptions and
 * signs in. `startApp` runs StartActivity through its initialise path and starts, by hand, the
 * ServerService it asked for. `tearDown` stops both servers, puts the printer settings back and
 * lets the print queue drain before it closes the listener.
 */
package com.welrolia.yescloudbill.utils.kot

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** Waiter devices are plain HTTP clients of the KOT server on 127.0.0.1:8000; the kitchen printer a TCP listener on 9100. */
@RunWith(RobolectricTestRunner::class)
class KotServerTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Held so tearDown can stop the server a test started; it stays null in a test that starts
     * none.
     */
    private var service: ServerService? = null
    private var printer: ServerSocket? = null
    /**
     * Written by the listener thread and read by the test thread, so every access locks on it.
     */
    private val printed = ByteArrayOutputStream()

    @Before
    fun setUp() {
        // Another test run on this machine may hold the port: wait until it is free.
        TestApp.waitUntil(120_000) { runCatching { ServerSocket(8000).close() }.isSuccess }
        TestApp.reset()
        TestApp.grantSubscriptions()
        TestApp.signIn()
    }

    @After
    fun tearDown() {
        // A safe call, because a test may have started no service.
        service?.stopServer()
        PosScalesManager.requestStopScaleServer()
        // The app's start can also bring up the scale server; it is stopped and awaited so the
        // next test begins without it.
        TestApp.waitUntil { !PosScalesManager.isServerRunning() }
        ConfigManager.printerTypeForInvoice = "PDF"
        ConfigManager.networkInvoicePrinterIp = ""
        // Only when a listener exists: the queue must be empty and idle first, so a KOT still
        // printing does not reach a closed socket.
        if (printer != null) TestApp.waitUntil { PortPrinterManager.getPrintQueues().isEmpty() && !PortPrinterManager.isPrintRunning() }
        printer?.close()
    }

    /** The network printer setting the app has points at a listener on this machine. */
    private fun startPrinter() {
        // These settings send invoice and KOT prints to the loopback listener; tearDown sets them
        // back to "PDF" and an empty IP.
        ConfigManager.printerTypeForInvoice = "Network"
        ConfigManager.networkInvoicePrinterIp = "127.0.0.1"
        // Port 9100 may still be held by an earlier printer listener: wait for it.
        var bound: ServerSocket? = null
        // Each try stores its socket in `bound` and succeeds once the bind works. Backlog 50,
        // bound to loopback only, giving up after 60 s.
        TestApp.waitUntil(60_000) { bound = runCatching { ServerSocket(9100, 50, InetAddress.getLoopbackAddress()) }.getOrNull(); bound != null }
        printer = bound!!.also { socket ->
            Thread {
                // When tearDown closes the socket, accept throws, the empty catch swallows it and
                // the isClosed check ends the loop. readBytes reads until the app closes its side,
                // so one connection adds one print job to `printed`.
                while (!socket.isClosed) try {
                    socket.accept().use { c -> c.getInputStream().readBytes().let { synchronized(printed) { printed.write(it) } } }
                } catch (e: Exception) {}
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so printer control bytes survive and ASCII text can
     * still be searched.
     */
    private fun printedText() = synchronized(printed) { String(printed.toByteArray(), Charsets.ISO_8859_1) }

    /**
     * The token goes in the authorization header as given, with no scheme prefix. A body switches
     * on output and is sent as JSON. The reply must be a JSON object.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val c = URL("http://127.0.0.1:8000$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("authorization", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // getInputStream throws for HTTP error codes, so the 401 checks in the tests rely on the
        // server answering with a success code and putting 401 in the body's "status". A closed
        // port throws ConnectException here.
        return c.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
    }

    /** The app's start after a terminal attach; Android's part, starting the service the app asks for, is done here. */
    private fun startApp(): ServerService {
        // Granted first, so StartActivity starts the service instead of asking for the permission
        // (see the second test).
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        Robolectric.buildActivity(StartActivity::class.java,
            Intent(app, StartActivity::class.java).putExtra(StartActivity.INITIALISE_REQUIRED, true)).setup()
        // The start downloads data in the background; the fake shop has 2 tables and 2
        // salespersons.
        TestApp.waitUntil {
            KotManager.getTables()?.size == 2 && SalespersonManager.getSalesPersons()?.size == 2 && ItemManager.getItems().isNotEmpty()
        }
        // Robolectric only records the start request; the service built from that same intent gets
        // create and then startCommand with flags 0 and start id 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(ServerService::class.java.name, started.component?.className)
        return Robolectric.buildService(ServerService::class.java, started).create().startCommand(0, 1).get().also { service = it }
    }

    @Test
    fun waiterTakesAnOrderThroughTheKotServer() {
        // The listener is set up before the app starts, so the first KOT already goes to it.
        startPrinter()
        startApp()
        assertEquals(200, call("GET", "/health")["status"].asInt)
        // A wrong password gives status 401 in the body.
        assertEquals(401, call("POST", "/auth/login", """{"username":"priya","password":"karan-123"}""")["status"].asInt)
        val token = call("POST", "/auth/login", """{"username":"priya","password":"priya-123"}""")
            .getAsJsonObject("data")["authToken"].asString
        assertEquals("Meera Bakery", call("GET", "/shops/details", token = token).getAsJsonObject("data")["shop_name"].asString)
        assertEquals(listOf("Breads", "Beverages"), call("GET", "/categories", token = token).getAsJsonArray("data").map { it.asJsonObject["name"].asString })
        assertEquals(listOf("Masala Tea", "Cold Coffee"),
            call("GET", "/items?categoryId=2", token = token).getAsJsonArray("data").map { it.asJsonObject["name"].asString })
        val tables = call("GET", "/tables", token = token).getAsJsonArray("data")
        assertEquals(listOf("T1", "T2"), tables.map { it.asJsonObject["name"].asString })
        // The table id comes from the response, not from a fixed number.
        val tableId = tables[0].asJsonObject["id"].asInt

        val cart = call("POST", "/carts",
            """{"items":[{"itemId":1,"quantity":2,"note":"less sugar"}],"tableId":$tableId,"chairId":0,"orderType":"DINE IN"}""", token)
        assertEquals(200, cart["status"].asInt)
        val cartId = cart.getAsJsonObject("data")["id"].asInt
        // The KOT prints in the background after the cart is created, so the test polls the
        // printed text.
        TestApp.waitUntil { printedText().contains("Milk Bread") }
        // Exactly one open cart, the one just made.
        assertEquals(listOf(cartId), call("GET", "/carts", token = token).getAsJsonArray("data").map { it.asJsonObject["id"].asInt })
        // More items print a KOT of the new ones only; a re-print prints the whole cart again.
        assertEquals(200, call("POST", "/carts/$cartId/items", """{"items":[{"itemId":2,"quantity":1,"note":""}]}""", token)["status"].asInt)
        TestApp.waitUntil { printedText().contains("Garlic Bun") }
        // The added item is a second line; the first line is not merged with it.
        assertEquals(2, call("GET", "/carts/$cartId", token = token).getAsJsonObject("data").getAsJsonArray("items").size())
        assertEquals(200, call("GET", "/carts/$cartId/re-print", token = token)["status"].asInt)
        TestApp.waitUntil { printedText().contains("RE-PRINT") }

        assertEquals(200, call("POST", "/orders", """{"cartId":$cartId,"discount":0,"orderType":"DINE IN"}""", token)["status"].asInt)
        val orders = call("GET", "/orders", token = token).getAsJsonArray("data")
        // The cart became exactly one order.
        assertEquals(1, orders.size())
        assertEquals(200, call("POST", "/auth/logout", token = token)["status"].asInt)
        // After logout the same token is refused.
        assertEquals(401, call("GET", "/tables", token = token)["status"].asInt)
    }

    @Test
    fun withoutForegroundPermissionTheServiceStartsOnlyOnceGranted() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The request may come after setup returns, so it is polled.
        TestApp.waitUntil { shadowOf(start).lastRequestedPermission != null }
        assertEquals(103, shadowOf(start).lastRequestedPermission.requestCode)
        assertEquals(null, shadowOf(app).peekNextStartedService())

        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        // Android's part again: the result callback is delivered by hand, after the grant, as the
        // system would deliver it.
        start.onRequestPermissionsResult(103, arrayOf(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun kotPageStartsAndStopsTheServerAndRefreshesStaffAndTables() {
        // Android's part of binding: the fragment's bindService gets the binder of a created service.
        val created = Robolectric.buildService(ServerService::class.java).create().get().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ServerService::class.java), created.onBind(null))
        val activity = Robolectric.buildActivity(ManageActivity::class.java,
            Intent(app, ManageActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.kot)).setup().get()
        // The page's views appear after setup, so they are polled.
        TestApp.waitUntil { activity.findViewById<TextView>(R.id.tvStatus) != null }
        val status = activity.findViewById<TextView>(R.id.tvStatus)

        // The first click starts the server and the status text changes during the click; the
        // second click at 233 stops it.
        activity.findViewById<TextView>(R.id.btAction).performClick()
        assertEquals(app.getString(R.string.string_select_kot_server_running), status.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvServerIp).text.startsWith(app.getString(R.string.string_server_ip) + ": "))
        assertEquals(200, call("GET", "/health")["status"].asInt)

        activity.findViewById<TextView>(R.id.btRefreshSalesPersons).performClick()
        // Each refresh updates its text in the background; both match the fake shop's 2
        // salespersons and 2 tables.
        TestApp.waitUntil { activity.findViewById<TextView>(R.id.tvSalesPersonsDetails).text.contains("2 sales persons available: Priya, Karan") }
        activity.findViewById<TextView>(R.id.btRefreshTables).performClick()
        TestApp.waitUntil { activity.findViewById<TextView>(R.id.tvTablesDetails).text.contains("2 tables available: T1, T2") }

        activity.findViewById<TextView>(R.id.btAction).performClick()
        assertEquals(app.getString(R.string.string_select_kot_server_not_running), status.text.toString())
        // With nothing listening on port 8000, the connection is refused.
        assertTrue(runCatching { call("GET", "/health") }.exceptionOrNull() is ConnectException)
    }
}
