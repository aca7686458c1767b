package com.welrolia.yescloudbill.managers

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Parcel
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.TestApp
import com.welrolia.yescloudbill.views.activities.CartActivity
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.StartActivity
import com.welrolia.yescloudbill.views.dialogs.ConfirmWeightDialog
import com.welrolia.yescloudbill.weightFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The scale is a paired Bluetooth device (Robolectric's shadows) whose SPP socket gives one reading per connection. */
@RunWith(RobolectricTestRunner::class)
class BluetoothScaleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() {
        TestApp.reset()
        TestApp.grantSubscriptions()
        TestApp.signIn()
        ShadowBluetoothDevice.reset()
    }

    @After
    fun tearDown() {
        // The reader thread swallows interrupts (ThreadUtils.safeSleep), so nothing the app has can end it.
        Thread.getAllStackTraces().keys.filterIsInstance<BluetoothScaleManager.ReaderThread>().forEach {
            it.setUncaughtExceptionHandler { _, _ -> }
            @Suppress("DEPRECATION") it.stop()
            it.join(2000)
        }
        ConfigManager.selectedBluetoothScale = ""
        // The app's start also starts the POS-scale server with the scale subscription.
        PosScalesManager.requestStopScaleServer()
        TestApp.waitUntil { !PosScalesManager.isServerRunning() }
        ConfigManager.bluetoothScaleWeightConfirmationRequired = false
    }

    private fun deviceClass(c: Int) = Parcel.obtain().run { writeInt(c); setDataPosition(0); BluetoothClass.CREATOR.createFromParcel(this) }

    /** A paired scale (major class uncategorised) beside a paired headset, with Bluetooth on and permitted. */
    private fun pairScale(): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH)
        shadowOf(adapter).setEnabled(true)
        val scale = adapter.getRemoteDevice("00:11:22:33:44:55").also {
            shadowOf(it).setName("Kitchen scale")
            shadowOf(it).setBluetoothClass(deviceClass(BluetoothClass.Device.Major.UNCATEGORIZED))
        }
        val headset = adapter.getRemoteDevice("00:11:22:33:44:66").also {
            shadowOf(it).setName("Headset")
            shadowOf(it).setBluetoothClass(deviceClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET))
        }
        shadowOf(adapter).setBondedDevices(setOf(headset, scale))
        return scale
    }

    /**
     * The scale answers the reader's connection with [reading]; returns once the reader has taken it. The shadow
     * hands out one socket until reset; a socket the reader has closed (an interrupt ends a read by closing it)
     * is replaced by a fresh one.
     */
    private fun weigh(scale: BluetoothDevice, reading: String) {
        repeat(20) {
            val socket = scale.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
            shadowOf(socket).inputStreamFeeder.apply { write("$reading\r\n".toByteArray()); flush() }
            val taken = runCatching { TestApp.waitUntil(1000) { socket.inputStream.available() == 0 } }.isSuccess
            ShadowBluetoothDevice.reset()
            if (taken) return
        }
        fail("the reader took no reading")
    }

    @Test
    fun scalePageChoosesThePairedScaleAndShowsItsWeight() {
        val scale = pairScale()
        val page = Robolectric.buildActivity(ManageActivity::class.java,
            Intent(app, ManageActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.bluetooth_scale)).setup().get()
        val select = page.findViewById<AutoCompleteTextView>(R.id.selectBluetoothScale)
        assertEquals(listOf("Kitchen scale"), (0 until select.adapter.count).map { select.adapter.getItem(it) })

        // The user taps the first row of the drop-down.
        select.onItemClickListener.onItemClick(null, null, 0, 0L)
        assertEquals("00:11:22:33:44:55", ConfigManager.selectedBluetoothScale)

        weigh(scale, "1.25")
        TestApp.waitUntil { page.findViewById<TextView>(R.id.tvWeightFromScale).text.toString() == 1.25f.weightFormat() }
        page.findViewById<TextView>(R.id.btRestartReadProcess).performClick()
        weigh(scale, "2.5")
        TestApp.waitUntil { page.findViewById<TextView>(R.id.tvWeightFromScale).text.toString() == 2.5f.weightFormat() }
    }

    @Test
    fun scaleListAsksForPermissionThenForBluetooth() {
        val page = Robolectric.buildActivity(ManageActivity::class.java,
            Intent(app, ManageActivity::class.java).putExtra(ManageActivity.PAGE_ID, R.id.bluetooth_scale)).setup().get()
        assertEquals(102, shadowOf(page).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH)
        shadowOf(adapter).setEnabled(false)
        page.findViewById<TextView>(R.id.btReloadScales).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page).nextStartedActivityForResult.intent.action)
    }

    /** The app's start with a chosen scale starts the reader; the cart screen shows the weight panel. */
    private fun startAndOpenCart(scale: BluetoothDevice): CartActivity {
        ConfigManager.selectedBluetoothScale = scale.address
        TestApp.server.store.shops[1]!!.items.first { it["id"].asInt == 1 }.addProperty("unit", "Kg")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        TestApp.waitUntil { ItemManager.getItem(1)?.unit == "Kg" }
        // A new cart, as the active-carts screen's "+" tile starts, with the weighed item on it (selected).
        CartManager.addCart()
        CartManager.addToCart(ItemManager.getItem(1)!!, 1f)
        return Robolectric.buildActivity(CartActivity::class.java).setup().get()
    }

    @Test
    fun stableWeightSetsTheQuantityOfTheSelectedWeighedLine() {
        val scale = pairScale()
        val cart = startAndOpenCart(scale)
        weigh(scale, "0.75")
        weigh(scale, "0.75")
        TestApp.waitUntil { CartManager.mSelectedItem?.qty == 0.75f }
        assertEquals(0.75f.weightFormat(), cart.findViewById<TextView>(R.id.tvWeight).text.toString())
    }

    @Test
    fun withConfirmationTheWeightIsAddedOnlyThroughTheDialog() {
        val scale = pairScale()
        ConfigManager.bluetoothScaleWeightConfirmationRequired = true
        startAndOpenCart(scale)
        weigh(scale, "0.4")
        weigh(scale, "0.4")
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is ConfirmWeightDialog }
        val dialog = ShadowDialog.getLatestDialog() as ConfirmWeightDialog
        assertEquals(1f, CartManager.mSelectedItem!!.qty)
        dialog.findViewById<TextView>(R.id.btAddWeight).performClick()
        assertEquals(1.4f, CartManager.mSelectedItem!!.qty, 0.0001f)
    }
}
