/*
 * Lists customers from a Realm instance that is opened for each view lifecycle, with a search box,
 * pull-to-refresh, a reload button and a new-customer button. onCreateView opens the Realm, fills
 * the adapter through loadCustomers and then wires the listeners; onDestroyView closes the Realm.
 * While the fragment is started it is registered with CustomerManager, and each dataChanged
 * callback reloads the list on the UI thread. CustomersAdapter holds the list last passed to
 * setData and binds each row, colouring sync status and credit balance, and opens the transaction
 * page or the edit dialog on taps.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.views.dialogs.ManageCustomerDialog

import io.realm.Realm

import kotlinx.android.synthetic.main.fragment_manage_customers.view.*
import kotlinx.android.synthetic.main.list_item_customer.view.*

import org.jetbrains.anko.runOnUiThread

class CustomersFragment : Fragment(), BaseManager.Listener {

    /**
     * Assigned in onCreateView, and every later view lookup here reads it.
     */
    private lateinit var mView: View
    private lateinit var mCustomersAdapter: CustomersAdapter
    /**
     * Opened in onCreateView and closed in onDestroyView; every customer query in this fragment
     * goes through it.
     */
    private lateinit var mRealm: Realm

    companion object {
        @JvmStatic
        fun newInstance() = CustomersFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_manage_customers, container, false)
        // The Realm must be open before setUpViews, because loadCustomers queries it straight
        // away.
        mRealm = Realm.getDefaultInstance()
        setUpViews()
        // Listeners are attached after setUpViews, so the search callback always finds the adapter
        // initialised.
        setListeners()
        return mView
    }

    private fun setListeners() {
        mView.etSearchCustomer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Queries with the box's full current text, not the s argument. A null result
                // leaves the previous list on screen. The empty-state views are not updated here,
                // only in loadCustomers.
                val customers = CustomerManager.getCustomersByMobileOrName(mRealm, mView.etSearchCustomer.text.toString())
                customers?.let {
                    mCustomersAdapter.setData(it)
                }
            }
        })

        mView.swipeRefresh.setOnRefreshListener {
            // The spinner is hidden at once, so it does not wait for the server load to finish.
            mView.swipeRefresh.isRefreshing = false
            CustomerManager.loadCustomersFromServer(mView.context)
        }
        mView.btReload.setOnClickListener {
            CustomerManager.loadCustomersFromServer(mView.context)
        }
        mView.btNewCustomer.setOnClickListener {
            // Passes no customer, whereas a row's edit button passes the customer bound to that
            // row.
            ManageCustomerDialog(mView.context, null).show()
        }
    }

    private fun setUpViews() {
        mCustomersAdapter = CustomersAdapter()
        mView.rvCustomers.adapter = mCustomersAdapter
        // Also gives the adapter its first list, which has to happen before the RecyclerView asks
        // for getItemCount.
        loadCustomers()
    }


    private fun loadCustomers() {
        val customers = CustomerManager.getCustomers(mRealm)
        // Toggles the empty-text view against the list layout, so exactly one of them is visible.
        if (customers.isEmpty()) {
            mView.tvEmptyCustomer.visibility = View.VISIBLE
            mView.layoutCustomerList.visibility = View.GONE
        } else {
            mView.tvEmptyCustomer.visibility = View.GONE
            mView.layoutCustomerList.visibility = View.VISIBLE
        }
        mCustomersAdapter.setData(customers)
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so change callbacks arrive only while the fragment
        // is started.
        CustomerManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        CustomerManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with getDefaultInstance in onCreateView; a recreated view opens a fresh instance.
        mRealm.close()
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        context?.runOnUiThread {
            // The block is posted to the UI thread and may run after onDestroyView has closed the
            // Realm, so the reload is skipped in that case.
            if (!mRealm.isClosed) {
                loadCustomers()
            }
        }
    }


    inner class CustomersAdapter : RecyclerView.Adapter<CustomersAdapter.ViewHolder>() {

        /**
         * Unset until setData is called; reading the size before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mCustomers: List<Customer>

        fun setData(customers: List<Customer>) {
            mCustomers = customers
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_customer, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mCustomers.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mCustomers[position])
        }

        open inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(customer: Customer) {
                // resources here belongs to the enclosing fragment and is reached through the
                // inner-class chain.
                val successColor = resources.getColor(R.color.green_active)
                val failedColor = resources.getColor(R.color.red)
                val warningColor = resources.getColor(R.color.colorTextWarning)
                mView.tvName.text = customer.name
                mView.tvMobile.text = customer.mobile
                mView.tvTaxNumber?.text = customer.taxNumber
                mView.tvPlace?.text = customer.area
                mView.tvLoyaltyCard?.text = customer.loyaltyCard ?: "-"
                mView.tvStatus?.text = customer.serverSyncStatus

                // An exact match on "success" gives green and "failed" gives red. Any other value,
                // null included, gets the warning colour.
                if (customer.serverSyncStatus == "success") {
                    mView.tvStatus.setTextColor(successColor)
                } else if (customer.serverSyncStatus == "failed") {
                    mView.tvStatus.setTextColor(failedColor)
                } else {
                    mView.tvStatus.setTextColor(warningColor)
                }

                // Null numbers are shown as zero; for example, a null loyalty point value renders
                // as "0.0".
                val loyaltyPoint = customer.loyaltyPoint ?: 0f
                mView.tvLoyaltyPoint?.text = loyaltyPoint.toString()
                val creditLimit = customer.creditLimit ?: 0f
                mView.tvCreditLimit.text = creditLimit.toString()
                val creditBalance = customer.creditBalance ?: 0f
                mView.tvCreditBalance.text = creditBalance.toString()
                // Zero and positive balances such as 0.0 or 12.5 are green, while -25.5 is red. A
                // null balance counts as 0, so it is green.
                if (creditBalance >= 0) {
                    mView.tvCreditBalance.setTextColor(successColor)
                } else {
                    mView.tvCreditBalance.setTextColor(failedColor)
                }


                // Listeners are set again on every bind because holders are reused for different
                // customers, and each closure captures this row's customer.
                mView.setOnClickListener {
                    CustomerManager.openCustomerTransactionPage(mView.context, customer)
                }
                mView.btEditCustomer?.setOnClickListener {
                    ManageCustomerDialog(mView.context, customer).show()
                }
            }
        }

    }


}
