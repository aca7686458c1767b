/*
 * Shows one customer's profile and a paged list of journal entries that can be filtered by date
 * and searched, with journals built for sales not yet synced listed above the server entries.
 * onCreateView reads the customer id from the host activity's intent and loads the customer from
 * the default Realm. It then calls setupViews, setListeners, populateCustomerDetails and
 * refreshCustomerDetails in that order. refreshCustomerDetails fetches the customer from the
 * server and on success calls refreshCustomerJournalsFromServer, which passes mOffset, mLimit,
 * mSearchText and the two filter dates to CustomerManager. The result goes to setCustomerJournals,
 * which adds local journals for pending and failed sales and hands both lists to the inner
 * adapter.
 */
package com.welrolia.yescloudbill.views.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CustomerManager
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.CustomerJournal
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.views.dialogs.AddCustomerPaymentDialog
import com.welrolia.yescloudbill.views.dialogs.ProgressDialog
import io.realm.Realm
import java.util.Calendar
import org.jetbrains.anko.runOnUiThread

class CustomerDetailsFragment : Fragment() {
    var mCustomer: Customer? = null

    /**
     * Page size sent to the server. The Next and Previous buttons move mOffset by a literal 20, so
     * their steps match the page size only while this stays 20.
     */
    var mLimit = 20
    var mOffset = 0
    /**
     * Total entries the server reports for the current filter and search. It stays null until the
     * first journal load, and Next treats null as 0.
     */
    var mCount: Int? = null
    /**
     * Both filter dates are first set in setupViews, so the listeners and journal loads work only
     * after it has run.
     */
    lateinit var mFilterStartDate: Calendar
    lateinit var mFilterEndDate: Calendar

    /**
     * Does nothing while mCustomer is null. A missing tax number or loyalty card shows "-", and
     * missing points, limit or balance show 0.
     */
    fun populateCustomerDetails() {
        val customer = mCustomer ?: return

        // Basic customer info
        mView.findViewById<AppCompatTextView>(R.id.tvName).text = customer.name
        mView.findViewById<AppCompatTextView>(R.id.tvMobile).text = customer.mobile
        mView.findViewById<AppCompatTextView>(R.id.tvPlace).text = customer.area

        // Additional customer info
        mView.findViewById<AppCompatTextView>(R.id.tvTaxNumber).text = customer.taxNumber ?: "-"
        mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyCard).text = customer.loyaltyCard ?: "-"
        mView.findViewById<AppCompatTextView>(R.id.tvLoyaltyPoint).text = (customer.loyaltyPoint ?: 0f).toString()
        mView.findViewById<AppCompatTextView>(R.id.tvCreditLimit).text = (customer.creditLimit ?: 0f).toString()
        // A null balance counts as 0 and so is coloured green. Only a negative balance turns red.
        val creditBalance: Float = customer.creditBalance ?: 0f
        mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).text = amountFormat(creditBalance)
        mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).setTextColor(
            mView.resources.getColor(
                if (creditBalance >= 0F) R.color.green_active else R.color.red
            )
        )
    }

    /**
     * Start defaults to 12:00 five days back and end to 23:59 today. Seconds and milliseconds keep
     * their current values.
     */
    private fun setupViews() {
        mFilterStartDate = Calendar.getInstance()
        mFilterStartDate.set(Calendar.HOUR_OF_DAY, 12)
        mFilterStartDate.set(Calendar.MINUTE, 0)
        // On the 3rd of a month this gives -2. The default lenient Calendar rolls that back into
        // the previous month rather than failing.
        val date = mFilterStartDate.get(Calendar.DATE) - 5
        mFilterStartDate.set(Calendar.DATE, date)
        mFilterEndDate = Calendar.getInstance()
        mFilterEndDate.set(Calendar.HOUR_OF_DAY, 23)
        mFilterEndDate.set(Calendar.MINUTE, 59)

        mView.findViewById<AppCompatTextView>(R.id.tvTransactionStartDate).text =
            DateUtils.getFormattedDate(mFilterStartDate.time)
        mView.findViewById<AppCompatTextView>(R.id.tvTransactionEndDate).text =
            DateUtils.getFormattedDate(mFilterEndDate.time)
    }


    private fun setListeners() {
        mView.findViewById<WelroliaButton>(R.id.btNext).setOnClickListener {
            // Advances first, then undoes the step if nothing lies beyond it. With mCount 45:
            // offset 20 goes to 40 and loads entries 41–45, while offset 40 goes to 60, since 45
            // <= 60, and is put back to 40 with a toast. Before any load mCount is null, so Next
            // always bounces back.
            mOffset += 20
            if ((mCount ?: 0) <= mOffset) {
                // Stay on the last page
                mOffset -= 20
                AlertHelper.toastOnUiThread(
                    mView.context,
                    getString(R.string.string_reached_pagination_list)
                )
                return@setOnClickListener
            }
            refreshCustomerJournals(mCustomer)
        }

        mView.findViewById<WelroliaButton>(R.id.btPrevious).setOnClickListener {
            // On the first page Previous only shows a toast. The clamp below keeps mOffset from
            // going negative if it is not a multiple of 20.
            if (mOffset == 0) {
                AlertHelper.toastOnUiThread(
                    mView.context,
                    getString(R.string.string_reached_pagination_list)
                )
                return@setOnClickListener
            }
            mOffset -= 20
            if (mOffset < 0) mOffset = 0
            refreshCustomerJournals(mCustomer)
        }

        // A new search starts again from the first page of results.
        mView.findViewById<WelroliaButton>(R.id.btSearch).setOnClickListener {
            mSearchText =
                mView.findViewById<TextInputEditText>(R.id.etSearchTransaction).text.toString()
            mOffset = 0
            refreshCustomerJournals(mCustomer)
        }
        mView.findViewById<AppCompatImageView>(R.id.btClear).setOnClickListener {
            // Clearing does nothing when no search is active. Otherwise it empties the field and
            // reloads with the current offset.
            if (mSearchText.isEmpty()) return@setOnClickListener

            mView.findViewById<TextInputEditText>(R.id.etSearchTransaction).setText("")
            mSearchText = ""
            refreshCustomerJournals(mCustomer)
        }

        mView.findViewById<LinearLayout>(R.id.tvLayoutStartDate)
            .setOnClickListener {
                // Only year, month and day come from the picked date, so the start keeps its 12:00
                // time and the end its 23:59. The offset resets because the result set changes.
                DateUtils.showDatePicker(mView.context) {
                    mFilterStartDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                    mFilterStartDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                    mFilterStartDate.set(Calendar.DATE, it.get(Calendar.DATE))
                    mOffset = 0

                    mView.findViewById<AppCompatTextView>(R.id.tvTransactionStartDate).text =
                        DateUtils.getFormattedDate(mFilterStartDate.time)

                    refreshCustomerJournals(mCustomer)
                }
            }

        mView.findViewById<LinearLayout>(R.id.tvLayoutEndDate)
            .setOnClickListener {
                DateUtils.showDatePicker(mView.context) {
                    mFilterEndDate.set(Calendar.YEAR, it.get(Calendar.YEAR))
                    mFilterEndDate.set(Calendar.MONTH, it.get(Calendar.MONTH))
                    mFilterEndDate.set(Calendar.DATE, it.get(Calendar.DATE))
                    mOffset = 0

                    mView.findViewById<AppCompatTextView>(R.id.tvTransactionEndDate).text =
                        DateUtils.getFormattedDate(mFilterEndDate.time)

                    refreshCustomerJournals(mCustomer)
                }
            }

        // The dialog was built in onCreateView with the customer loaded at that time.
        mView.findViewById<WelroliaButton>(R.id.btAddPayment).setOnClickListener {
            if (mCustomer == null) {
                AlertHelper.toast(
                    it.context,
                    getString(R.string.string_customer_not_available)
                )
                return@setOnClickListener
            }

            mCustomerPaymentDialog.show()
        }
    }

    /**
     * Returns silently if the fragment has no context. On success the progress dialog stays
     * visible, because the chained journal load dismisses it when it finishes. On failure it is
     * dismissed here.
     */
    private fun refreshCustomerDetails() {
        val context = context ?: return

        val customer = mCustomer
        if (customer == null) {
            AlertHelper.toast(
                context,
                getString(R.string.string_customer_not_available)
            )
            return
        }

        mProgressDialog.show()
        CustomerManager.loadCustomerDetailsFromServer(
            context, customer,
            { updatedCustomer ->
                mCustomer = updatedCustomer
                // mCustomer is replaced before the UI work, so populateCustomerDetails and later
                // journal merges use the server copy.
                context.runOnUiThread {
                    populateCustomerDetails()
                    refreshCustomerJournalsFromServer(updatedCustomer)
                }
            },
            { message ->
                mProgressDialog.dismiss()
                AlertHelper.toastOnUiThread(mView.context, message)
            }
        )
    }

    /**
     * Null-tolerant entry point for the listeners, which hold mCustomer as nullable.
     */
    fun refreshCustomerJournals(customer: Customer?) {
        if (customer == null) return

        refreshCustomerJournalsFromServer(customer)
    }

    /**
     * Both filter dates are sent in DateUtils' number-only IST format. The progress dialog is
     * dismissed on success and on failure.
     */
    fun refreshCustomerJournalsFromServer(customer: Customer) {
        val balanceStartDate = DateUtils.getDateTimeInNumberOnlyFormatIST(mFilterStartDate.time)
        val balanceEndDate = DateUtils.getDateTimeInNumberOnlyFormatIST(mFilterEndDate.time)
        mProgressDialog.show()
        CustomerManager.loadCustomerJournals(
            balanceStartDate, balanceEndDate, mView.context,
            customer.id, mOffset, mLimit, mSearchText,
            { items, count ->
                mView.context.runOnUiThread {
                    setCustomerJournals(items)
                    // mCount is set here, on the UI thread, before the Next button reads it.
                    mCount = count

                    // Text uses 1-based positions. With offset 40, limit 20 and count 45 it reads
                    // "Showing 41 to 45 of 45 entries". With count 0 it reads "Showing 1 to 0 of 0
                    // entries".
                    val startFrom = mOffset + 1
                    val endAt: Int = if ((mOffset + mLimit) < mCount!!) (mOffset + mLimit)
                    else mCount!!

                    val paginationText = "Showing $startFrom to $endAt of $mCount entries"
                    mView.findViewById<AppCompatTextView>(R.id.tvTransactionCount).text = paginationText

                    mProgressDialog.dismiss()
                }
            },
            { message ->
                mProgressDialog.dismiss()
                AlertHelper.toastOnUiThread(mView.context, message)
            }
        )
    }

    /**
     * Merges the server page with journals that CustomerManager builds locally from this
     * customer's sync-pending and sync-failed sales.
     */
    fun setCustomerJournals(items: List<CustomerJournal>) {
        val customer = mCustomer
        if (customer == null) {
            return
        }

        val salesSyncPending = CustomerManager.getSyncPendingSalesOfCustomer(customer)
        val salesSyncFailed = CustomerManager.getSyncFailedSalesOfCustomer(customer)
        // Pending and failed sales are combined and sorted oldest first by time before journals
        // are generated from them.
        val unSyncedOrders = (salesSyncPending + salesSyncFailed).sortedBy { it.time }

        val unSyncedCustomerJournals =
            CustomerManager.generateSalesJournalsForCustomer(customer, unSyncedOrders)

        // The empty message appears only when both the server page and the local journals are
        // empty.
        if (items.isEmpty() && unSyncedCustomerJournals.isEmpty()) {
            mView.findViewById<AppCompatTextView>(R.id.tvEmptyTransactions).visibility = View.VISIBLE
            mView.findViewById<RelativeLayout>(R.id.layoutTransactionList).visibility = View.GONE
        } else {
            mView.findViewById<AppCompatTextView>(R.id.tvEmptyTransactions).visibility = View.GONE
            mView.findViewById<RelativeLayout>(R.id.layoutTransactionList).visibility = View.VISIBLE
        }

        // Server entries are shown newest first. Local journals keep the order in which they were
        // generated.
        mCustomerJournalAdapter.setData(items.sortedByDescending { it.date }, unSyncedCustomerJournals)

        // Each banner shows for its own kind of sale. The container below is visible if either
        // kind exists.
        if (salesSyncFailed.isNotEmpty()) {
            mView.findViewById<AppCompatTextView>(R.id.tvCustomerHaveSyncFailedSales)?.visibility = View.VISIBLE
        } else {
            mView.findViewById<AppCompatTextView>(R.id.tvCustomerHaveSyncFailedSales)?.visibility = View.GONE
        }

        if (salesSyncPending.isNotEmpty()) {
            mView.findViewById<AppCompatTextView>(R.id.tvCustomerHaveSyncPendingSales)?.visibility = View.VISIBLE
        } else {
            mView.findViewById<AppCompatTextView>(R.id.tvCustomerHaveSyncPendingSales)?.visibility = View.GONE
        }

        if (salesSyncPending.isNotEmpty() || salesSyncFailed.isNotEmpty()) {
            mView.findViewById<LinearLayout>(R.id.layoutAlertMessages)?.visibility = View.VISIBLE
        } else {
            mView.findViewById<LinearLayout>(R.id.layoutAlertMessages)?.visibility = View.GONE
        }

        // When the first local journal's balance differs from the cloud balance, the balance text
        // becomes the local value followed by the cloud value. A null cloud balance never equals a
        // Float, so it always triggers this and prints as 0. This overwrites the text from
        // populateCustomerDetails but not its colour.
        if (unSyncedCustomerJournals.isNotEmpty()) {
            if (customer.creditBalance != unSyncedCustomerJournals[0].balance) {
                mView.findViewById<AppCompatTextView>(R.id.tvCreditBalance).text =
                    "${unSyncedCustomerJournals[0].balance} (Cloud: ${customer.creditBalance ?: 0f})"
            }
        }
    }

    /**
     * Local unsynced journals fill the first positions and server journals follow.
     */
    inner class CustomerJournalAdapter :
        RecyclerView.Adapter<CustomerJournalAdapter.ViewHolder>() {
        /**
         * Both lists stay null until setData, and getItemCount counts null as 0.
         */
        private var mCustomerJournals: List<CustomerJournal>? = null
        private var mUnSyncedSalesJournals: List<CustomerJournal>? = null

        @SuppressLint("NotifyDataSetChanged")
        fun setData(
            customerJournals: List<CustomerJournal>,
            journalsForUnSyncedSales: List<CustomerJournal>
        ) {
            mCustomerJournals = customerJournals
            mUnSyncedSalesJournals = journalsForUnSyncedSales

            // Redraws the whole list, since both lists may change together.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return (mCustomerJournals?.size ?: 0) + (mUnSyncedSalesJournals?.size ?: 0)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_transaction, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // With 2 local and 20 server journals, positions 0–1 show local entries and positions
            // 2–21 map to server indexes 0–19.
            val unSyncedListCount = mUnSyncedSalesJournals?.size ?: 0
            val customerJournal =
                if (position < unSyncedListCount) mUnSyncedSalesJournals?.get(position)
                else mCustomerJournals?.get(position - unSyncedListCount)

            if (customerJournal != null) {
                holder.bind(customerJournal)
            }
        }

        /**
         * Binds one journal row.
         */
        open inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(customerJournal: CustomerJournal) {
                val color = ContextCompat.getColor(mView.context, R.color.red)
                val bgErrorColor = ContextCompat.getColor(mView.context, R.color.bg_label_error)
                val greenActive = ContextCompat.getColor(mView.context, R.color.green_active)

                // Journals whose id is -1 get the error background; all others get white.
                mView.setBackgroundColor(
                    if (customerJournal.id == -1) bgErrorColor
                    else Color.WHITE
                )

                mView.findViewById<AppCompatTextView>(R.id.tvDateTime).text =
                    customerJournal.date?.let { DateUtils.getFormattedDateTime(it) }
                mView.findViewById<AppCompatTextView>(R.id.tvDescription).text =
                    customerJournal.description
                mView.findViewById<AppCompatTextView>(R.id.tvCredit).text =
                    customerJournal.credit.toString()
                mView.findViewById<AppCompatTextView>(R.id.tvDebit).text =
                    customerJournal.debit.toString()
                // Balance colour follows the same rule as the header: green at or above 0, red
                // below.
                mView.findViewById<AppCompatTextView>(R.id.tvChange).setTextColor(
                    if (customerJournal.balance >= 0F) greenActive else color
                )
                mView.findViewById<AppCompatTextView>(R.id.tvChange).text =
                    customerJournal.balance.toString()
            }
        }
    }

    /**
     * Root view inflated in onCreateView, which every method here reads views from.
     */
    private lateinit var mView: View
    /**
     * Current search text. It is empty when no search is active, and Clear checks that.
     */
    private var mSearchText: String = ""
    private lateinit var mCustomerJournalAdapter: CustomerJournalAdapter

    private lateinit var mCustomerPaymentDialog: AddCustomerPaymentDialog
    /**
     * Shared by the customer and journal loads. It is created only after a valid customer id is
     * found.
     */
    lateinit var mProgressDialog: ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_customer_details, container, false)

        mCustomerJournalAdapter = CustomerJournalAdapter()
        mView.findViewById<RecyclerView>(R.id.rvCustomerJournals).adapter = mCustomerJournalAdapter

        // A missing extra and the -1 default are treated alike: the activity finishes and the bare
        // view is returned. The dialogs and filter dates stay uninitialised in that case.
        val customerId = activity?.intent?.getIntExtra(CUSTOMER_ID, -1)
        if (customerId == null || customerId == -1) {
            activity?.finish()
            return mView
        }
        mProgressDialog = ProgressDialog(mView.context)

        // If no customer with this id exists in the local Realm, the screen closes instead of
        // loading from the server.
        mCustomer = CustomerManager.getCustomerById(Realm.getDefaultInstance(), customerId)
        if (mCustomer == null) {
            activity?.finish()
            return mView
        }
        // Needs the non-null customer checked just above.
        mCustomerPaymentDialog = AddCustomerPaymentDialog(mView.context, mCustomer!!)

        // setupViews must run before setListeners and any journal load, because both read the
        // filter dates it sets.
        setupViews()
        setListeners()
        populateCustomerDetails()
        refreshCustomerDetails()

        return mView
    }

    companion object {
        /**
         * Intent extra key that the host activity must carry with the customer's id.
         */
        const val CUSTOMER_ID = "CUSTOMER_ID"

        @JvmStatic
        fun newInstance() = CustomerDetailsFragment()
    }
}
