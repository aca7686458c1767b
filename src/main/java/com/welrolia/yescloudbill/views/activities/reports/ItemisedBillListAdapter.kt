/*
 * Shows itemised bill rows in a RecyclerView. setData stores the list and redraws every row, and
 * getItemCount reports its size. Each row is inflated from the itemised bill summary layout and
 * filled by ViewHolder.bind.
 */
package com.welrolia.yescloudbill.views.activities.reports

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.weightFormat

class ItemisedBillListAdapter : RecyclerView.Adapter<ItemisedBillListAdapter.ViewHolder>() {
    var mItemisedBillList: List<ItemisedBill>? = null

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Looks up the five text views on every bind and fills them with only the bill number,
         * item name, quantity, tax and amount. A null item name is shown as dashes.
         */
        fun bind(itemisedBillList: ItemisedBill) {
            mView.findViewById<AppCompatTextView>(R.id.tvBillNo).text = itemisedBillList.billNumber
            mView.findViewById<AppCompatTextView>(R.id.tvItemName).text =
                itemisedBillList.itemName ?: "---"
            mView.findViewById<AppCompatTextView>(R.id.tvQuantity).text =
                itemisedBillList.quantity.weightFormat()
            mView.findViewById<AppCompatTextView>(R.id.tvTax).text =
                itemisedBillList.tax.amountFormat()
            mView.findViewById<AppCompatTextView>(R.id.tvTotalAmount).text =
                itemisedBillList.amount.amountFormat()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(itemisedBillList: List<ItemisedBill>) {
        this.mItemisedBillList = itemisedBillList
        // Redraws every row, because the whole list is replaced and no per-item difference is
        // worked out.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_itemised_bill_summary_report, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binds nothing if no list is set. In that case getItemCount returns zero, so no row asks
        // for a position.
        mItemisedBillList?.get(position)?.let { holder.bind(it) }

    }

    override fun getItemCount(): Int {
        // Reports zero rows until setData has been called.
        return mItemisedBillList?.size ?: 0
    }

}
