/*
 * Runs an end-of-day checklist as a chain of steps in a fixed order: sync sales, print sales
 * summary, print item summary, print shift summary, clear synced sales logs, lock the salesperson,
 * then close the shift. Each of the first five steps reads its checkbox. An unchecked step passes
 * straight to the next. A checked step invokes its callback, shows a progress bar, and waits a
 * fixed delay on a Timer thread before moving back to the UI thread to mark itself done and call
 * the next step. The delays are fixed and do not depend on when the callbacks finish.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.runOnUiThread

/**
 * The six non-null callbacks are fixed at construction. onCloseShiftRequest is a nullable var, so
 * it can be assigned after the dialog is built, and it is only read when the chain reaches its
 * last step.
 */
class DayCloseChecklistDialog(context: Context,
                              private val onSyncSalesRequest: () -> Unit,
                              private val onPrintSalesSummaryRequest: () -> Unit,
                              private val onPrintItemSummaryRequest: () -> Unit,
                              private val onPrintShiftSummaryRequest: () -> Unit,
                              private val onClearSyncedSalesLogsRequest: () -> Unit,
                              private val onLockSalespersonRequest: () -> Unit,
                              var onCloseShiftRequest: (() -> Unit)? = null
) :
        Dialog(context){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_day_close)

        // The layout is set after setContentView. The width wraps its content in landscape and
        // fills the screen in portrait, and the height always wraps.
        window?.setLayout(if(Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT
        else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setCanceledOnTouchOutside(true)
        setListeners()
    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btClose).setOnClickListener {
            dismiss()
        }

        // The button is greyed and set to loading, and nothing in this class resets it, so the
        // button shows that the chain has started.
        findViewById<WelroliaButton>(R.id.btSubmit).setOnClickListener {
            findViewById<WelroliaButton>(R.id.btSubmit).setLoading(true)
            findViewById<WelroliaButton>(R.id.btSubmit).setBackgroundResource(R.drawable.button_bg_grey)
            syncSalesToCloud()
        }
    }

    /**
     * This is the first step of the chain. Every step either calls the next one directly or calls
     * it from a timer callback, so the order above cannot change.
     */
    private fun syncSalesToCloud() {
        if(!findViewById<AppCompatCheckBox>(R.id.cbSyncSalesCloud).isChecked) {
            printSalesSummary()
        }
        else {
            //Sync Sales to Cloud
            findViewById<ProgressBar>(R.id.progressSalesSync).visibility = View.VISIBLE
            onSyncSalesRequest.invoke()
            // TimerTask.run executes on the Timer's background thread, so all view changes and the
            // next step are posted to the main thread through runOnUiThread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressSalesSync).visibility = View.INVISIBLE
                        // The checkbox is read again when the timer fires. If the user unchecked
                        // it during the delay, the status text stays hidden, but the chain still
                        // goes on.
                        if (findViewById<AppCompatCheckBox>(R.id.cbSyncSalesCloud).isChecked) {
                            findViewById<AppCompatTextView>(R.id.statusSalesSync).visibility = View.VISIBLE
                        }
                        printSalesSummary()
                    }
                }
            }, 3000)
        }
    }

    private fun printSalesSummary() {
        if(!findViewById<AppCompatCheckBox>(R.id.cbPrintSalesSummaryReport).isChecked) {
            printItemSummary()
        }
        else {
            findViewById<ProgressBar>(R.id.progressSalesSummary).visibility = View.VISIBLE
            onPrintSalesSummaryRequest.invoke()
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressSalesSummary).visibility = View.INVISIBLE
                        if(findViewById<AppCompatCheckBox>(R.id.cbPrintSalesSummaryReport).isChecked) {
                            findViewById<AppCompatTextView>(R.id.statusSalesSummaryReport).visibility = View.VISIBLE
                        }
                        printItemSummary()
                    }
                }
            }, 3000)
        }
    }

    private fun printItemSummary() {
        if(!findViewById<AppCompatCheckBox>(R.id.cbPrintItemSummaryReport).isChecked) {
            printShiftSummary()
        }
        else {
            findViewById<ProgressBar>(R.id.progressItemSummary).visibility = View.VISIBLE
            onPrintItemSummaryRequest.invoke()
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressItemSummary).visibility = View.INVISIBLE
                        if(findViewById<AppCompatCheckBox>(R.id.cbPrintItemSummaryReport).isChecked) {
                            findViewById<AppCompatTextView>(R.id.statusItemSummaryReport).visibility = View.VISIBLE
                        }
                        printShiftSummary()
                    }
                }
            }, 3000)
        }
    }

    private fun printShiftSummary() {
        if(!findViewById<AppCompatCheckBox>(R.id.cbPrintShiftSummaryReport).isChecked) {
            clearSalesLog()
        }
        else {
            findViewById<ProgressBar>(R.id.progressShiftSummary).visibility = View.VISIBLE
            onPrintShiftSummaryRequest.invoke()
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressShiftSummary).visibility = View.INVISIBLE
                        if(findViewById<AppCompatCheckBox>(R.id.cbPrintShiftSummaryReport).isChecked) {
                            findViewById<AppCompatTextView>(R.id.statusShiftSummaryReport).visibility = View.VISIBLE
                        }
                        clearSalesLog()
                    }
                }
            }, 3000)
        }
    }

    private fun clearSalesLog() {
        if(!findViewById<AppCompatCheckBox>(R.id.cbClearSalesLog).isChecked) {
            lockSalesperson()
        }
        else {
            findViewById<ProgressBar>(R.id.progressClearSalesLog).visibility = View.VISIBLE
            onClearSyncedSalesLogsRequest.invoke()
            // This step waits 2000 ms, while the others wait 3000 ms. With all five boxes checked,
            // the delays add up to 4×3000 + 2000 + 3000 = 17000 ms before closeShift runs. With
            // none checked, closeShift runs after the 3000 ms lock delay.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        findViewById<ProgressBar>(R.id.progressClearSalesLog).visibility = View.INVISIBLE
                        if(findViewById<AppCompatCheckBox>(R.id.cbClearSalesLog).isChecked) {
                            findViewById<AppCompatTextView>(R.id.statusClearSalesReport).visibility = View.VISIBLE
                        }
                        lockSalesperson()
                    }
                }
            }, 2000)
        }
    }

    /**
     * This step has no checkbox, so it runs on every submit and always waits 3000 ms before the
     * shift is closed.
     */
    private fun lockSalesperson() {
        onLockSalespersonRequest.invoke()
        Timer().schedule(object : TimerTask() {
            override fun run() {
                context.runOnUiThread {
                    closeShift()
                }
            }
        }, 3000)
    }

    private fun closeShift() {
        // If no close-shift callback was assigned, the chain ends here with no effect. The dialog
        // is not dismissed by this step.
        onCloseShiftRequest?.invoke()
    }
}
