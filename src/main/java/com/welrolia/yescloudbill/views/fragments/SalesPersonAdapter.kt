/*
 * Lists salespersons as rows showing name and username, and opens a salesperson's login page
 * through SalespersonManager when the row is tapped. The whole list is replaced through
 * setSalespersons, which redraws every row.
 */
package com.welrolia.yescloudbill.views.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import kotlinx.android.synthetic.main.list_item_manage_salesperson.view.*

class SalesPersonAdapter : RecyclerView.Adapter<SalesPersonAdapter.ViewHolder>() {
    // Starts empty, so the list shows no rows until setSalespersons is called.
    private var mSalespersons = listOf<SalesPerson>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_manage_salesperson,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mSalespersons[position])
    }

    override fun getItemCount(): Int = mSalespersons.size

    fun setSalespersons(salespersons: List<SalesPerson>) {
        mSalespersons = salespersons
        // Without a diff, every row is rebound even if only one salesperson changed.
        notifyDataSetChanged()
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(salesperson: SalesPerson) {
            view.tvName.text = salesperson.name
            view.tvUsername.text = salesperson.username
            // The listener is reattached on each bind, so a recycled row always opens the login
            // for the salesperson it now shows.
            view.layoutListItemSalesperson.setOnClickListener {
                SalespersonManager.openSalespersonLoginPage(view.context, salesperson)
            }
        }
    }
}
