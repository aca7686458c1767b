/*
 * Prints raw bytes to a bonded Bluetooth device over an RFCOMM socket. connectToPrinter stores the
 * found device in mPrinter, which print reads, so print does nothing until a connect call has
 * succeeded. isPrinterConnected only reports whether a device is stored, not whether a socket is
 * open. Each print call opens a new socket, writes a prefix, the content and padding, and then
 * closes it.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

object BluetoothPrinterManager: BaseManager() {

    private const val REQUEST_ENABLE_BT = 1

    /**
     * Null until findPrinter returns a device; a failed connectToPrinter resets it to null.
     */
    private var mPrinter: BluetoothDevice? = null

    /**
     * Blocks the calling thread for at least three seconds per call because of the sleep before
     * close. A connection failure returns quietly after connect's toast, so callers see no error.
     */
    fun print(context: Context, content: ByteArray) {
        val printer = mPrinter ?: return
        val btOutputStream = connect(context, printer) ?: return
        sendToBtPrinter(btOutputStream, content)

        val lines = 2
        try {
            printEmptyLines(btOutputStream, lines)
            btOutputStream.flush()
            Thread.sleep(3000)
        } finally {
            btOutputStream.close()
        }
    }

    /**
     * The array starts with num zero bytes and num carriage returns (13) are appended, so num = 2
     * writes four bytes: 0, 0, 13, 13.
     */
    private fun printEmptyLines(btOutputStream: OutputStream, num: Int){
        var emptyLine = ByteArray(num)
        repeat(num) {
            emptyLine += 13.toByte()
        }
        btOutputStream.write(emptyLine)
    }

    /**
     * Writes a fixed three-byte prefix and one carriage return before msg; a write failure is only
     * logged, so print still goes on to pad, flush and close.
     */
    private fun sendToBtPrinter(btOutputStream: OutputStream, msg: ByteArray) {
        try {
            btOutputStream.write(byteArrayOf(0x1B, 0x21, 0x22))
            btOutputStream.write(13)
            btOutputStream.write(msg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun connect(context: Context, printer: BluetoothDevice): OutputStream? {
        // Serial Port Profile UUID
        val applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        val socket = printer.createInsecureRfcommSocketToServiceRecord(applicationUUID)

        // On failure the socket is closed and the user gets a toast; the null result tells print
        // to skip the job.
        try {
            socket.connect()
            return socket.outputStream
        } catch (e: IOException) {
            try {
                socket.close()
            } catch (closeError: IOException) {
                closeError.printStackTrace()
            }
            AlertHelper.toast(context, "Unable to connect to printer, Error: ${e.message}")
        }
        return null
    }

    private fun findPrinter(context: Context): BluetoothDevice? {
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (mBluetoothAdapter == null) {
            AlertHelper.toast(context, "No Bluetooth adapter found")
            return null
        }

        // From API S both BLUETOOTH_CONNECT and BLUETOOTH must be granted; if either is missing a
        // request is made and null is returned, so the caller has to retry after the user answers.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
            ) {
               //ask for permission
                val activity = context as? Activity
                // A non-Activity context, such as the application context passed by
                // isPrinterReadyForInvoice, cannot show the request, so only a toast is shown.
                if(activity == null){
                    AlertHelper.toast(context, "Unable to request bluetooth permission. Please setup bluetooth printer on POS.")
                }else{
                    val permissions = arrayOf(
                         Manifest.permission.BLUETOOTH,
                         Manifest.permission.BLUETOOTH_ADMIN,
                         Manifest.permission.BLUETOOTH_CONNECT,
                         Manifest.permission.ACCESS_FINE_LOCATION)
                    ActivityCompat.requestPermissions(activity, permissions, Const.REQUEST_CODE.BLUETOOTH_PERMISSION)
                }

                return null
            }
        }

        // If Bluetooth is off the user is asked to enable it and null is returned; outside an
        // Activity the intent needs FLAG_ACTIVITY_NEW_TASK to start.
        if (!mBluetoothAdapter.isEnabled) {
            val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            val activity = context as? Activity
            if(activity == null){
                enableBT.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(enableBT)
            }else{
                activity.startActivityForResult(enableBT, REQUEST_ENABLE_BT)
            }

            return null
        }

        val devices: Set<BluetoothDevice> = mBluetoothAdapter.bondedDevices
        val printerList = ArrayList<BluetoothDevice>()

        // Only bonded devices whose major class is IMAGING count as printers; when several match,
        // the first one in the set's iteration order is used.
        for (device in devices) {
            val majorDeviceClass = device.bluetoothClass.majorDeviceClass
            if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                printerList.add(device)

            }
        }

        if (printerList.isEmpty()) {
            AlertHelper.toast(context, "No bluetooth printer attached")
            return null
        }

        return printerList[0]
    }

    /**
     * Searches again on every call, so it picks up permission or pairing changes made since the
     * last search.
     */
    fun connectToPrinter(context: Context): Boolean {
        mPrinter = findPrinter(context)
        return mPrinter != null
    }

    fun isPrinterConnected(): Boolean {
        return mPrinter != null
    }

}
