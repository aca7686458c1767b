/*
 * Finds attached USB devices with at least one interface of class 7, keeps one as the current
 * printer and sends bytes to it in a single bulk transfer. connectToPrinter must run before print:
 * it picks the printer configured for the print type, or else the first one found, and stores it
 * and its first matching interface in shared fields that print reads. These fields stay set while
 * permission is still pending, so isPrinterConnected only tells that a printer was chosen.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ConfigManager

object UsbPrinterManager : BaseManager() {

    private var mPrinter: UsbPrinter? = null

    private var mPrinterInterface: UsbInterface? = null

    /**
     * Returns null when the USB service or device list is unavailable, and an empty list when no
     * device has a class 7 interface; each printer keeps every matching interface of its device.
     */
    fun getUsbPrinters(context: Context): List<UsbPrinter>? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        val deviceList = usbManager.deviceList ?: return null
        return deviceList.map {
            it.value
        }.mapNotNull {
            val printerInterfaces = getPrinterInterfaces(it)
            when (printerInterfaces.isEmpty()) {
                true -> null
                else -> UsbPrinter(it, printerInterfaces)
            }
        }
    }

    private fun getDeviceInterfaces(device: UsbDevice): List<UsbInterface> {
        return (0 until device.interfaceCount).map {
            device.getInterface(it)
        }
    }

    private fun getPrinterInterfaces(device: UsbDevice): List<UsbInterface> {
        return getDeviceInterfaces(device).filter {
            it.interfaceClass == 7
        }
    }

    /**
     * The stored id is compared with the device id as text; a null or unmatched id falls back to
     * the first printer, and null comes back only when there are no printers.
     */
    private fun getPrinterByIdOrDefault(context: Context, selectedPrinterId: String?): UsbPrinter? {
        val printers =  getUsbPrinters(context)
        return printers?.firstOrNull {
            it.device.deviceId.toString() == selectedPrinterId
        } ?: printers?.firstOrNull()
    }

    fun connectToPrinter(context: Context, printType: String): Boolean {
        val printer = getPrinterByIdOrDefault(
            context,
            when (printType) {
                "invoice" -> ConfigManager.selectedUsbPrinterIdForInvoice
                else -> ConfigManager.selectedUsbPrinterIdForBarcode
            }
        )
        if (printer == null) {
            mPrinter = null
            mPrinterInterface = null
            return false
        }

        mPrinter = printer
        // getUsbPrinters drops devices without a matching interface, so index 0 always exists
        // here.
        mPrinterInterface = printer.interfaces[0]

        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // Without permission a system request is made and false is returned, but the printer stays
        // stored, so a later call after access is granted returns true.
        if (!usbManager.hasPermission(printer.device)) {
            usbManager.requestPermission(printer.device, null)
            return false
        }

        return true
    }

    fun isPrinterConnected(): Boolean {
        return mPrinter != null
    }

    /**
     * Opens the device anew on each call, claims the stored interface with force set, writes all
     * of content in one bulk transfer with a 10000 ms timeout and then closes the connection. It
     * returns false only when no printer, endpoint or connection is available; exceptions are
     * shown as toasts.
     */
    fun print(context: Context, content: ByteArray): Boolean {
        val printer = mPrinter
        val printerInterface = mPrinterInterface
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        var usbDeviceConnection: UsbDeviceConnection? = null

        if (printer == null || printerInterface == null || usbManager == null) {
            AlertHelper.toastOnUiThread(context,"Sorry, Unable to connect to your printer.")
            return false
        }

        try {
            val usbEndpoint = getOutputEndPointOfPrinter(printerInterface)

            if (usbEndpoint == null) {
                AlertHelper.toast(context,"Sorry, Unable to locate output end point of your printer")
                return false
            }

            usbDeviceConnection = usbManager.openDevice(printer.device)

            if (usbDeviceConnection == null) {
                AlertHelper.toast(context,"Sorry, Unable to connect to your printer")
                return false
            }

            usbDeviceConnection.claimInterface(printerInterface, true)

            usbDeviceConnection.bulkTransfer(
                usbEndpoint,
                content,
                content.size,
                10000
            )
        } catch (e: Exception) {
            e.printStackTrace()
            AlertHelper.toast(context, e.localizedMessage)
        }

        // Closing sits outside the try so that a connection opened before an exception is still
        // closed.
        if (usbDeviceConnection != null) {
            try {
                usbDeviceConnection.close()
            } catch (e: Exception) {
                e.printStackTrace()
                AlertHelper.toast(context, e.localizedMessage)
            }
        }

        return true
    }

    /**
     * Picks the first endpoint whose direction is host to device; null makes print stop before
     * opening the device.
     */
    private fun getOutputEndPointOfPrinter(printerInterface: UsbInterface): UsbEndpoint? {
        return (0 until printerInterface.endpointCount).map {
            printerInterface.getEndpoint(it)
        }.firstOrNull {
            it.direction == UsbConstants.USB_DIR_OUT
        }
    }

    data class UsbPrinter(val device: UsbDevice, val interfaces: List<UsbInterface>) {
        override fun toString(): String {
            // Product and manufacturer names are read only from API 21 on; older systems, or a
            // missing product name, show the device name.
            return when (Build.VERSION.SDK_INT >= 21) {
                true -> "${device.productName ?: device.deviceName} (${device.manufacturerName})"
                else -> device.deviceName
            }
        }
    }

}
