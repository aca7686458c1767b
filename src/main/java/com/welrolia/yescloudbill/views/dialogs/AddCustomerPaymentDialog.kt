/*
 * A dialog that records a payment against a customer's credit balance. The embedded
 * PaymentFragment pushes the running total and tenders into onChangeTotalPayment, which stores
 * them and refreshes the balance labels through populateData. Submit checks the amount and
 * description, then sends the payment through CustomerManager.addCustomerPaymentOnServer. On
 * success, it stores the customer and shift journals in a Realm transaction, and showMessage
 * closes and resets the dialog after two seconds. On failure, it re-enables submit and shows the
 * error. All view lookups depend on onCreate having set the content view first.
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
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.readableFormat
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.fragments.PaymentFragment
import io.realm.Realm
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask

/**
 * Implementing PaymentFragment.Listener lets the fragment drive the total shown and submitted
 * here.
 */
class AddCustomerPaymentDialog(context: Context, private val customer: Customer) : Dialog(context), PaymentFragment.Listener {

    /**
     * This is the total last reported by the fragment. It stays 0 until the fragment reports,
     * which makes submit refuse.
     */
    private var mTotalPayment: Float = 0f
    private var mTenders: List<Tender> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_add_payment)

        // The fragment is only found after setContentView. Registering here routes its total
        // changes to onChangeTotalPayment.
        val paymentModeFragment =
                findViewById<FragmentContainerView>(R.id.fragmentPaymentModesOnPayment).getFragment<PaymentFragment>()
        paymentModeFragment.setListener(this)

        // The width wraps content in landscape and fills the screen in portrait. The height always
        // wraps.
        window?.setLayout(
            if (Utils.isLandscape(context)) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            },
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        setCanceledOnTouchOutside(false)

        setListeners()

        setUpViews()

        Utils.hideKeyboard(ownerActivity)
    }

    private fun setUpViews() {
        val creditBalance = customer.creditBalance
        findViewById<AppCompatTextView>(R.id.tvCurrentBalance).text = creditBalance?.amountFormat()
        findViewById<AppCompatTextView>(R.id.tvCurrentPayment).text = mTotalPayment.toString()
        // At open the payment is 0, so the final balance equals the stored balance, or 0 when none
        // is stored. It is shown unformatted, unlike in populateData.
        findViewById<AppCompatTextView>(R.id.tvFinalBalance).text = (creditBalance ?: 0f).plus(mTotalPayment).toString()
        // The description is prefilled with the current date and time, so the empty check only
        // fails if the user clears it.
        findViewById<TextInputEditText>(R.id.etPaymentDescription).setText("Customer Payment at ${DateUtils.getFormattedDateTime()}")

    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btClose).let {
            // Close resets the amounts, description and submit state before dismissing, and
            // clearInputs also notifies CustomerManager listeners.
            it.setOnClickListener {
                clearInputs()
                dismiss()
            }
        }

        findViewById<WelroliaButton>(R.id.btSubmit).setOnClickListener {
            // Submit is disabled before the checks. The zero-amount, empty-description and
            // server-error paths and clearInputs turn it back on.
            findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = false   // default on every request
            if (mTotalPayment <= 0) {
                findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).visibility = View.INVISIBLE
                findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
                showMessage(context.getString(R.string.string_amount_should_not_be_zero), false)
                return@setOnClickListener
            }

            val description = findViewById<TextInputEditText>(R.id.etPaymentDescription).text.toString()
            if (description == "") {
                findViewById<TextInputEditText>(R.id.etPaymentDescription).error = context.getString(R.string.string_should_not_be_empty)
                findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
                return@setOnClickListener
            } else {
                findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).visibility = View.INVISIBLE
                // Tenders with a zero amount are dropped, e.g. cash 50 and card 0 sends only the
                // cash tender.
                addPayment(customer, mTotalPayment, mTenders.filter { it.amount != 0f }, description)
            }
        }
    }

    private fun populateData() {
        val creditBalance = customer.creditBalance
        findViewById<AppCompatTextView>(R.id.tvCurrentBalance).text = (creditBalance ?: 0f).amountFormat()
        findViewById<AppCompatTextView>(R.id.tvCurrentPayment).text = mTotalPayment.readableFormat()
        // A balance of 100 with a payment of 25 shows 125. With no stored balance, the final
        // balance shows the payment.
        val finalBalance = if (creditBalance != null) creditBalance + mTotalPayment else mTotalPayment
        findViewById<AppCompatTextView>(R.id.tvFinalBalance).text = finalBalance.amountFormat()
    }

    internal fun clearInputs() {
        // The reset runs on the UI thread because showMessage calls it from its timer thread.
        this.context.runOnUiThread {
            mTotalPayment = 0f
            mTenders = listOf()
            findViewById<TextInputEditText>(R.id.etPaymentDescription).setText("")

            findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).visibility = View.INVISIBLE
            findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true

            CustomerManager.notifyAllListeners()
        }
    }

    /**
     * An empty message is ignored. With closeAfterMessage, the dialog is dismissed and cleared
     * 2000 ms after the message is shown; otherwise it stays open.
     */
    private fun showMessage(message: String, closeAfterMessage: Boolean = false) {
        if (message == "") {
            return
        }
        this.context.runOnUiThread {
            findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).text = message
            findViewById<AppCompatTextView>(R.id.tvAddPaymentStatus).visibility = View.VISIBLE
        }
        if (!closeAfterMessage) {
            return
        }
        Timer().schedule(object: TimerTask() {
            override fun run() {
                context.runOnUiThread {
                    dismiss()
                    clearInputs()
                }
            }

        }, 2000)
    }
    private fun addPayment(customer: Customer,
                           amount: Float,
                           tenders: List<Tender>,
                           description: String) {
        val context = this.context
        // The first lambda handles success. The second receives an error message string.
        CustomerManager.addCustomerPaymentOnServer(
            context, customer.id, amount, tenders, description, {
                showMessage(context.getString(R.string.string_payment_added_successfully), true)

                // use closes the Realm instance after the transaction, which writes the customer
                // and journals tagged "customer_payment" together.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        val realmCustomer = realm.copyToRealmOrUpdate(customer)
                        ShiftManager.saveShiftJournalsForPayment(realm, realmCustomer, tenders, "customer_payment", customer.name)
                    }
                }
            }, {
                // Submit is turned back on so the user can retry, and the error is shown without
                // closing the dialog.
                this.context.runOnUiThread {
                    findViewById<WelroliaButton>(R.id.btSubmit).isEnabled = true
                }
                showMessage(it)
            })
    }
    /**
     * The fragment calls this whenever tender amounts change. The labels are redrawn each time,
     * e.g. total 25 on balance 100 shows 125.
     */
    override fun onChangeTotalPayment(totalPayment: Float, tenders: List<Tender>) {
        mTotalPayment = totalPayment
        mTenders = tenders
        populateData()
    }
}
