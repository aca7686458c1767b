/*
 * Feeds subscription plans into a RecyclerView, drawing each row from list_item_subscription_plan
 * with the plan's name and price. setData swaps in a new list and refreshes every row. Tapping a
 * row passes that plan and the held activity to WelroliaLicenceManager.purchasePlan.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.licence.WelroliaLicenceManager
import com.welrolia.yescloudbill.models.SubscriptionPlan

class PlansAdapter(private val mActivity: Activity): RecyclerView.Adapter<PlansAdapter.ViewHolder>() {
    /**
     * This is null until setData is called. Until then getItemCount reports 0, and
     * onBindViewHolder returns without binding.
     */
    private var plans: List<SubscriptionPlan> ?= null

    class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView){
        fun bind(activity: Activity,plan: SubscriptionPlan){

            mView.findViewById<AppCompatTextView>(R.id.tvName).text= plan.name
            // The amount's string form follows a rupee sign, with no formatting of its own.
            mView.findViewById<AppCompatTextView>(R.id.tvAmount).text= "₹${plan.amount}"
            // The click listener is set on every bind, so a recycled row purchases the plan it
            // currently shows.
            mView.setOnClickListener {

                WelroliaLicenceManager.purchasePlan(activity,plan){

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_subscription_plan, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = plans?: return
        item[position].also {
            holder.bind(mActivity,it)
        }
    }

    override fun getItemCount(): Int {
        return plans?.size?:0
    }

    fun setData(plans: List<SubscriptionPlan>?) {
        this.plans= plans
        notifyDataSetChanged()
    }
}
