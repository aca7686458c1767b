/*
 * Shows the shop profiles held by ShopManager in a list, and when a row is tapped it stores that
 * shop in ShopManager and opens TerminalListActivity. onCreateView inflates the layout, creates
 * the progress dialog and adapter, then fills the list from ShopManager.getShops().
 * Pull-to-refresh and ShopManager change notifications both rerun that same fill. The fragment
 * listens to ShopManager only between onStart and onStop, and it moves notifications onto the UI
 * thread before touching views.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.ShopProfile
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.views.activities.TerminalListActivity
import com.welrolia.yescloudbill.views.dialogs.ProgressDialog
import kotlinx.android.synthetic.main.fragment_shop_list.view.*
import kotlinx.android.synthetic.main.list_item_manage_shop.view.*
import org.jetbrains.anko.runOnUiThread
import java.util.Date

class ShopListFragment : Fragment(), BaseManager.Listener {

    /**
     * Root view set in onCreateView, and every method here reads its widgets through it, so none
     * of them may run before onCreateView.
     */
    private lateinit var mView: View
    private lateinit var mShopListAdapter: ShopListAdapter
    private lateinit var mProgressDialog: ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_shop_list, container, false)
        // Initialize ProgressDialog
        mProgressDialog = ProgressDialog(mView.context)
        // Initialize the shop adapter
        mShopListAdapter = ShopListAdapter()
        // The adapter is attached before populateShops so that the first setShops call already
        // updates the visible RecyclerView.
        mView.rvShopList.adapter = mShopListAdapter
        // Show shops
        populateShops()
        // Set listeners
        setListeners()
        return mView
    }

    fun setListeners() {
        mView.swipeRefreshShopList.setOnRefreshListener {
            // The spinner is cleared at once because populateShops gets its list from a direct
            // call to ShopManager.getShops and does not wait on a callback.
            mView.swipeRefreshShopList.isRefreshing = false
            populateShops()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is added here and removed in onStop, so dataChanged only arrives while the
        // fragment is started.
        ShopManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        ShopManager.removeListener(this)
    }

    private fun populateShops() {
        mProgressDialog.show()
        val shopProfileList = ShopManager.getShops()
        // A null list and an empty list both show the empty layout and return early, and the
        // adapter keeps whatever list it held before.
        if (shopProfileList.isNullOrEmpty()) {
            mView.layoutEmpty.visibility = View.VISIBLE
            mProgressDialog.dismiss()
            return
        }
        mView.layoutEmpty.visibility = View.GONE
        mShopListAdapter.setShops(shopProfileList)
        mProgressDialog.dismiss()
    }

    private fun openTerminalsPage() {
        startActivity(Intent(mView.context, TerminalListActivity::class.java))
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // dataChanged may be called off the main thread, so the reload is posted to the UI thread.
        // sender and type are ignored, so any change reloads the whole list.
        mView.context.runOnUiThread {
            populateShops()
        }
    }

    inner class ShopListAdapter : RecyclerView.Adapter<ShopListAdapter.ViewHolder>() {

        /**
         * Starts empty, so getItemCount is 0 until setShops is called.
         */
        private var mShopList: List<ShopProfile> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_manage_shop,
                parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mShopList[position])
        }

        override fun getItemCount(): Int {
            return mShopList.size
        }

        fun setShops(shopProfileList: List<ShopProfile>) {
            // Stores the caller's list reference, and notifyDataSetChanged rebinds every visible
            // row.
            mShopList = shopProfileList
            notifyDataSetChanged()
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            fun bind(shopProfile: ShopProfile) {
                view.tvShopName.text = shopProfile.shopName
                view.tvCurrency.text = shopProfile.currency
                view.tvMobileNo.text = shopProfile.mobileNo
                view.tvSubscriptionDate.text =
                    DateUtils.getFormattedDate(shopProfile.licenceValidity ?: Date())
                view.setOnClickListener {
                    // The shop is stored before the activity starts, so it is already set when
                    // TerminalListActivity is created.
                    ShopManager.setShopProfile(shopProfile)
                    openTerminalsPage()
                }
            }
        }
    }

}
