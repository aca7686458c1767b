/*
 * Shows a list of ItemSummary rows in a RecyclerView. setData stores the list and redraws every
 * row. Each row is inflated from the item summary layout, and bind copies the five fields into its
 * text views as plain strings.
 */
package com.welrolia.yescloudbill.views.activities.reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R

class ItemSummaryListAdapter : RecyclerView.Adapter<ItemSummaryListAdapter.ViewHolder>() {

    var mItemSummaryList: List<ItemSummary>? = null

    fun setData(itemSummaryList: List<ItemSummary>) {
        mItemSummaryList = itemSummaryList
        // Redraws every row, because the adapter does not work out which rows changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_item_summary_report,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount is zero until setData runs, so rows are only bound once a list is set.
        if (mItemSummaryList != null) {
            val itemSummary = mItemSummaryList!![position]
            holder.bind(itemSummary)
        }
    }

    override fun getItemCount(): Int {
        return mItemSummaryList?.size ?: 0
    }

    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        fun bind(itemSummary: ItemSummary) {
            // A null itemId shows as the text "null", and the float fields print as, for example,
            // 2.5 or 12.0.
            mView.findViewById<AppCompatTextView>(R.id.tvItemId).text = itemSummary.itemId.toString()
            mView.findViewById<AppCompatTextView>(R.id.tvItemName).text = itemSummary.itemName
            mView.findViewById<AppCompatTextView>(R.id.tvQuantity).text = itemSummary.quantity.toString()
            mView.findViewById<AppCompatTextView>(R.id.tvTax).text = itemSummary.taxAmount.toString()
            mView.findViewById<AppCompatTextView>(R.id.tvTotalAmount).text =
                itemSummary.totalAmount.toString()
        }
    }
}
