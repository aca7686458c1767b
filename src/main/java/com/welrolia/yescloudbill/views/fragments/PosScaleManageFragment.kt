/*
 * Manages scale machines and a scale server through PosScalesManager. It shows a RecyclerView of
 * machines through MachinesAdapter, a status line, and buttons to add a machine and to start or
 * stop the server. The fragment listens to the manager from onResume to onStop, and dataChanged
 * routes each event on the UI thread by its type. Status events refresh the buttons and the status
 * text, while machine events make the adapter resync. The click handlers do not change the buttons
 * themselves; they change only on resume or on a later status event.
 */
package com.welrolia.yescloudbill.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import com.welrolia.yescloudbill.views.dialogs.MachineFormDialog

class PosScaleManageFragment : Fragment(), BaseManager.Listener {

    private lateinit var mMachinesAdapter: MachinesAdapter
    private lateinit var mView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_pos_scale_manage, container, false)

        // The adapter is created before any listener is set, since the refresh handler and
        // dataChanged both call it.
        mMachinesAdapter = MachinesAdapter()
        mView.findViewById<RecyclerView>(R.id.rvMachines).adapter = mMachinesAdapter

        mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            mView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            // A swipe clears the spinner at once and makes the adapter resync directly, without
            // asking the manager for anything.
            mMachinesAdapter.syncMachines()
        }

        mView.findViewById<WelroliaPrimaryButton>(R.id.btnNewMachine).setOnClickListener {
            // The dialog gets no callback from here, so a new machine shows in the list only after
            // a machines event or a swipe refresh.
            MachineFormDialog(it.context).show()
        }

        mView.findViewById<WelroliaPrimaryButton>(R.id.btnStartServer).setOnClickListener {
            // The clicked view is handed to the manager. The start and stop buttons stay as they
            // are until updateServerStartButtonText runs.
            PosScalesManager.startScaleServer(it)
        }

        mView.findViewById<WelroliaPrimaryButton>(R.id.btnStopServer).setOnClickListener {
            PosScalesManager.requestStopScaleServer()
        }

        return mView
    }

    override fun onResume() {
        super.onResume()
        PosScalesManager.addListener(this)
        // Refreshing here makes the buttons match the current server state, even if status events
        // were sent while the fragment was not listening.
        updateServerStartButtonText()
    }

    override fun onStop() {
        super.onStop()
        PosScalesManager.removeListener(this)
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // activity is null once the fragment is detached, and then events are dropped. A sender
        // other than PosScalesManager, or any type not listed below, falls through both when
        // blocks and changes nothing.
        activity?.runOnUiThread {
            when (sender) {
                is PosScalesManager -> {
                    // 0, 1: server state changed; 2: machine list changed
                    when (type) {
                        // A new-listener event is handled like a status change, so that event also
                        // refreshes the buttons.
                        BaseManager.CHANGE_TYPE_NEW_LISTENER,
                        PosScalesManager.CHANGE_TYPE_SERVER_STATUS -> {
                            updateServerStartButtonText()
                        }
                        PosScalesManager.CHANGE_TYPE_MACHINES -> {
                            mMachinesAdapter.syncMachines()
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of start and stop is visible, matching isServerRunning. This runs on resume and
     * on type 0 or 1 events.
     */
    private fun updateServerStartButtonText() {
        // When isServerRunning returns true, start is hidden, stop is shown and the status reads
        // running; false flips all three. The status text is a fixed string, not a string
        // resource.
        if (PosScalesManager.isServerRunning()) {
            mView.findViewById<WelroliaPrimaryButton>(R.id.btnStartServer).visibility = GONE
            mView.findViewById<WelroliaPrimaryButton>(R.id.btnStopServer).visibility = VISIBLE
            mView.findViewById<AppCompatTextView>(R.id.serverStatus).setText("SCALE SERVER RUNNING")
        } else {
            mView.findViewById<WelroliaPrimaryButton>(R.id.btnStartServer).visibility = VISIBLE
            mView.findViewById<WelroliaPrimaryButton>(R.id.btnStopServer).visibility = GONE
            mView.findViewById<AppCompatTextView>(R.id.serverStatus).setText("SCALE SERVER NOT RUNNING")
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): PosScaleManageFragment {
            return PosScaleManageFragment()
        }
    }
}
