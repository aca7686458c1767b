/*
 * Shows a list of bill summaries in a RecyclerView, one inflated row per bill. setData replaces
 * the whole list and asks for a full redraw; before it is first called the list is null and
 * getItemCount reports zero rows. Each bound row looks up its text views and fills them, printing
 * "---" for any missing figure.
 */
package com.welrolia.yescloudbill.views.activities.reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat

class BillSummaryListAdapter : RecyclerView.Adapter<BillSummaryListAdapter.ViewHolder>() {

    var mBillSummaryList: List<BillSummary>? = null

    fun setData(billSummaryList: List<BillSummary>) {
        mBillSummaryList = billSummaryList
        // Every visible row is rebound, since no finer-grained change notification is sent.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_bill_summary_report, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Nothing is bound while the list is still null.
        mBillSummaryList?.get(position)?.let { holder.bind(it) }
    }

    override fun getItemCount(): Int {
        return mBillSummaryList?.size ?: 0
    }

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bind(billSummary: BillSummary) {

            mView.findViewById<AppCompatTextView>(R.id.tvBillNo).text = billSummary.billNumber
            mView.findViewById<AppCompatTextView>(R.id.tvDate).text = billSummary.date
            mView.findViewById<AppCompatTextView>(R.id.tvTime).text = billSummary.time
            // A null count shows "---"; otherwise the number is printed as is, so 0 prints "0".
            mView.findViewById<AppCompatTextView>(R.id.tvNumberOfItems).text = if (billSummary.numberOfItems == null) "---" else "${billSummary.numberOfItems}"
            // Tax and total reach amountFormat only when non-null, so it never receives null.
            mView.findViewById<AppCompatTextView>(R.id.tvTax).text = if(billSummary.tax == null) "---" else amountFormat(billSummary.tax)
            mView.findViewById<AppCompatTextView>(R.id.tvTotalAmount).text = if(billSummary.totalAmount == null) "---" else amountFormat(billSummary.totalAmount)
        }
    }

}
