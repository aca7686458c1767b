/*
 * Shows the payment modes held by PaymentModesManager and lets the user reload them from the
 * server or open the admin settings page in a browser. The fragment listens to the manager between
 * onStart and onStop. Each dataChanged call reads the manager's current list on the UI thread,
 * gives it to PaymentModesAdapter and sets an empty-state panel. A null list means still loading,
 * an empty list means no modes, and anything else hides the panel.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import org.jetbrains.anko.runOnUiThread

class PaymentModesManageFragment : Fragment(), BaseManager.Listener {

    private lateinit var mPaymentModesAdapter: PaymentModesAdapter
    private lateinit var mView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_manage_payment_modes, container, false)

        // mView and the adapter must both be set before setUpViews runs, because dataChanged,
        // which setUpViews can call, reads both.
        mPaymentModesAdapter = PaymentModesAdapter()
        mView.findViewById<RecyclerView>(R.id.rvPaymentModes).adapter = mPaymentModesAdapter

        setUpViews()
        setListeners()
        return mView
    }

    private fun setUpViews() {
        // A null list means nothing is loaded yet, so a server load is started. Otherwise the
        // cached list is shown at once by calling dataChanged directly; the 0 passed as type has
        // no effect, because dataChanged does not read type.
        if (null == PaymentModesManager.getPaymentModes())
            loadPaymentModes(mView.context)
        else
            dataChanged(PaymentModesManager, 0)
    }

    private fun setListeners() {
        mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is turned off at once rather than when the load ends; the list itself
            // only changes when dataChanged runs.
            mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            loadPaymentModes(mView.context)
        }
        mView.findViewById<WelroliaButton>(R.id.btReloadPaymentModes).setOnClickListener {
            loadPaymentModes(mView.context)
        }
        mView.findViewById<WelroliaButton>(R.id.btPaymentModesWeb).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("https://pos-admin.example/console/settings/?tab=payment-modes")
            startActivity(i)
        }
    }

    private fun loadPaymentModes(context: Context) {
        PaymentModesManager.loadFromServer(context)
    }

    override fun onStart() {
        super.onStart()
        // Updates sent while the fragment is stopped are not received, so until the next notice
        // the list shows whatever was last bound.
        PaymentModesManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        PaymentModesManager.removeListener(this)
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // context is null once the fragment is detached, and then the whole update is skipped.
        // sender and type are never checked, so any notice from the manager refreshes the list.
        context?.runOnUiThread {
            val paymentModes = PaymentModesManager.getPaymentModes()
            if (paymentModes == null)
                mPaymentModesAdapter.setPaymentModes(emptyList())
            else
                mPaymentModesAdapter.setPaymentModes(paymentModes)

            // The panel is shown first and hidden only on the last line, so both early returns
            // leave it visible with their own message.
            mView.findViewById<LinearLayout>(R.id.layoutEmpty).visibility = VISIBLE

            if (null == paymentModes) {
                mView.findViewById<AppCompatTextView>(R.id.tvEmptyPaymentModes).text =
                    getString(R.string.string_loading_payment_modes)
                return@runOnUiThread
            }
            if (paymentModes.isEmpty()) {
                mView.findViewById<AppCompatTextView>(R.id.tvEmptyPaymentModes).text =
                    getString(R.string.string_no_payment_modes_available)
                return@runOnUiThread
            }

            mView.findViewById<LinearLayout>(R.id.layoutEmpty).visibility = GONE
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): PaymentModesManageFragment {
            return PaymentModesManageFragment()
        }
    }
}
