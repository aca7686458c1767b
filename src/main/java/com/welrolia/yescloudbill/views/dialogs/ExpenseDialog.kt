/*
 * Shows a dialog for recording an expense, where the amount and tenders come from an embedded
 * PaymentFragment and the description from a text field. The fragment reports totals through
 * onChangeTotalPayment, which stores them and refreshes the amount label. Submit checks both
 * inputs and passes them to ExpenseManager.createExpense. On success a message shows, and after
 * two seconds the dialog closes and resets through clearInputs. On failure the error shows and
 * Submit is enabled again for a retry.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ExpenseManager
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.readableFormat
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.fragments.PaymentFragment
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.runOnUiThread

class ExpenseDialog(context: Context) : Dialog(context), PaymentFragment.Listener {

    /**
     * Latest total reported by PaymentFragment, shown in the amount label and sent as the expense
     * amount; 0 until the fragment reports.
     */
    private var mTotalPayment: Float = 0f
    /**
     * Tender breakdown that goes with mTotalPayment; it is replaced as a whole on each fragment
     * update.
     */
    private var mTenders: List<Tender> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_expense)
        (findViewById<FragmentContainerView>(R.id.fragmentPaymentModesOnExpense).getFragment<PaymentFragment>()).setListener(this)
        window?.setLayout(
            if (Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(false)
        setListeners()
        populateData()
    }

    private fun populateData() {
        findViewById<AppCompatTextView>(R.id.etExpenseAmount).text = mTotalPayment.readableFormat()
    }

    private fun setListeners() {
        // Dismisses and then resets state, so reopening the same instance starts with a zero total
        // and an empty description.
        findViewById<WelroliaButton>(R.id.btClose).setOnClickListener {
            dismiss()
            clearInputs()
        }
        findViewById<WelroliaButton>(R.id.btSubmit).setOnClickListener {
            // Submit is disabled first so repeated taps cannot start duplicate createExpense
            // calls; the invalid-amount and empty-description paths, the failure callback and
            // clearInputs enable it again.
            findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = false
            // Negative totals are rejected as well as zero.
            if (mTotalPayment <= 0) {
                findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).visibility = View.INVISIBLE
                findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
                showMessage(context.getString(R.string.string_amount_should_not_be_zero))
                return@setOnClickListener
            }
            // Only the empty string is rejected, so a description of just spaces still passes.
            val description = findViewById<TextInputEditText>(R.id.etExpenseDescription).text.toString()
            if (description == "") {
                findViewById<TextInputEditText>(R.id.etExpenseDescription).error = context.getString(R.string.string_should_not_be_empty)
                findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
                return@setOnClickListener
            }
            // Hides the previous status text while the request runs; showMessage makes it visible
            // again with the result.
            findViewById<AppCompatTextView>(R.id.tvCreateExpenseStatus).visibility = View.INVISIBLE
            // Tenders with an amount of exactly 0f are dropped, so cash 500 and card 0 sends only
            // the cash tender. The date is the moment of submission.
            createExpense(
                mTotalPayment,
                tenders = mTenders.filterNot { it.amount == 0f },
                date = Date(),
                description = description
            )
        }
    }

    /**
     * Runs on the UI thread so it can be called from background callbacks. It resets stored totals
     * and the visible fields, then notifies ExpenseManager listeners once the reset is done.
     */
    internal fun clearInputs() {
        context.runOnUiThread {
            mTotalPayment = 0f
            mTenders = emptyList()
            findViewById<TextInputEditText>(R.id.etExpenseDescription).setText("")
            findViewById<AppCompatTextView>(R.id.tvCreateExpenseStatus).text = ""
            findViewById<AppCompatTextView>(R.id.tvCreateExpenseStatus).visibility = View.VISIBLE
            findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
            ExpenseManager.notifyAllListeners()
        }
    }

    private fun showMessage(message: String, closeAfterMessage: Boolean = false) {
        // An empty message is ignored, so a failure with an empty text only re-enables Submit.
        if (message == "") return
        context.runOnUiThread {
            findViewById<AppCompatTextView>(R.id.tvCreateExpenseStatus).text = message
            findViewById<AppCompatTextView>(R.id.tvCreateExpenseStatus).visibility = View.VISIBLE
        }
        if (!closeAfterMessage) return
        // Each call with closeAfterMessage creates its own Timer. Its task runs off the UI thread,
        // so dismiss and clearInputs are posted back to it.
        Timer().schedule(
            object : TimerTask() {
                override fun run() {
                    context.runOnUiThread {
                        dismiss()
                        clearInputs()
                    }
                }
            },
            2000
        )
    }

    private fun createExpense(amount: Float, tenders: List<Tender>, date: Date, description: String) {
        ExpenseManager.createExpense(
            context,
            amount,
            tenders,
            date,
            description,
            { showMessage(context.getString(R.string.string_expense_created_successfully), closeAfterMessage = true) },
            {
                // Re-enabled here because only the failure path should allow a resubmit. On
                // success, clearInputs does it after the dialog closes.
                context.runOnUiThread { findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true }
                showMessage(it)
            }
        )
    }

    /**
     * Callback from PaymentFragment whenever its payment entries change.
     */
    override fun onChangeTotalPayment(totalPayment: Float, tenders: List<Tender>) {
        mTotalPayment = totalPayment
        mTenders = tenders
        populateData()
    }
}
