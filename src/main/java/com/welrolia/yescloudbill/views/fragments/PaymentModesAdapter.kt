/*
 * Lists payment modes in a RecyclerView, one row per mode with its name and an active or inactive
 * label taken from string resources. The owner pushes a whole list through setPaymentModes, which
 * swaps the held list and redraws every row. Rows are inflated in onCreateViewHolder and filled in
 * by ViewHolder.bind.
 */
package com.welrolia.yescloudbill.views.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.models.PaymentMode

class PaymentModesAdapter : RecyclerView.Adapter<PaymentModesAdapter.ViewHolder>() {

    /**
     * Starts as an empty list, so getItemCount returns 0 before any data arrives; the null-safe
     * reads below would also give 0 rows if it ever held null.
     */
    private var mPaymentModes: List<PaymentMode>? = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_manage_payment_modes,
            parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val paymentMode = mPaymentModes?.get(position)
        paymentMode?.let { holder.bind(it) }
    }

    override fun getItemCount(): Int {
        return mPaymentModes?.size ?: 0
    }

    fun setPaymentModes(paymentModes: List<PaymentMode>) {
        mPaymentModes = paymentModes
        // No diffing is done, so every visible row is rebound: replacing 3 modes with 5 rebinds
        // all of them.
        notifyDataSetChanged()
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(paymentMode: PaymentMode) {
            // Both text views are looked up again on each bind rather than held by the ViewHolder.
            view.findViewById<AppCompatTextView>(R.id.tvName).text = paymentMode.name
            view.findViewById<AppCompatTextView>(R.id.tvStatus).text =
                if (paymentMode.isActive) view.context.getString(R.string.string_active) else view.context.getString(
                    R.string.string_inactive
                )
        }

    }
}
