/*
 * Holds one PrintMe instance for the Sunmi printer, created only when the invoice printer type is
 * configured as "Sunmi"; until then print does nothing and connectToPrinter and isPrinterConnected
 * return false.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.content.Context
import com.ahmedelsayed.sunmiprinterutill.PrintMe
import com.welrolia.yescloudbill.managers.ConfigManager

object SunmiPrinterManager {

    private var mPrintMe: PrintMe? = null

    fun initialiseIfSunmiPrinter(context: Context) {
        if (ConfigManager.printerTypeForInvoice != "Sunmi") { return }
        initialise(context)
    }

    private fun initialise(context: Context) {
        mPrintMe = PrintMe(context)
        mPrintMe?.sendTextToPrinter("Sunmi connected", 23F, true, false, 1)
    }

    fun print(content: ByteArray) {
        // Bytes are decoded as UTF-8 and sent with the same size and flags as the connection test
        // line.
        val printMe = mPrintMe ?: return
        printMe.sendTextToPrinter(String(content), 23F, true, false, 1)
    }

    fun connectToPrinter(context: Context): Boolean {
        val printMe = mPrintMe ?: return false
        printMe.aidlUtil.connectPrinterService(context)
        return true
    }

    fun isPrinterConnected(): Boolean {
        return mPrintMe?.aidlUtil?.isConnect ?: false
    }

}
