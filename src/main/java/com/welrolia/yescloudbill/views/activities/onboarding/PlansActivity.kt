/*
 * Lists the subscription plans the user can buy, plus a button that opens WhatsApp support.
 * onCreate attaches a PlansAdapter to the RecyclerView and starts loading plans. The load callback
 * picks which of the error, loading and plan-list layouts is visible and hands the plans to the
 * adapter.
 */
package com.welrolia.yescloudbill.views.activities.onboarding

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.licence.WelroliaLicenceManager
import com.welrolia.yescloudbill.utils.WhatsappUtils
import com.welrolia.yescloudbill.views.activities.BaseActivity

class PlansActivity: BaseActivity() {

    override var loginRequired: Boolean= false
    private lateinit var mAdapter: PlansAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plans)
        mAdapter= PlansAdapter(this)
        findViewById<RecyclerView>(R.id.rvPlans).adapter= mAdapter
        loadSubscriptionPlans()

        findViewById<AppCompatButton>(R.id.btWhatsappCustomerCare).setOnClickListener {
            WhatsappUtils.openWhatsappSupport(it)
        }
    }

    private fun loadSubscriptionPlans() {
        WelroliaLicenceManager.getSubscriptionPlans(this){
            // The callback may arrive off the main thread, so all view changes are posted to the
            // UI thread.
            runOnUiThread{
                // All three layouts are hidden first, then exactly one is shown. A null or empty
                // result shows the error layout, and any non-empty list goes to the adapter and
                // shows the plan list.
                findViewById<RelativeLayout>(R.id.errorLayout).visibility= View.GONE
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility= View.GONE
                findViewById<RelativeLayout>(R.id.planListLayout).visibility= View.GONE
                if(it.isNullOrEmpty()){
                    findViewById<RelativeLayout>(R.id.errorLayout).visibility= View.VISIBLE
                }else{
                    mAdapter.setData(it)
                    findViewById<RelativeLayout>(R.id.planListLayout).visibility= View.VISIBLE
                }
            }

        }
    }
}
