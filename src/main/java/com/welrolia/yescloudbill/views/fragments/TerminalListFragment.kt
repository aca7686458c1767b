/*
 * Lists the sales terminals held by TerminalManager and lets the user attach one by tapping it.
 * onCreateView first shows whatever TerminalManager already holds, then asks TerminalManager to
 * load terminals from the server, and pull-to-refresh repeats only that server request. Redrawing
 * happens in dataChanged, which stops the refresh spinner and refills the list on the UI thread.
 * The fragment receives those calls only between onStart and onStop. Tapping a terminal that has a
 * MAC ID asks for confirmation first, otherwise attachTerminal is called straight away, and
 * messages from the server load are shown as toasts.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.TerminalManager
import com.welrolia.yescloudbill.models.Terminal
import com.welrolia.yescloudbill.views.dialogs.ProgressDialog
import kotlinx.android.synthetic.main.fragment_terminal_list.view.*
import kotlinx.android.synthetic.main.list_item_manage_terminal.view.*
import org.jetbrains.anko.runOnUiThread

class TerminalListFragment : Fragment(), BaseManager.Listener {

    /**
     * Root view inflated in onCreateView, and all widget access below goes through it.
     */
    private lateinit var mView: View
    private lateinit var mTerminalListAdapter: TerminalListAdapter
    private lateinit var mProgressDialog: ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_terminal_list, container, false)
        // Initialize ProgressDialog
        mProgressDialog = ProgressDialog(mView.context)
        // Initialize the Terminal Adapter
        mTerminalListAdapter = TerminalListAdapter()
        // The adapter is attached before populateTerminals so that setSalesTerminals updates the
        // visible list.
        mView.rvTerminalList.adapter = mTerminalListAdapter
        // Set Listeners
        setListeners()
        // Load terminals from server
        populateTerminals()
        // Cached terminals are drawn first so the list is not blank while the server request runs.
        // The fresh data is drawn later from dataChanged, not here.
        loadTerminalsFromServer()
        return mView
    }

    fun setListeners() {
        mView.swipeRefreshTerminalList.setOnRefreshListener {
            // The spinner is not cleared here, because dataChanged clears it once TerminalManager
            // reports a change.
            loadTerminalsFromServer()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only while started and removed in onStop, so no dataChanged
        // calls arrive after the fragment stops.
        TerminalManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        TerminalManager.removeListener(this)
    }

    /**
     * onlyIfEmpty defaults to false, so both calls in this class always request the server. With
     * true, the request is made only when getTerminals() returns null. A non-null empty list would
     * skip the request.
     */
    private fun loadTerminalsFromServer(onlyIfEmpty: Boolean = false) {
        // When the fragment has no activity, nothing is requested.
        activity?.let { activity ->
            if (!onlyIfEmpty || TerminalManager.getTerminals() == null) {
                // Each message passed to the callback is shown as a toast through
                // AlertHelper.toastOnUiThread, which takes the activity.
                TerminalManager.loadSalesTerminalsFromServer(activity) { message ->
                    AlertHelper.toastOnUiThread(activity, message)
                }
            }
        }
    }

    private fun populateTerminals() {
        val salesTerminals = TerminalManager.getTerminals()
        // A null or empty list shows the empty layout and returns before the adapter or progress
        // dialog is touched, so the adapter keeps its earlier rows.
        if (salesTerminals.isNullOrEmpty()) {
            mView.layoutEmpty.visibility = View.VISIBLE
            return
        }

        mView.layoutEmpty.visibility = View.GONE
        mTerminalListAdapter.setSalesTerminals(salesTerminals)
        mProgressDialog.dismiss()
    }

    private fun setTerminalForAttach(salesTerminal: Terminal) {
        // The attach request is handed to TerminalManager with the fragment view's context.
        TerminalManager.attachTerminal(mView.context, salesTerminal)
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        mView.context.runOnUiThread {
            // Every change notification stops the pull-to-refresh spinner, whatever its sender or
            // type.
            mView.swipeRefreshTerminalList.isRefreshing = false
            populateTerminals()
        }
    }

    inner class TerminalListAdapter : RecyclerView.Adapter<TerminalListAdapter.ViewHolder>() {

        /**
         * Empty until setSalesTerminals is called, so no rows are shown before that.
         */
        private var mSalesTerminals: List<Terminal> = listOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_manage_terminal,
                parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mSalesTerminals[position])
        }

        override fun getItemCount(): Int {
            return mSalesTerminals.size
        }

        fun setSalesTerminals(salesTerminals: List<Terminal>) {
            mSalesTerminals = salesTerminals
            notifyDataSetChanged()
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            fun bind(salesTerminal: Terminal) {

                // A terminal with a MAC ID is treated as attached, so its status reads "Attached"
                // in red. Without one, the status text is empty and its colour is green_active.
                val colorAttached = view.context.resources.getColor(R.color.red)
                val colorNotAttached = view.context.resources.getColor(R.color.green_active)

                view.apply {
                    tvTerminalName.text = salesTerminal.name
                    tvStatus.text = if (salesTerminal.macId != null) "Attached" else ""
                    tvStatus.setTextColor(if (salesTerminal.macId == null) colorNotAttached else colorAttached)
                    tvMacId.text = salesTerminal.macId ?: ""
                    tvLocation.text = salesTerminal.location ?: ""
                    setOnClickListener {
                        // Already attached elsewhere: ask before forcing the attach
                        if (salesTerminal.macId != null) {
                            // The dialog cannot be cancelled, so only Yes (which attaches) or No
                            // (which just dismisses) closes it.
                            AlertDialog.Builder(view.context)
                                .setTitle(getString(R.string.string_confirm_force_attach_title))
                                .setMessage(getString(R.string.string_confirm_force_attach))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.string_no)) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .setPositiveButton(getString(R.string.string_yes)) { _, _ ->
                                    setTerminalForAttach(salesTerminal)
                                }
                                .create().show()
                        } else
                            setTerminalForAttach(salesTerminal)
                    }
                }
            }
        }
    }

}
