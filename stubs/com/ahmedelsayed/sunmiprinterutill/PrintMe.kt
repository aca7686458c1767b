// Stand-in for the Sunmi printer util (com.ahmedelsayed.sunmiprinterutill), which the registry does
// not serve. Device stand-in: no Sunmi printer service exists here, so the printer never connects
// and text sent to it is not printed.
package com.ahmedelsayed.sunmiprinterutill

import android.content.Context

class PrintMe(private val context: Context) {
    val aidlUtil = AidlUtil()

    /** Nothing is printed: no printer is connected. */
    fun sendTextToPrinter(text: String, size: Float, isBold: Boolean, isUnderLine: Boolean, align: Int) {}
}

class AidlUtil {
    /** There is no Sunmi printer service to bind to, so the connection stays down. */
    fun connectPrinterService(context: Context) {}

    val isConnect: Boolean
        get() = false
}
