/*
 * Turns barcodes from the camera or from a hardware scanner sending key events into cart actions.
 * Keystrokes are gathered in two buffers: one for plain codes that finish when typing pauses, and
 * one for batch codes ending in '$'. A listener, if set, takes every finished code instead of the
 * cart. Plain codes add the single matching item or open a picker when several match, and batch
 * codes give a PLU and a weighed quantity.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.view.KeyEvent
import com.google.zxing.integration.android.IntentIntegrator
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.views.activities.BaseActivity
import com.welrolia.yescloudbill.views.dialogs.ListItemsDialog
import org.jetbrains.anko.runOnUiThread
import java.util.Date
import java.util.Timer
import java.util.TimerTask

object ScannerManager {

    private var mBatchBarCode = ""
    private var mEanCode = ""
    private var mEanCodeLastRead: Date? = null

    interface Listener {
        fun onNewCode(code: String)
    }

    private var mListener: Listener? = null

    fun setListener(listener: Listener) {
        mListener = listener
    }

    /**
     * Clears only when the caller is the current listener, so a stale screen cannot remove a newer
     * one's listener.
     */
    fun removeListener(listener: Listener): Boolean {
        if (listener == mListener) {
            mListener = null
            return true
        }

        return false
    }

    fun scanCodeUsingCamera(activity: BaseActivity) {
        IntentIntegrator(activity).let {
            it.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)

            it.setPrompt("Scan now")
            it.setOrientationLocked(false)
            it.setBeepEnabled(true)
            it.setBarcodeImageEnabled(true)

            it.initiateScan()
        }
    }

    fun handleCode(context: Context, code: String) {
        if (mListener != null) {
            mListener?.onNewCode(code)
            return
        }

        handleCodeForCarting(context, code)
    }

    private fun handleCodeForCarting(context: Context, code: String) {
        // Camera text for batch codes is split into lines and each has its first and last
        // character dropped before parsing, so a line of fewer than 2 characters is skipped.
        if (code.startsWith('$')) {
            code.split("\n").forEach {
                if (it.length < 2) return@forEach
                val barCode = it.substring(1, it.length - 1)
                handleBatchCode(context, barCode)
            }

            return
        }

        handleScannerCode(context, code)
    }

    fun handleScannerCode(context: Context, ean: String) {
        // Get item list for given code
        val items = ItemManager.getItemsFromCode(ean)

        // No match adds nothing and shows no message.
        if (items.size > 1) {
            // If more than one item found for the code

            ListItemsDialog(context).apply {
                loadData(ean)
                show()
            }
        } else if (items.size == 1) {
            // If one item found, add it to cart

            try {
                CartManager.addToCart(items[0])
            } catch (e: Exception) {
                AlertHelper.toast(context, e.localizedMessage ?: "Error adding to cart")
            }
        }
    }

    private fun handleBatchCode(context: Context, batchBarCode: String) {
        try {
            val plu = batchBarCode
                .substring(0, 4).toInt()
            // For "123402500": plu is 1234, and qty is 500 / 1000 + 2 = 2.5.
            var qty = batchBarCode
                .substring(6, 9).toInt() / 1000f +
                    batchBarCode.substring(4, 6).toInt()

            // For a 16 character code ending in "01250", qty falls by 1 + 250 / 1000 = 1.25.
            if (batchBarCode.length == 16) {
                qty -= batchBarCode
                    .substring(10, 12).toInt() +
                        batchBarCode
                            .substring(12, 15).toInt() / 1000f
            }

            val item = ItemManager.getItemFromPlu(plu)

            if (item == null) {
                AlertHelper.toast(context, "In-valid item code found")
                return
            }

            CartManager.addToCart(item, qty)
        } catch (e: Exception) {
            // Covers short or non-numeric codes, which make substring or toInt throw.
            AlertHelper.toast(context, e.localizedMessage)
        }
    }

    fun onKeyDown(context: Context, keyCode: Int, event: KeyEvent) {
        val c = event.unicodeChar.toChar()

        /**
         * Batch barcodes end with a '$' and are 9 or 16 characters long.
         * The first 4 digits are the PLU, the next 5 the quantity
         * (2 integer and 3 decimal digits). In a 16 character code the
         * characters at index 10 to 14 hold a quantity, in the same
         * layout, that is subtracted.
         */
        if (c == '$') {
            // Batch barcode is ending
            val barCode = mBatchBarCode.trim()

            if (barCode.length == 9 || barCode.length == 16)
                handleBatchCode(context, barCode)
            else if (barCode.isNotEmpty())
                AlertHelper.toastOnUiThread(
                    context,
                    "In-valid barcode '${barCode.trim()}'"
                )

            mBatchBarCode = ""
            mEanCode = ""

            return
        } else if (!(c.isDigit() || c.isLetter() || c == '&'))
            return


        // Handle scanner barcode
        if (c != '&') {
            // A gap of over 100 ms starts a new code, since a scanner sends keys faster than that.
            if (mEanCodeLastRead != null &&
                (Date().time - mEanCodeLastRead!!.time) > 100
            ) {
                mEanCode = ""
                mBatchBarCode = ""
            }

            mEanCodeLastRead = Date()

            // An EAN is at most 13 digits, so a 14th character starts a new code.
            mEanCode = if (mEanCode.length >= 13) c.toString()
            else mEanCode + c

            // Each key schedules a check, and only the last one of a burst sees mEanCode
            // unchanged.
            BarcodeHandler(context, mEanCode).schedule()
        }

        // '&' goes only into the batch buffer; past 16 characters the buffer restarts.
        mBatchBarCode = if (mBatchBarCode.length > 16) c.toString()
        else mBatchBarCode + c
    }

    /**
     * Treats a code as complete when no further key arrives within 110 ms, a little over the 100
     * ms gap rule.
     */
    class BarcodeHandler(
        val context: Context,
        val code: String
    ) {
        fun schedule() {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Each check uses its own Timer, which is cancelled so its thread ends after
                    // the single run.
                    timer.cancel()
                    if (mEanCode == code) {
                        // The TimerTask runs on the Timer's thread, but the dialog and cart need
                        // the UI thread.
                        context.runOnUiThread {
                            handleScannerCode(context, code)
                        }
                    }
                }
            }, 110)
        }
    }
}
