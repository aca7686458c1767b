package com.welrolia.yescloudbill.managers.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ItemManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.PrintQueueActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import com.welrolia.yescloudbill.views.dialogs.ItemBarcodeDialog
import com.welrolia.yescloudbill.views.dialogs.SelectTableDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A network printer: a TCP listener on 127.0.0.1 at the port the app dials (9100); one job per connection. */
class NetPrinter : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        // The port is fixed by the app; another test run on this machine may hold it for a while.
        val until = System.currentTimeMillis() + 300_000
        while (!isBound) try { bind(InetSocketAddress("127.0.0.1", 9100)) } catch (e: IOException) {
            if (System.currentTimeMillis() > until) throw e else Thread.sleep(200)
        }
    }
    val jobs = LinkedBlockingQueue<String>()
    private val acceptor = thread(isDaemon = true) {
        while (!server.isClosed) try {
            server.accept().use { jobs.add(String(it.getInputStream().readBytes(), Charsets.ISO_8859_1)) }
        } catch (e: IOException) {}
    }
    fun next(): String = jobs.poll(15, TimeUnit.SECONDS) ?: error("nothing printed")
    // The port is only let go once the accepting thread leaves accept(): until then a connection would still be taken.
    override fun close() { server.close(); acceptor.join() }
}

/** USB printer: Robolectric's USB connection, keeping what each bulk transfer carries. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterShadow : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        sent.write(buffer, 0, length); return length
    }
    companion object { val sent = ByteArrayOutputStream() }
}

/** Bluetooth printer: Robolectric's Bluetooth socket, keeping what is written to it. */
@Implements(BluetoothSocket::class)
class BtPrinterShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun getOutputStream(): OutputStream = object : OutputStream() { override fun write(b: Int) = sent.write(b) }
    companion object { val sent = ByteArrayOutputStream() }
}

/** Android's PDF writer is native code that Robolectric lacks: an open document that writes nothing. */
@Implements(android.graphics.pdf.PdfDocument::class)
class PdfShadow {
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeClose(document: Long) {}
    @Implementation protected fun nativeFinishPage(document: Long) {}
    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {}
    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
    }
}

private fun String.bytes() = toByteArray(Charsets.ISO_8859_1)
private fun ByteArray.text() = String(this, Charsets.ISO_8859_1)
private val DRAWER = byteArrayOf(0x1B, 0x70, 0x00, 0x60, 0x60).text()
private val CUT = byteArrayOf(0x1D, 0x56, 66, 0).text()
private val RESET = byteArrayOf(0x1B, 0x40).text()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterShadow::class, BtPrinterShadow::class, PdfShadow::class])
class PrintAndShareTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val printer = NetPrinter()
    private val shop get() = TestApp.server.store.shops[1]!!

    @Before
    fun setUp() {
        TestApp.reset()
        UsbPrinterShadow.sent.reset(); BtPrinterShadow.sent.reset()
        PortPrinterManager.getPrintQueues().let { (it as MutableList).clear() }
        TestApp.grantSubscriptions()
        // Kitchen printers of both categories, and billing without the pay page, set on the shop.
        shop.categories.forEach { it.addProperty("kitchen_ip", "127.0.0.1") }
        shop.settings.addProperty("skip_payment_page_on_invoice", true)
        TestApp.signIn()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "5f2c9a41d7e3b8a1")
        ConfigManager.nextBillNumber = 1
        ConfigManager.printerTypeForInvoice = "Network"
        ConfigManager.networkInvoicePrinterIp = "127.0.0.1"
        ConfigManager.printFormatForInvoice = "2 Inch"
        ConfigManager.printFormatForKitchenKot = "3 Inch"
        ConfigManager.printFormatForConsolidatedKot = "3 Inch"
        ConfigManager.printKotTicketsByCategory = false
        ConfigManager.tableSelectionRequiredForKot = false
    }

    @After
    fun tearDown() = printer.close()

    /** The app's start after a terminal attach (settings, tables, customers loaded), a shift, the selling screen. */
    private fun openSellingScreen(): MainActivity {
        Robolectric.buildActivity(StartActivity::class.java, Intent().putExtra(StartActivity.INITIALISE_REQUIRED, true)).setup()
        TestApp.waitUntil { SharedPrefManager.getString("currency", "") == "Rs" && KotManager.getTables()?.size == 2 }
        while (shadowOf(app as android.app.Application).nextStartedActivity != null) Unit
        ShiftManager.startShift(app, "Morning", null)
        // The empty cart made at start is not selected on a first start: select it as the app does once a cart closes.
        CartManager.autoSelectEmptyCartForInvoicing()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitUntil { ItemManager.getItems().size == 4 && PrintFormatManager.getBillFormat().shopName == "Meera Bakery" }
        return main
    }

    private fun addToCart(itemId: Int, qty: Float) = CartManager.addToCart(ItemManager.getItem(itemId)!!, qty)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun billPrintsOnNetworkPrinter() {
        val main = openSellingScreen()
        addToCart(1, 2f)
        main.click(R.id.btBill)
        val bill = printer.next()
        listOf("Meera Bakery", "12 Market Street", "TAX INVOICE", "Bill No: MB1", "Milk Bread", "80.00", "Eighty", "Thank you")
            .forEach { assertTrue(it, bill.contains(it)) }
        // The drawer kick follows the bill; the cut comes as its own job.
        assertTrue(bill.startsWith(RESET) && bill.contains(DRAWER))
        assertEquals(RESET + CUT, printer.next())
        assertEquals("MB1", OrderManager.getLastOrder(null)?.billNumber)
    }

    @Test
    fun billExtrasFollowSettings() {
        shop.settings.addProperty("counter_foil_with_invoice", true)
        shop.settings.addProperty("tax_region", "Saudi")
        SharedPrefManager.storeString("shop_name_for_tax", "Meera Bakery LLC")
        SharedPrefManager.storeString("trn_no_for_tax", "300000000000003")
        SharedPrefManager.store("kot_with_bill_status", true)
        val main = openSellingScreen()
        addToCart(3, 1f)
        main.click(R.id.btBill)
        // The bill and the KOT after it go to the network queue, which prints its newest entry first.
        val jobs = List(4) { printer.next() }
        assertEquals(2, jobs.count { it == RESET + CUT })
        val bill = jobs.single { it.contains("TAX INVOICE") }
        // Tax QR: a 200-dot raster whose text is the TLV of shop name, TRN, time, total and tax.
        val tlv = android.util.Base64.decode(decodeQr(bill), 0)
        assertEquals("Meera Bakery LLC", String(tlv, 2, tlv[1].toInt()))
        assertTrue(tlv.text().contains("300000000000003") && tlv.text().contains("15.00"))
        // The counterfoil follows a cut, before the drawer kick.
        val foil = bill.substringAfter(CUT)
        assertTrue(foil.contains("MB1") && foil.indexOf(DRAWER) > 0)
        // The KOT with the bill goes to the kitchen printer of the item's category.
        assertTrue(jobs.single { it.contains("KOT NO :") }.contains("Masala Tea"))
        // A re-print is a duplicate: no counterfoil, no drawer kick, no KOT.
        main.click(R.id.btRePrint)
        val copy = printer.next()
        assertTrue(copy.contains("Masala Tea") && !copy.contains(DRAWER) && copy.indexOf(CUT) < 0)
        // The QR's time is the bill's, on the bill and on its re-print.
        val billTime = DateUtils.getDateTimeInNumberOnlyFormat(OrderManager.getLastOrder(null)!!.time)
        assertEquals(billTime, tlvField(tlv, 3))
        assertEquals(billTime, tlvField(android.util.Base64.decode(decodeQr(copy), 0), 3))
        assertEquals(RESET + CUT, printer.next())
        assertNull(printer.jobs.poll(1, TimeUnit.SECONDS))
    }

    private fun tlvField(tlv: ByteArray, tag: Int): String {
        var at = 0
        while (tlv[at].toInt() != tag) at += 2 + tlv[at + 1]
        return String(tlv, at + 2, tlv[at + 1].toInt())
    }

    private fun decodeQr(bill: String): String {
        val at = bill.indexOf(byteArrayOf(0x1D, 0x76, 0x30, 0, 25, 0, 200.toByte(), 0).text())
        assertTrue("no tax QR", at >= 0)
        val raster = bill.bytes().copyOfRange(at + 8, at + 8 + 25 * 200)
        val pixels = IntArray(200 * 200) { if (raster[(it / 200) * 25 + (it % 200) / 8].toInt() and (0x80 shr (it % 8)) != 0) 0 else 0xFFFFFF }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, pixels)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun imageBillInSegmentsAndSunmiWithoutService() {
        ConfigManager.printFormatForInvoice = "3 Inch Image - English"
        shop.settings.addProperty("printer_segment_height", 200)
        val main = openSellingScreen()
        addToCart(1, 1f)
        main.click(R.id.btBill)
        // A 600-dot raster (75 bytes a row) sent 200 rows at a time; the drawer kick rides on the last piece.
        val pieces = generateSequence { printer.next().takeIf { it != RESET + CUT } }.toList()
        assertTrue(pieces.size > 1)
        pieces.forEach { assertTrue(it.startsWith(RESET + byteArrayOf(0x1D, 0x76, 0x30, 0, 75, 0).text())) }
        assertEquals(listOf(200), pieces.dropLast(1).map { it[8].code + it[9].code * 256 }.distinct())
        assertTrue(pieces.last().endsWith(DRAWER))
        // Sunmi: the stand-in has no printer service to bind, so no bill is made.
        ConfigManager.printerTypeForInvoice = "Sunmi"
        com.welrolia.yescloudbill.managers.print.type.SunmiPrinterManager.initialiseIfSunmiPrinter(main)
        addToCart(1, 1f)
        main.click(R.id.btBill)
        assertEquals("Printer not connected to generate bill", ShadowToast.getTextOfLatestToast())
        assertEquals("MB1", OrderManager.getLastOrder(null)?.billNumber)
    }

    @Test
    fun whatsappAndPdfShares() {
        ConfigManager.printerTypeForInvoice = "Whatsapp"
        ConfigManager.printFormatForInvoice = "Share"
        val main = openSellingScreen()
        // A 10-digit mobile gets the 91 country prefix; any other length goes as it is.
        for ((mobile, phone) in listOf("9800000001" to "919800000001", "971500000001" to "971500000001")) {
            addToCart(2, 1f)
            CartManager.setCustomer(Customer(mobile, "Lakshmi Iyer", "MG Road"))
            main.click(R.id.btBill)
            val uri = shadowOf(main).nextStartedActivity.data!!
            assertEquals("api.whatsapp.com", uri.host)
            assertEquals(phone, uri.getQueryParameter("phone"))
            assertTrue(uri.getQueryParameter("text")!!.contains("Garlic Bun"))
        }
        // PDF: a chooser offering the bill as a PDF file from the app's file provider.
        ConfigManager.printerTypeForInvoice = "PDF"
        addToCart(2, 1f)
        main.click(R.id.btBill)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        assertEquals("Bill for order number MB3", share.getStringExtra(Intent.EXTRA_TEXT))
        val file = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.welrolia.sanoftpos.legacy.provider", file.authority)
        assertTrue(file.path!!.endsWith(".pdf"))
    }

    @Test
    fun usbAndBluetoothPrinters() {
        // USB: a printer-class interface with an OUT endpoint; the bill goes by bulk transfer once permitted.
        ConfigManager.printerTypeForInvoice = "USB"
        val usb = usbPrinter()
        val usbManager = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        usbManager.addOrUpdateUsbDevice(usb, false)
        val main = openSellingScreen()
        addToCart(1, 1f)
        main.click(R.id.btBill)
        assertEquals("Printer not connected to generate bill", ShadowToast.getTextOfLatestToast())
        usbManager.addOrUpdateUsbDevice(usb, true)
        main.click(R.id.btBill)
        val sent = UsbPrinterShadow.sent.toByteArray().text()
        // Reset before each segment, then the bill with the drawer kick, then the cut.
        assertTrue(sent.startsWith(RESET) && sent.contains("Milk Bread") && sent.indexOf(DRAWER) < sent.lastIndexOf(CUT) && sent.endsWith(CUT))
        // Cash drawer on the connected USB printer.
        UsbPrinterShadow.sent.reset()
        main.click(R.id.btCbox)
        assertEquals(DRAWER, UsbPrinterShadow.sent.toByteArray().text())

        // Bluetooth: the first bonded device of the imaging class; the test print from the printer settings.
        ConfigManager.printerTypeForInvoice = "Bluetooth"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH)
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01").also { shadowOf(it).setBluetoothClass(BluetoothClass(0x0404)) }
        val btPrinter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02").also { shadowOf(it).setBluetoothClass(BluetoothClass(0x0680)) }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(linkedSetOf(headset, btPrinter)) }
        val printers = openPrinterSettings()
        printers.findViewById<View>(R.id.btInvoiceTestPrinter).performClick()
        val bt = BtPrinterShadow.sent.toByteArray().text()
        assertTrue(bt.startsWith(byteArrayOf(0x1B, 0x21, 0x22, 13).text()))
        assertTrue(bt.contains("TYPE : Bluetooth") && bt.endsWith(CUT + byteArrayOf(0, 0, 13, 13).text()))
    }

    private fun usbPrinter(): UsbDevice {
        val printerInterface = UsbInterface(0, 0, "printer", 7, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        }
        val config = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(printerInterface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5743, 0, 0, 0, "Acme", "Receipt Printer", "1", arrayOf(config), "1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
    }

    private fun openPrinterSettings(): View {
        // Only what the manage page itself starts counts, not what the selling screen started before.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val manage = Robolectric.buildActivity(ManageActivity::class.java, Intent().putExtra(ManageActivity.PAGE_ID, R.id.printers)).setup().get()
        val next = shadowOf(manage).nextStartedActivity
        val host = if (next == null) manage else Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<androidx.fragment.app.FragmentActivity>, next).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return host.findViewById<View>(R.id.btSaveInvoicePrinter).rootView
    }

    @Test
    fun cashDrawerOpens() {
        val main = openSellingScreen()
        main.click(R.id.btCbox)
        assertEquals(RESET + DRAWER, printer.next())
        assertEquals(RESET + CUT, printer.next())
    }

    @Test
    fun kotFromPosAfterTableChoice() {
        shop.settings.addProperty("enable_table_selection_pos", true)
        val main = openSellingScreen()
        addToCart(1, 2f); addToCart(3, 1f)
        val cart = CartManager.getSelectedCart()!!
        main.click(R.id.btKot)
        val dialog = ShadowDialog.getLatestDialog()
        val tables = dialog.findViewById<RecyclerView>(R.id.tableRecyclerView).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        tables.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog.findViewById<View>(R.id.btSaveAndPrintKot).performClick()
        // Both categories share one kitchen printer: one ticket with both items.
        val kot = printer.next()
        assertTrue(kot.contains("KOT NO :${cart.id}") && kot.contains("Milk Bread") && kot.contains("Masala Tea"))
        assertEquals(RESET + CUT, printer.next())
        assertEquals("T1", cart.kotTable?.name)
        assertEquals(listOf(2f, 1f), cart.items.map { it.kotPrintedQty })
        // Moving a cart from T2 (its one chair taken) to T1 without picking a chair leaves no chair of T2.
        fun chooseTable(position: Int) = SelectTableDialog(main, cart).apply {
            show()
            findViewById<RecyclerView>(R.id.tableRecyclerView).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
                .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            findViewById<View>(R.id.btCreate).performClick()
        }
        chooseTable(1)
        assertEquals("T2-A", cart.kotChair?.name)
        chooseTable(0)
        assertEquals("T1", cart.kotTable?.name)
        assertNull(cart.kotChair)
    }

    @Test
    fun kotPrintsOnlyNewQuantityPerCategoryAndConsolidated() {
        ConfigManager.printKotTicketsByCategory = true
        SharedPrefManager.store("consolidated_kot_status", true)
        SharedPrefManager.storeString("consolidated_kot_ip", "127.0.0.1")
        openSellingScreen()
        addToCart(1, 2f); addToCart(3, 1f)
        val cart = CartManager.getSelectedCart()!!
        KotManager.printKot(app, cart)
        val tickets = List(6) { printer.next() }.filter { it != RESET + CUT }
        assertEquals(3, tickets.size)
        val consolidated = tickets.single { it.contains("CONSOLIDATED KOT") }
        assertTrue(consolidated.contains("Milk Bread") && consolidated.contains("Masala Tea"))
        assertEquals(2, tickets.count { it.contains("Milk Bread") != it.contains("Masala Tea") })
        // One more bread: only that quantity goes to the kitchen.
        addToCart(1, 1f)
        KotManager.printKot(app, cart)
        val again = List(4) { printer.next() }.filter { it != RESET + CUT }
        val kitchen = again.single { !it.contains("CONSOLIDATED KOT") }
        assertTrue(kitchen.contains("Milk Bread") && !kitchen.contains("Masala Tea"))
        assertTrue(Regex("Milk Bread +1\\b").containsMatchIn(kitchen))
        assertEquals(3f, cart.items.first { it.item?.id == 1 }.kotPrintedQty)
    }

    @Test
    fun barcodeLabelsGoToBarcodePrinter() {
        ConfigManager.printerTypeForBarcode = "Network"
        ConfigManager.networkBarcodePrinterIp = "127.0.0.1"
        ConfigManager.networkInvoicePrinterIp = ""
        ConfigManager.printFormatForBarcode = "38 X 25"
        ConfigManager.barcodeCustomNote = "Best before 3 days"
        val main = openSellingScreen()
        val dialog = ItemBarcodeDialog(main, ItemManager.getItem(1)!!).apply { show() }
        dialog.findViewById<TextInputEditText>(R.id.etBarcodeCount).setText("3")
        dialog.findViewById<View>(R.id.btPrint).performClick()
        val labels = printer.next()
        // Two labels a row: 3 labels take the job twice.
        assertEquals(2, Regex("SIZE 76 mm, 25 mm").findAll(labels).count())
        listOf("\"Meera Bakery\"", "\"Milk Bread\"", "\"!1058900000000011\"", "\"40.00\"", "\"Best before 3 days\"", "PRINT 1,1")
            .forEach { assertTrue(it, labels.contains(it)) }
        assertFalse(dialog.isShowing)
        assertEquals(RESET + CUT, printer.next())
        // EAN "nil" prints the PLU, whose letters need subset B; the note goes in the template's code page.
        ConfigManager.barcodeCustomNote = "Café"
        val nil = ItemManager.getItem(2)!!.apply { ean = "nil" }
        fun printLabels(count: String) = ItemBarcodeDialog(main, nil).apply {
            show(); findViewById<TextInputEditText>(R.id.etBarcodeCount).setText(count); findViewById<View>(R.id.btPrint).performClick()
        }
        printLabels("1")
        val plu = printer.next()
        assertTrue(plu, plu.contains("\"Café\""))
        assertTrue(plu, plu.contains("\"!104plu${nil.plu}\""))
        assertEquals(RESET + CUT, printer.next())
        // One column: one label a job, so 3 labels take the job three times.
        ConfigManager.printFormatForBarcode = "38 X 25 ONE COLUMN"
        printLabels("3")
        assertEquals(3, Regex("SIZE 38 mm, 25 mm").findAll(printer.next()).count())
        // No EAN: nothing to encode.
        val noEan = ItemManager.getItem(2)!!.apply { ean = null }
        ItemBarcodeDialog(main, noEan).apply { show(); findViewById<View>(R.id.btPrint).performClick() }
        assertEquals(main.getString(R.string.string_item_barcode_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printerSettingsSaveTestPrintAndQueue() {
        openSellingScreen()
        ConfigManager.printerTypeForInvoice = "PDF"
        val page = openPrinterSettings()
        val type = page.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType)
        type.onItemClickListener.onItemClick(null, null, 1, 0)
        page.findViewById<AutoCompleteTextView>(R.id.etInvoiceNetworkIp).setText("127.0.0.1")
        page.findViewById<View>(R.id.btSaveInvoicePrinter).performClick()
        TestApp.waitUntil { shop.settings.get("printer_type")?.asString == "Network" }
        assertEquals("3 Inch Image - English", shop.settings.get("invoice_format").asString)
        val kot = page.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat)
        kot.onItemClickListener.onItemClick(null, null, 2, 0)
        page.findViewById<View>(R.id.btSaveKotFormat).performClick()
        TestApp.waitUntil { shop.settings.get("kitchen_kot_format")?.asString == "2 Inch" }
        page.findViewById<View>(R.id.btInvoiceTestPrinter).performClick()
        val test = printer.next()
        assertTrue(test.contains("TYPE : Network") && test.contains("FORMAT : 3 Inch Image - English"))
        assertEquals(RESET + CUT, printer.next())

        // A job for an unreachable printer waits behind the others: the job queued before it still prints.
        (PortPrinterManager.getPrintQueues() as MutableList).addAll(listOf(
            PortPrinterManager.PrintQueueEntry(listOf("LIVE".bytes()), "127.0.0.1"),
            PortPrinterManager.PrintQueueEntry(listOf("OFF".bytes()), "127.0.0.2")))
        PortPrinterManager.startPrintWorker()
        assertEquals(RESET + "LIVE", printer.next())
        assertEquals(RESET + CUT, printer.next())
        PortPrinterManager.stopPrintWorker {}
        assertTrue(PortPrinterManager.getPrintQueues().isEmpty())

        // Print queue: with the printer off, jobs wait; the worker retries them in turn, one at a time.
        printer.close()
        PortPrinterManager.print("FIRST".bytes(), "127.0.0.1")
        TestApp.waitUntil { PortPrinterManager.isPrintRunning() }
        PortPrinterManager.print("SECOND".bytes(), "127.0.0.1")
        page.findViewById<View>(R.id.tvNetworkPrinterQueue).performClick()
        assertEquals(PrintQueueActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(PrintQueueActivity::class.java).setup().get().findViewById<View>(R.id.btStop).performClick()
        // Stopping drops the job being retried; the waiting one is listed and prints once the worker starts again.
        val queue = Robolectric.buildActivity(PrintQueueActivity::class.java).setup().get()
        val list = queue.findViewById<RecyclerView>(R.id.rvActivePrintQueue).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.findViewById<android.widget.TextView>(R.id.tvQueueName).text.endsWith(": 127.0.0.1"))
        val waiting = PortPrinterManager.getPrintQueues().single().contents.single().text()
        val back = NetPrinter()
        try {
            queue.findViewById<View>(R.id.btStart).performClick()
            assertTrue(waiting == "FIRST" || waiting == "SECOND")
            assertEquals(RESET + waiting, back.next())
            assertEquals(RESET + CUT, back.next())
        } finally { back.close() }
    }
}
