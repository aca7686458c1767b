/*
 * A single dialog either creates a new customer or edits the one passed in, and the choice depends
 * on whether `customer` is null. `onCreate` sizes the window, then `setupViews` fills the form or
 * sets defaults, then `setListeners` wires the buttons. The create path validates the fields in a
 * fixed order, rejects a mobile number already stored in the default Realm, and hands a new
 * `Customer` to `CustomerManager.createCustomerOnServer`. The update path copies the form into the
 * passed customer, saves it and calls `updateCustomersOnServer`. Both callbacks end in
 * `dismissDialog`.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.utils.Utils
import io.realm.Realm
import kotlinx.android.synthetic.main.dialog_manage_customer.*
import org.jetbrains.anko.runOnUiThread

class ManageCustomerDialog(context: Context, val customer: Customer?) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_manage_customer)

        // Width wraps its content in landscape and fills the screen in portrait, and height always
        // wraps, so the form isn't stretched across a wide screen.
        window?.setLayout(
            if (Utils.isLandscape(context)) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // A stray tap outside the dialog can't throw away typed input.
        setCanceledOnTouchOutside(false)

        setupViews()
        setListeners()
    }

    private fun setupViews() {
        // Edit mode disables the mobile field, and `updateExistingCustomer` never writes `mobile`,
        // so an existing customer's number can't change here.
        customer?.run {
            etName.setText(name)
            etMobileNo.setText(mobile)
            etTaxNumber.setText(taxNumber)
            etEmail.setText(email)
            etPlace.setText(area)
            etCreditLimit.setText(creditLimit.toString())
            btCreate.visibility = View.GONE
            btUpdate.visibility = View.VISIBLE
            etMobileNo.isEnabled = false
        } ?: run {
            // A new customer starts with `DEFAULT_CREDIT_LIMIT`, which `Float.toString` shows as
            // "-500.0".
            etCreditLimit.setText(DEFAULT_CREDIT_LIMIT.toString())
            btCreate.visibility = View.VISIBLE
            btUpdate.visibility = View.GONE
            etMobileNo.isEnabled = true
        }
    }

    private fun setListeners() {
        btCreate.setOnClickListener {
            // Errors from the previous attempt are cleared, so only the field that fails this time
            // is marked.
            etName.error = null
            etMobileNo.error = null
            etTaxNumber.error = null
            etEmail.error = null
            etPlace.error = null
            etCreditLimit.error = null

            val name = etName.text.toString()
            // Checks run as name, mobile, duplicate mobile, place and credit limit, and the first
            // failure stops the click. Tax number and email may stay empty.
            if (TextUtils.isEmpty(name)) {
                etName.error = context.getString(R.string.error_field_required)
                etName.requestFocus()
                return@setOnClickListener
            }
            val phoneNo = etMobileNo.text.toString()
            if (TextUtils.isEmpty(phoneNo)) {
                etMobileNo.error = context.getString(R.string.error_field_required)
                etMobileNo.requestFocus()
                return@setOnClickListener
            }
            // The Realm instance is closed on both the duplicate branch and the fall-through, so
            // an early return doesn't leave it open.
            val realm = Realm.getDefaultInstance()
            CustomerManager.getCustomer(realm, phoneNo)?.run {
                // A duplicate is only flagged when the stored mobile exactly matches the typed
                // text.
                if (this.mobile == phoneNo) {
                    realm.close()
                    etMobileNo.error =
                        context.getString(R.string.error_field_customer_already_exist)
                    etMobileNo.requestFocus()
                    return@setOnClickListener
                }
            }
            realm.close()
            val taxNo = etTaxNumber.text.toString()

            val email = etEmail.text.toString()
            val place = etPlace.text.toString()
            if (TextUtils.isEmpty(place)) {
                etPlace.error = context.getString(R.string.error_field_required)
                etPlace.requestFocus()
                return@setOnClickListener
            }
            val creditLimit = etCreditLimit.text.toString()
            // The value must parse as a float: "abc" fails, and "-500.0" passes. The
            // required-field message is reused for both cases.
            if (TextUtils.isEmpty(creditLimit) || creditLimit.toFloatOrNull() == null) {
                etCreditLimit.error = context.getString(R.string.error_field_required)
                etCreditLimit.requestFocus()
                return@setOnClickListener
            }

            createCustomer(
                Customer(
                    phoneNo, name, place,
                    email,
                    taxNo,
                    creditLimit.toFloat(),
                    0f,
                    0f,
                    null,
                    true
                )
            )
        }

        btUpdate.setOnClickListener {
            // `btUpdate` is only shown when `customer` is non-null, so the toast-and-dismiss
            // branch is a fallback.
            customer?.run {
                updateExistingCustomer(this)
            } ?: run {
                AlertHelper.toast(context, context.getString(R.string.string_should_not_be_empty))
                dismiss()
            }
        }

        btCancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * No field is validated here, so an empty name is saved. A credit limit that won't parse, such
     * as "x", keeps the previous value. The local save happens before the server call, whatever
     * its outcome.
     */
    private fun updateExistingCustomer(existingCustomer: Customer) {
        existingCustomer.name = etName.text.toString()
        existingCustomer.email = etEmail.text.toString()
        existingCustomer.taxNumber = etTaxNumber.text.toString()
        existingCustomer.area = etPlace.text.toString()
        existingCustomer.creditLimit =
            etCreditLimit.text.toString().toFloatOrNull() ?: existingCustomer.creditLimit
        CustomerManager.saveCustomer(existingCustomer)
        CustomerManager.updateCustomersOnServer(context, existingCustomer) {
            dismissDialog()
        }
    }

    private fun createCustomer(customer: Customer) {
        CustomerManager.createCustomerOnServer(context, customer) {
            dismissDialog()
        }
    }

    /**
     * The manager callbacks may run off the main thread, so listeners are notified and the dialog
     * is dismissed on the UI thread, in that order.
     */
    private fun dismissDialog() {
        context.runOnUiThread {
            CustomerManager.notifyAllListeners()
            dismiss()
        }
    }

    companion object {
        private const val DEFAULT_CREDIT_LIMIT = -500f
    }
}
