/*
 * Lists the journal entries of one payment mode within a shift, with a running balance, and can
 * export them as a CSV file. onCreate first installs an adapter over the empty list. Then
 * getShiftJournalsByPayment replaces that list and refreshes the adapter, and only after that are
 * the buttons wired. The inner adapter reads the dialog's mShiftJournals field directly, so the
 * rows change by reassigning that field and notifying the adapter. Export works from the same list
 * and closes the dialog afterwards.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.CsvHelper
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.PaymentMode
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.ShiftJournal
import com.welrolia.yescloudbill.toReadable
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton

import java.util.Date

/**
 * view comes from the caller and anchors both the snackbar and the CSV export, in place of a view
 * inside this dialog.
 */
class PaymentBookDialog(
    context: Context, val view: View, val shift: Shift, val paymentMode: PaymentMode
) : Dialog(context) {

    /**
     * Holds the rows that are shown and exported. It is empty until loaded, and after that it is
     * either still empty or the opening-balance row followed by the real journals.
     */
    private var mShiftJournals: List<ShiftJournal> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_payment_book)
        window?.setLayout(
            if (Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)

        setupViews()
        getShiftJournalsByPayment()
        setListeners()
    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btCancel).setOnClickListener {
            dismiss()
        }

        findViewById<WelroliaButton>(R.id.btExport).setOnClickListener {
            // The dialog closes after the export call even when the list was empty and only the
            // snackbar appeared.
            exportData(paymentMode, view)
            dismiss()
        }
    }

    private fun exportData(paymentMode: PaymentMode, view: View) {

        // When there is nothing to export, a snackbar naming the payment mode's book is shown and
        // no file is written.
        if (mShiftJournals.isEmpty()) return Snackbar.make(
            view,
            context.getString(R.string.string_no_transactions) + " " + paymentMode.name + " " + context.getString(R.string.string_book),
            Snackbar.LENGTH_SHORT
        ).show()

        // This footer text gives the export time as raw epoch milliseconds, while the file name
        // uses formatted times.
        val additionalCsvText = paymentMode.name + " book exported at " + Date().time
        val startDate = DateUtils.getFormattedDateTime(shift.createdAt)
        // An open shift has no closedAt, so the current time is used as the end of the range in
        // the file name.
        val endDate = DateUtils.getFormattedDateTime(shift.closedAt ?: Date())
        val csvFileName = "${paymentMode.name} book-$startDate-$endDate.csv"
        // Attribute names and headers are paired by position, so both lists must keep the same
        // order and the same seven entries.
        val csvAttributeList =
            listOf("id", "time", "type", "description", "debit", "credit", "balance")
        val csvHeaderList = listOf("ID", "TIME", "TYPE", "DESCRIPTION", "DEBIT", "CREDIT", "BALANCE")
        CsvHelper.exportAndShare(
            view,
            csvFileName,
            mShiftJournals,
            csvAttributeList,
            csvHeaderList,
            additionalCsvText
        )
    }

    private fun setupViews() {
        findViewById<RecyclerView>(R.id.rvPaymentBookJournals).adapter = PaymentBookJournalsAdapter()
        findViewById<AppCompatTextView>(R.id.tvPaymentBookName).text = paymentMode.name + " " + context.getString(R.string.string_book)
    }

    private fun getShiftJournalsByPayment() {
        // The opening amount comes from the shift log for this payment mode, or 0 when there is no
        // log.
        var totalBalance: Float = ShiftManager.getShiftLogsForPaymentMode(shift, paymentMode)?.opening ?: 0f

        // A made-up "OB" row heads the list when there are journals and shows the opening balance.
        val firstShiftJournal = listOf(
            ShiftJournal(
                shift,
                shift.createdAt,
                paymentMode,
                "OB",
                context.getString(R.string.string_opening_balance),
                null,
                null,
                0f,
                totalBalance,
                totalBalance
            )
        )

        // running balance of each journal, starting from the opening amount
        val journals = mutableListOf<ShiftJournal>()
        // Each credit adds and each debit subtracts, with null counted as 0, and the running total
        // is written into that journal's balance field. For example, an opening of 100, then a
        // credit of 50, then a debit of 30 gives balances of 150 and 120.
        ShiftManager.getShiftJournalsForPaymentMode(shift, paymentMode).forEach { journal ->
            totalBalance += (journal.credit ?: 0f)
            totalBalance -= (journal.debit ?: 0f)
            journal.balance = totalBalance
            journals.add(journal)
        }

        // The opening row is added only when at least one journal exists. A mode with an opening
        // balance but no journals therefore shows the empty view.
        mShiftJournals = if (journals.isEmpty()) emptyList() else firstShiftJournal + journals

        if (mShiftJournals.isEmpty()) {
            findViewById<RecyclerView>(R.id.rvPaymentBookJournals).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.viewEmpty).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rvPaymentBookJournals).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.viewEmpty).visibility = View.GONE
            // setupViews set this adapter, and it must run first for this refresh to reach
            // anything.
            findViewById<RecyclerView>(R.id.rvPaymentBookJournals).adapter?.notifyDataSetChanged()
        }
    }

    inner class PaymentBookJournalsAdapter() : RecyclerView.Adapter<PaymentBookJournalsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_payment_book, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mShiftJournals[position])
        }

        override fun getItemCount(): Int {
            return mShiftJournals.size
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(shiftJournal: ShiftJournal) {
                // A null description leaves only the readable type followed by a dash.
                val description = "${shiftJournal.type.toReadable()} - ${shiftJournal.description ?: ""}"
                view.findViewById<AppCompatTextView>(R.id.tvDateTime).text =
                    DateUtils.getFormattedDateTime(shiftJournal.time)
                view.findViewById<AppCompatTextView>(R.id.tvDescription).text = description
                // A null credit, debit or balance is shown as a formatted zero.
                view.findViewById<AppCompatTextView>(R.id.tvCredit).text = amountFormat(shiftJournal.credit ?: 0f)
                view.findViewById<AppCompatTextView>(R.id.tvDebit).text = amountFormat(shiftJournal.debit ?: 0f)
                view.findViewById<AppCompatTextView>(R.id.tvBalance).text = amountFormat(shiftJournal.balance ?: 0f)
            }
        }

    }

}
