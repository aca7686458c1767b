/*
 * Provides a screen to start and stop a KOT server held in ServerService and shows its status, the
 * device IP, and counts of sales persons and tables. The service is bound in onStart and unbound
 * in onStop; once connected the fragment registers as its listener, and serverStatusChanged
 * refreshes the status views. The fragment also listens to KotManager and SalespersonManager,
 * whose dataChanged rewrites both summaries on the UI thread. Buttons toggle the server or ask the
 * managers to reload from the server, and the results arrive through those callbacks.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.SalespersonManager
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.utils.kot.ServerService
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton
import java.net.NetworkInterface
import org.jetbrains.anko.runOnUiThread

class KotFragment : Fragment(), BaseManager.Listener, ServerService.Listener {

    /**
     * Null until the binding connects and again after onStop, so every use goes through a safe
     * call.
     */
    private var mService: ServerService? = null

    /**
     * Set in onCreateView; updateUi and dataChanged read it, so they must not run before the view
     * is created.
     */
    private lateinit var mView: View

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects the service to return its own MyBinder, as a local in-process
            // binding does.
            val binder: ServerService.MyBinder = service as ServerService.MyBinder
            mService = binder.getService()
            mService?.addListener(this@KotFragment)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Called when the connection with the service disconnects unexpectedly
            mService?.removeListener(this@KotFragment)
            mService = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_manage_kot, container, false).apply {
            mView = this
            this.findViewById<WelroliaPrimaryButton>(R.id.btAction).setOnClickListener {
                // Running means stop; not running or not yet bound means start, which does nothing
                // while mService is still null.
                if(mService?.isServerRunning() == true){
                    stopServer()
                }else{
                    startServer()
                }
            }
            this.findViewById<WelroliaPrimaryButton>(R.id.btRefreshSalesPersons).setOnClickListener {
                // The reload result comes back through dataChanged, since this fragment is a
                // SalespersonManager listener.
                SalespersonManager.loadSalesPersonsFromServer(it.context)
            }
            this.findViewById<WelroliaPrimaryButton>(R.id.btRefreshTables).setOnClickListener {
                KotManager.loadTablesFromServer(it.context)
            }
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously,
        // so mService is still null right after this call.
        Intent(context, ServerService::class.java).also { intent ->
            context?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        KotManager.addListener(this)
        SalespersonManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        // onServiceDisconnected is not called on a normal unbind, so the listener is removed and
        // the reference dropped here before unbinding.
        mService?.removeListener(this)
        mService = null
        context?.unbindService(connection)
        KotManager.removeListener(this)
        SalespersonManager.removeListener(this)
    }

    private fun updateUi(){
        // An unbound service counts as a stopped server.
        val status : Boolean = mService?.isServerRunning() ?: false
        mView.findViewById<AppCompatTextView>(R.id.tvStatus).text =
            if(status)getString(R.string.string_select_kot_server_running)else getString(R.string.string_select_kot_server_not_running)
        mView.findViewById<WelroliaPrimaryButton>(R.id.btAction).text =
            if (status) getString(R.string.stop_server)else getString(R.string.start_server)
        mView.findViewById<AppCompatTextView>(R.id.tvServerIp).text =
            if (status) getString(R.string.string_server_ip)+": "+getDeviceIpAddress()else "-"
    }

    // First site-local IPv4 address of any network interface
    private fun getDeviceIpAddress(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces().iterator().asSequence()
                .mapNotNull { intf ->
                    intf.inetAddresses.iterator().asSequence()
                        .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress && !it.hostAddress.contains(':') }
                        ?.hostAddress
                }
                .firstOrNull()
        } catch (ex: java.lang.Exception) {
            // Any failure while listing interfaces yields null instead of crashing the screen.
            ex.printStackTrace()
            null
        }
    }

    private fun stopServer() {
        mService?.stopServer()
    }

    private fun startServer() {
        mService?.startServer()
    }

    override fun serverStatusChanged() {
        // Skips the update when the fragment is no longer attached, because updateUi needs context
        // for getString.
        if(context != null){
            updateUi()
        }
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        // Both summaries are rebuilt whatever the sender or type; a null list shows count 0 and
        // empty text, while two sales persons show 2 followed by their names joined with ", ".
        context?.runOnUiThread {
            val salesPersons = SalespersonManager.getSalesPersons()
            val salesPersonsText = salesPersons?.joinToString(", ") ?: ""
            mView.findViewById<AppCompatTextView>(R.id.tvSalesPersonsDetails).text = getString(R.string.string_we_have) + " " + (salesPersons?.size?: 0) + " " + getString(R.string.string_sales_persons_available) + " " + salesPersonsText
            val tables = KotManager.getTables()
            val tablesText = tables?.joinToString(", ") ?: ""
            mView.findViewById<AppCompatTextView>(R.id.tvTablesDetails).text = getString(R.string.string_we_have) + " " + (tables?.size?: 0) + " " + getString(R.string.string_tables_available) + " " + tablesText
        }
    }

    companion object {
        /**
         * Lets Java callers use KotFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance() = KotFragment()
    }
}
