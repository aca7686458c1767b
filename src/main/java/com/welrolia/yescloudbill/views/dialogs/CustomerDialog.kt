/*
 * Collects a customer's name, mobile, tax number and area for a cart, then saves the customer and
 * attaches it to the cart. The form is prefilled from the cart's customer and from existing
 * records found by mobile number or by name. A mobile of 10 or more characters is looked up in the
 * default Realm, and typing a name refreshes an autocomplete list whose picked entry is loaded
 * into the form. isProgrammaticUpdate is raised while populateCustomerDetails writes the fields,
 * so the two text watchers ignore those writes. The action button only stores the customer, while
 * the optional bill button also creates an order for the cart and then calls onComplete.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import io.realm.Realm

class CustomerDialog(context: Context, val cart: Cart, private val supportDirectBill: Boolean,
                     private val onComplete: (() -> Unit)? = null): Dialog(context) {
    /**
     * True only while populateCustomerDetails sets field text. The watchers return early during
     * that time, so filling one field does not start a lookup that rewrites the others.
     */
    private var isProgrammaticUpdate = false
    /**
     * Customer being edited. It starts as the cart's customer and is replaced by a mobile lookup
     * hit or an autocomplete pick.
     */
    var mCustomer: Customer? = cart.customer
    /**
     * Results of the last name search, in the same order as the adapter rows, so an autocomplete
     * position indexes straight into it.
     */
    private var mCustomersList: List<Customer> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_customer)
        // In landscape the width is fixed at 900 pixels instead of filling the screen.
        window?.setLayout(
            if (Utils.isLandscape(context)) 900 else WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)
        // A null cart customer leaves the form empty. A non-null one also enables both buttons
        // through populateCustomerDetails.
        populateCustomerDetails(mCustomer)
        if (supportDirectBill) {
            findViewById<WelroliaButton>(R.id.btBill).visibility = View.VISIBLE
        } else {
            findViewById<WelroliaButton>(R.id.btBill).visibility = View.GONE
        }
        findViewById<TextInputEditText>(R.id.etMobileNo).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isProgrammaticUpdate) return
                // A lookup needs at least 10 characters, and shorter input disables both buttons.
                // A hit replaces mCustomer and refills the form, while a miss keeps the current
                // mCustomer.
                if (p0 != null && p0.length >= 10) {
                    enableActionButtons()
                    val customer =
                        CustomerManager.getCustomer(Realm.getDefaultInstance(), "${findViewById<TextInputEditText>(R.id.etMobileNo).text}")
                    if (customer != null) {
                        mCustomer = customer
                        populateCustomerDetails(customer)
                    }
                } else {
                    findViewById<WelroliaButton>(R.id.btAction).isEnabled = false
                    findViewById<WelroliaButton>(R.id.btBill).isEnabled = false
                }
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
        findViewById<AutoCompleteTextView>(R.id.etName).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // isPerformingCompletion is true while a dropdown pick writes the name, so the
                // pick does not rerun the search and replace the list it came from.
                if (isProgrammaticUpdate || findViewById<AutoCompleteTextView>(R.id.etName).isPerformingCompletion) return
                if (s ==null) {
                    findViewById<WelroliaButton>(R.id.btAction).isEnabled = false
                    findViewById<WelroliaButton>(R.id.btBill).isEnabled = false
                    return
                } else {
                    enableActionButtons()
                    // Every edit reruns the name search and installs a fresh adapter built from
                    // the names, keeping mCustomersList aligned with the dropdown rows.
                    mCustomersList = CustomerManager.getCustomersByCustomerName(findViewById<AutoCompleteTextView>(R.id.etName).text.toString())
                    val adapter = ArrayAdapter(
                        context,
                        android.R.layout.simple_dropdown_item_1line,
                        mCustomersList.map { it.name }
                    )
                    findViewById<AutoCompleteTextView>(R.id.etName).setAdapter(adapter)
                }
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
        findViewById<AutoCompleteTextView>(R.id.etName).setOnItemClickListener { parent, view, position, id ->
            mCustomer = mCustomersList.getOrNull(position)
            populateCustomerDetails(mCustomer)
        }
        findViewById<WelroliaButton>(R.id.btAction).setOnClickListener {
            saveCustomer()
            dismiss()
        }
        findViewById<WelroliaButton>(R.id.btBill).setOnClickListener {
            saveCustomer()
            // The order is created after saveCustomer, so the cart already carries the saved
            // customer when it is billed.
            CartManager.createOrderForCart(it.context, cart)
            dismiss()
            onComplete?.invoke()
        }
    }

    private fun enableActionButtons() {
        findViewById<WelroliaButton>(R.id.btAction).isEnabled = true
        findViewById<WelroliaButton>(R.id.btBill).isEnabled = true
    }

    fun populateCustomerDetails(customer: Customer?) {
        if (customer == null) return
        isProgrammaticUpdate = true
        enableActionButtons()
        findViewById<AutoCompleteTextView>(R.id.etName).setText(customer.name)
        findViewById<TextInputEditText>(R.id.etMobileNo).setText(customer.mobile)
        findViewById<TextInputEditText>(R.id.etTaxNumber).setText(customer.taxNumber)
        findViewById<TextInputEditText>(R.id.etArea).setText(customer.area)
        // Reset after all four writes so that later user typing is handled by the watchers again.
        isProgrammaticUpdate = false
    }

    private fun saveCustomer() {
        val name = findViewById<AutoCompleteTextView>(R.id.etName).text.toString()
        val mobileNo = "${findViewById<TextInputEditText>(R.id.etMobileNo).text}"
        val area = "${findViewById<TextInputEditText>(R.id.etArea).text}"
        val taxNumber = "${findViewById<TextInputEditText>(R.id.etTaxNumber).text}"
        // An existing mCustomer, whether it came from the cart, a mobile lookup or a name pick, is
        // updated in place with the form values. A new Customer is created when none is set or
        // the mobile, its key, was changed without a lookup finding another customer.
        val customer: Customer = mCustomer?.takeIf { it.mobile == mobileNo } ?: Customer()
        customer.name = name
        customer.mobile = mobileNo
        customer.taxNumber = taxNumber
        customer.area = area
        CustomerManager.saveCustomer(customer)
        CartManager.setCustomer(cart, customer)
        // Listeners are notified only after the customer is both saved and linked to the cart.
        CustomerManager.notifyAllListeners()
    }
}
