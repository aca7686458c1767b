/*
 * Shows the salesperson list held by SalespersonManager in a RecyclerView. The user can reload it
 * by swiping or by a button, or open the web console in a browser. When the view is created, the
 * fragment shows the cached list, or asks the server for it if none is loaded yet. The result
 * arrives through dataChanged, which reaches the fragment only between onStart and onStop, while
 * it is registered as a listener. Each notification refreshes the adapter and the empty-state
 * panel on the UI thread.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import kotlinx.android.synthetic.main.fragment_manage_salesperson.view.*
import org.jetbrains.anko.runOnUiThread

class SalespersonManageFragment: Fragment(), BaseManager.Listener {

    private lateinit var mView: View
    private lateinit var mSalesPersonAdapter: SalesPersonAdapter

    companion object {
        @JvmStatic
        fun newInstance(): SalespersonManageFragment {
            return SalespersonManageFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_manage_salesperson, container, false)
        mSalesPersonAdapter = SalesPersonAdapter()
        mView.rvSalespersons.adapter = mSalesPersonAdapter
        setUpViews()
        setListeners()
        return mView
    }

    private fun setUpViews() {
        // A null list means nothing has been loaded yet, so a server load is started. Otherwise
        // the cached list is shown at once by calling dataChanged directly; the type argument 0 is
        // ignored there.
        if (SalespersonManager.getSalesPersons() == null)
            loadSalesPersons(mView.context)
        else
            dataChanged(SalespersonManager, 0)
    }

    private fun setListeners() {
        mView.swipeRefresh.setOnRefreshListener {
            // The swipe spinner is turned off at once. Loading progress is shown instead by the
            // empty-state text that dataChanged sets.
            mView.swipeRefresh.isRefreshing = false
            loadSalesPersons(mView.context)
        }
        mView.btReloadSalespersons.setOnClickListener {
            loadSalesPersons(mView.context)
        }
        mView.btSalespersonsWeb.setOnClickListener{
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.vendor.example/console/sales-person"))
            startActivity(browserIntent)
        }
    }

    private fun loadSalesPersons(appContext: Context) {
        SalespersonManager.loadSalesPersonsFromServer(appContext)
    }

    override fun onStart() {
        super.onStart()
        // Notifications that arrive while the fragment is stopped are not received.
        SalespersonManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        SalespersonManager.removeListener(this)
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // With no attached context, the update is skipped. Posting to the UI thread lets the
        // manager notify from any thread.
        context?.runOnUiThread {
            val salesPersons = SalespersonManager.getSalesPersons()
            mSalesPersonAdapter.setSalespersons(salesPersons ?: listOf())
            // The empty panel is made visible first, and the branches below pick its text or hide
            // it. A null list shows the loading text, an empty list shows the no-salespersons
            // text, and any non-empty list hides the panel.
            mView.layoutEmpty.visibility = View.VISIBLE
            when {
                salesPersons == null -> mView.tvEmptySalespersons.text = getString(R.string.string_loading_salespersons)
                salesPersons.isEmpty() -> mView.tvEmptySalespersons.text = getString(R.string.string_no_salespersons)
                else -> mView.layoutEmpty.visibility = View.GONE
            }
        }
    }
}
