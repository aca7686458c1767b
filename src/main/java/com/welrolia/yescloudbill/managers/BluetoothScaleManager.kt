/*
 * Polls a paired Bluetooth scale over a serial RFCOMM link and publishes its readings to
 * listeners. init or restartWeightReading looks up the address saved in ConfigManager among the
 * bonded devices and starts a ReaderThread. That thread repeatedly calls
 * readWeightFromBluetoothDevice, which connects, reads one chunk, parses its first line as a
 * number and closes. setWeight stores each reading and sends a default notification. It sends
 * NOTIFICATION_TYPE_STABLE_WEIGHT when a value repeats and differs from the last stable one. The
 * device, thread and weight fields are volatile because the reader thread writes them while other
 * threads read them.
 */
package com.welrolia.yescloudbill.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.utils.posscale.ThreadUtils
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

object BluetoothScaleManager: BaseManager() {
    private const val TAG = "BluetoothScaleManager"
    private const val REQUEST_ENABLE_BT = 1
    /**
     * With 1, one reading equal to the previous one is enough to count as stable.
     */
    private const val STABLE_WEIGHT_REPEATED_TIMES = 1
    const val NOTIFICATION_TYPE_STABLE_WEIGHT = 1

    @Volatile private var mReaderThread: ReaderThread? = null;
    @Volatile private var mScale: BluetoothDevice? = null;
    @Volatile private var mWeight: Float? = null;
    private var mStableWeight: Float? = null
    private var mStableWeightRepeatCount: Int = 0

    @SuppressLint("MissingPermission")
    fun init(activity: Activity){
        startWeightReading(activity)
    }

    /**
     * interrupt() does not wait, so the previous thread may finish its current cycle while the new one starts.
     */
    fun restartWeightReading(activity: Activity){
        stopWeightReading()
        startWeightReading(activity)
    }

    private fun stopWeightReading() {
        mReaderThread?.interrupt()
        mReaderThread = null
    }

    @SuppressLint("MissingPermission")
    private fun startWeightReading(activity: Activity) {
        // A live reader blocks a second one; restartWeightReading clears the reference first, so
        // this check then passes.
        if (mReaderThread?.isAlive == true) return
        // With no saved scale, or with the saved one not among the bonded devices, mScale becomes
        // null and no thread starts.
        mScale = findScale(activity)
        if (null != mScale) {
            mReaderThread = ReaderThread()
            mReaderThread!!.start()
        }
    }

    @SuppressLint("MissingPermission")
    fun readWeightFromBluetoothDevice(){
        // Reading the field once into a local keeps the device fixed for this call even if
        // setSelectedScale runs meanwhile.
        val scale = mScale ?: return

        // UUID of the serial port profile (SPP)
        val sppUUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        // Create a socket to connect to the Bluetooth device
        val socket: BluetoothSocket? = try { scale.createRfcommSocketToServiceRecord(sppUUID) } catch (e: IOException) { e.printStackTrace(); null }

        if (null == socket) {
            Log.d(TAG, "Socket creation failed")
            return
        }

        try {
            // Connect to the Bluetooth device
            socket.connect()

            // Get input stream
            val inputStream: InputStream = socket.inputStream

            // Read data from the scale
            val buffer = ByteArray(8192)
            // read blocks until bytes arrive and returns whatever is available, up to 8192; -1
            // means the stream ended, and then nothing is stored.
            val bytesRead: Int = inputStream.read(buffer)

            if (bytesRead != -1) {
                // Extract the weight from the data
                val weight = extractWeightFromData(buffer, bytesRead)
                // Text that is not a number leaves the previous weight unchanged and sends no
                // notification.
                if(null != weight) setWeight(weight)
            }

        } catch (e: IOException) {
            // Handle connection or data reading exceptions
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Close the socket
            try {
                // Closing in finally runs after both success and failure, so each cycle opens a
                // fresh connection.
                socket.close()
            } catch (closeException: IOException) {
                closeException.printStackTrace()
            }
        }
    }

    private fun extractWeightFromData(buffer: ByteArray, bytesRead: Int): Float? {
        // Convert the byte buffer to a string
        val dataString = String(buffer.copyOfRange(0, bytesRead), StandardCharsets.UTF_8)
        // Only the first line counts: "12.5\r\n" gives 12.5 because lines() splits on \r\n, while
        // "12.5kg" or an empty first line gives null.
        return dataString.lines()[0].toFloatOrNull()
    }

    fun getStableWeight(): Float? = mStableWeight

    fun getWeight(): Float? = mWeight

    fun getSelectedScale(): BluetoothDevice? = mScale

    fun setSelectedScale(scale: BluetoothDevice){
        mScale = scale
    }

    /**
     * A changed reading resets the repeat count, and an equal one raises it. Example: 5.0 then 5.0
     * brings the count to 1, which meets STABLE_WEIGHT_REPEATED_TIMES, so 5.0 becomes stable and
     * the count resets. A third 5.0 raises the count again but sends no stable notification, since
     * it equals mStableWeight.
     */
    private fun setWeight(weight: Float){
        if(mWeight != weight) mStableWeightRepeatCount = 0
        else {
            mStableWeightRepeatCount++
            if(mStableWeightRepeatCount >= STABLE_WEIGHT_REPEATED_TIMES && mStableWeight != weight){
                mStableWeightRepeatCount = 0
                mStableWeight = weight
                notifyAllListeners(NOTIFICATION_TYPE_STABLE_WEIGHT)
            }
        }
        mWeight = weight
        // The default notification goes out for every parsed reading, even an unchanged one, and
        // after any stable notification.
        notifyAllListeners()
    }

    @SuppressLint("MissingPermission")
    fun findScales(activity: Activity): List<BluetoothDevice>?{
        // getDefaultAdapter returns null on devices without Bluetooth.
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if(bluetoothAdapter == null){
            AlertHelper.toast(activity, "No Bluetooth adapter found")
            return null
        }

        // On Android 12 and later without the needed permissions, it asks for them and returns
        // null; the scale list comes only from a later call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
        ){
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                Const.REQUEST_CODE.BLUETOOTH_PERMISSION
            )
            return null
        }

        // With Bluetooth off, it asks the user to turn it on, with the answer sent to the activity
        // under REQUEST_ENABLE_BT, and this call still returns null.
        if(!bluetoothAdapter.isEnabled){
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return null
        }

        val pairedDevices: MutableSet<BluetoothDevice> = bluetoothAdapter.bondedDevices
        // A scale is taken to be any bonded device whose major class is UNCATEGORIZED, so other
        // uncategorized paired devices are listed too.
        val scales = pairedDevices.filter { it.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED }

        if (scales.isEmpty()) {
            AlertHelper.toast(activity, "No bluetooth scale connected")
            return null
        }

        return scales
    }

    private fun findScale(activity: Activity): BluetoothDevice?{
        // An empty saved address means no scale was chosen, so no lookup runs and no permission or
        // enable prompt appears.
        if(ConfigManager.selectedBluetoothScale.isEmpty()) return null
        val scales = findScales(activity)
        // The match is by the device's MAC address as saved in ConfigManager.
        return scales?.find { it.address == ConfigManager.selectedBluetoothScale }
    }

    /**
     * It keeps no device of its own: every cycle uses whichever scale mScale holds at that moment.
     */
    class ReaderThread: Thread(){
        override fun run() {
            // Each pass is one connect-read-close cycle followed by a 100 ms pause. safeSleep swallows
            // an interrupt, so a reader that is no longer the current one also stops.
            while(!interrupted() && !isInterrupted && mReaderThread === this){
                readWeightFromBluetoothDevice()
                ThreadUtils.safeSleep(100)
            }
        }
    }
}
