/*
 * Routes print jobs to the printer type configured for invoices or, for any other printType, for
 * barcodes, and hands them to the Sunmi, USB, Bluetooth or network managers or to PDF and WhatsApp
 * sharing. For device printers, connectToPrinter must run before print, because print does not
 * connect by itself; connectAndPrint does both in that order and then sends the cut characters.
 * List printing sends a clear-cache command before each chunk, pauses between chunks and ends with
 * the cut characters.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.content.Context

import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.models.Order

object BasePrinterManager {

    /**
     * Any printType other than "invoice" uses the barcode printer setting.
     */
    private fun getPrinterType(printType: String): String {
        return if(printType == "invoice") ConfigManager.getPrinterTypeForInvoice() else ConfigManager.getPrinterTypeForBarcode()
    }

    fun connectAndPrint(context: Context, contents: ByteArray, printType: String){
        // Network mode sends to the network IP set for printType. An empty IP skips printing
        // silently, and no cut characters are sent.
        if(getPrinterType(printType) == "Network"){
            val ip = if(printType == "invoice") ConfigManager.getNetworkInvoicePrinterIp() else ConfigManager.networkBarcodePrinterIp
            if(ip.isNotEmpty())
                PortPrinterManager.print(contents, ip)
            return
        }

        connectToPrinter(context, printType)
        print(context, contents, printType)
        sendCutChars(context, printType)
    }

    private fun sendCutChars(context: Context, printType: String): Boolean {
        // A positive cut delay pauses before the cut characters go out; zero or a negative value
        // sends them at once.
        ConfigManager.getPrinterCutDelay().takeIf { it > 0 }?.also { Thread.sleep(it) }
        return print(context, Const.Print.PRINT_CUT_CHARS, printType)
    }

    fun connectToPrinter(context: Context, printType: String): Boolean{
        // Types with no device connection, such as Network, PDF or WhatsApp, fall to else and
        // count as connected.
        return when (getPrinterType(printType)) {
            "Sunmi" -> SunmiPrinterManager.connectToPrinter(context)
            "USB" -> UsbPrinterManager.connectToPrinter(context, printType)
            "Bluetooth" -> BluetoothPrinterManager.connectToPrinter(context)
            else -> true
        }
    }

    fun isPrinterConnected(printType: String): Boolean {
        return when (getPrinterType(printType)) {
            "Sunmi" -> SunmiPrinterManager.isPrinterConnected()
            "USB" -> UsbPrinterManager.isPrinterConnected()
            "Bluetooth" -> BluetoothPrinterManager.isPrinterConnected()
            else -> true
        }
    }

    /**
     * generateInvoice does not connect first, so for the Bluetooth type an earlier
     * connectToPrinter, for example through isPrinterReadyForInvoice, must have stored the device.
     */
    fun generateInvoice(context: Context, contents: List<ByteArray>, order: Order?, duplicate: Boolean, buyback: Boolean): Boolean{
        when(ConfigManager.getPrinterTypeForInvoice()){
            "PDF", "Whatsapp" -> {
                if(order == null) return false
                // WhatsApp uses only the first chunk; an empty list passes null, which
                // shareInvoice turns into false.
                return shareInvoice(context, order, contents.takeIf { it.isNotEmpty() }?.get(0), duplicate, buyback)
            }
            "Network" -> {
                val ip = ConfigManager.getNetworkInvoicePrinterIp()
                if(ip.isEmpty()) return false
                // Network invoices get the whole list in one call, with no clear-cache command and
                // no cut characters.
                PortPrinterManager.print(contents, ip)
                return true
            }
        }
        return print(context, contents, "invoice")
    }

    fun print(context: Context, contents: List<ByteArray>, printType: String): Boolean {
        contents.forEach { byteArray ->
            print(context, Const.Print.CLEAR_CACHE, printType)
            if(!print(context, byteArray, printType)) return false
            PrintFormatManager.getSegmentSleepTime().takeIf { it > 0 }?.also { Thread.sleep(it) }
        }
        return sendCutChars(context, printType)
    }

    /**
     * True means the bytes were handed to a manager; the Bluetooth, USB and Sunmi calls return no
     * checked result, so their failures still give true.
     */
    fun print(context: Context, content: ByteArray, printType: String): Boolean {
        when (getPrinterType(printType)) {
            "Network" -> {
                val ip = if(printType == "invoice") ConfigManager.getNetworkInvoicePrinterIp() else ConfigManager.networkBarcodePrinterIp
                if(ip.isEmpty()) return false
                PortPrinterManager.print(content, ip)
            }
            "Bluetooth" -> BluetoothPrinterManager.print(context, content)
            "USB" -> UsbPrinterManager.print(context, content)
            "Sunmi" -> SunmiPrinterManager.print(content)
            else -> return false
        }
        return true
    }

    private fun shareInvoice(context: Context, order: Order, content: ByteArray?, duplicate: Boolean = false, buyback:Boolean = false): Boolean {
        // Reads the invoice type again; any type other than WhatsApp or PDF returns false.
        when(ConfigManager.getPrinterTypeForInvoice()){
            "Whatsapp" -> {
                if(content == null) return false
                WhatsappPrinterManager.print(context, content, order)
            }
            "PDF" -> PdfSharePrinterManager.print(context, order, duplicate, buyback)
            else -> return false
        }
        return true
    }

    fun isPrinterReadyForInvoice(context: Context): Boolean {
        // The application context is never an Activity, so for a Bluetooth printer this path
        // cannot show the permission request and starts the enable screen as a new task.
        val applicationContext = context.applicationContext
        return connectToPrinter(applicationContext, "invoice") && isPrinterConnected("invoice")
    }

}
