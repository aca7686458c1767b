/*
 * Shows the print queue entries held by PortPrinterManager in a grid and offers start and stop
 * buttons for its print worker. A Timer polls isPrintRunning once a second on its own thread and
 * posts the result to the UI thread, and that result decides which button is visible. The queue
 * list is read only on creation and on swipe-to-refresh, not on each timer tick. The timer is
 * cancelled in onDestroy so no more polling is posted after the activity is destroyed.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager
import com.welrolia.yescloudbill.managers.print.type.PortPrinterManager.PrintQueueEntry
import com.welrolia.yescloudbill.views.custom.WelroliaButton

import java.util.Timer
import java.util.TimerTask

class PrintQueueActivity : BaseActivity() {

    private lateinit var mPrintQueueAdapter: PrintQueueAdapter

    /**
     * Created with the activity. It is cancelled in onDestroy, and a cancelled Timer cannot be
     * scheduled again.
     */
    private val mThreadTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_queue)
        setSupportActionBar(findViewById(R.id.toolbar))
        setUpViews()
        setListeners()
        getThreadDetails()
    }

    // Checks the print worker state every second
    private fun getThreadDetails() {
        // The first check runs after 1000 ms and then repeats every 1000 ms. setThreadDetails
        // touches views, so it is posted with runOnUiThread.
        mThreadTimer.schedule(object : TimerTask() {
            override fun run() {
                val threadRunning = PortPrinterManager.isPrintRunning()
                runOnUiThread { setThreadDetails(threadRunning) }
            }
        }, 1000L, 1000L)
    }

    override fun onDestroy() {
        mThreadTimer.cancel()
        super.onDestroy()
    }

    private fun setUpViews() {
        mPrintQueueAdapter = PrintQueueAdapter()
        // Landscape gets 5 columns and any other orientation 2; the value is read only in
        // onCreate.
        val columns = if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            5
        } else {
            2
        }
        findViewById<RecyclerView>(R.id.rvActivePrintQueue).layoutManager = GridLayoutManager(this,columns)
        findViewById<RecyclerView>(R.id.rvActivePrintQueue).adapter = mPrintQueueAdapter
        // Called right after the adapter is attached, which sets the lateinit list before the
        // RecyclerView asks for the item count.
        loadActiveQueues()
    }

    private fun setListeners() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshQueue).setOnRefreshListener {
            // The spinner is cleared at once because the reload is a synchronous read of the
            // queues.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshQueue).isRefreshing = false
            loadActiveQueues()
        }
        findViewById<WelroliaButton>(R.id.btStart).setOnClickListener {
            // Stop is shown at once; Start stays visible until the next timer tick sees the worker
            // running and hides it.
            PortPrinterManager.startPrintWorker()
            findViewById<WelroliaButton>(R.id.btStop).visibility = View.VISIBLE
        }
        findViewById<WelroliaButton>(R.id.btStop).setOnClickListener {
            val stopButton = findViewById<WelroliaButton>(R.id.btStop)
            // Both buttons show loading until the stopPrintWorker callback reports the result.
            // Start is made visible again only when stopped is true, and the timer also corrects
            // the buttons on its next tick.
            stopButton.setLoading(true)
            val startButton = findViewById<WelroliaButton>(R.id.btStart)
            startButton.setLoading(true)
            PortPrinterManager.stopPrintWorker { stopped ->
                stopButton.setLoading(false)
                startButton.setLoading(false)
                if (stopped) findViewById<WelroliaButton>(R.id.btStart).visibility = View.VISIBLE
            }
        }
    }

    private fun loadActiveQueues() {
        val printQueueList = PortPrinterManager.getPrintQueues()
        mPrintQueueAdapter.setData(printQueueList)
        if (printQueueList.isEmpty()) {
            findViewById<AppCompatTextView>(R.id.layoutEmpty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvActivePrintQueue).visibility = View.GONE
        }
        else {
            findViewById<AppCompatTextView>(R.id.layoutEmpty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvActivePrintQueue).visibility = View.VISIBLE
        }
    }

    /**
     * Exactly one of Start and Stop is visible after each call.
     */
    private fun setThreadDetails(isRunning: Boolean) {
        if (isRunning) {
            findViewById<WelroliaButton>(R.id.btStart).visibility = View.GONE
            findViewById<WelroliaButton>(R.id.btStop).visibility = View.VISIBLE
        }
        else {
            findViewById<WelroliaButton>(R.id.btStart).visibility = View.VISIBLE
            findViewById<WelroliaButton>(R.id.btStop).visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_close) {
            finish()
            return true
        }
        // Other items return false without calling super.
        return false
    }

    /**
     * An inner class, so bind can call the activity's getString.
     */
    inner class PrintQueueAdapter: RecyclerView.Adapter<PrintQueueAdapter.ViewHolder>() {

        /**
         * Must be set through setData before getItemCount is called, or the lateinit access
         * throws.
         */
        private lateinit var mPrintQueueList: List<PrintQueueEntry>

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_print_queue, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position, mPrintQueueList[position])
        }

        override fun getItemCount(): Int {
            return mPrintQueueList.size
        }

        fun setData(printQueueEntry: List<PrintQueueEntry>) {
            mPrintQueueList = printQueueEntry
            // Redraws the whole grid, since any entry may have changed.
            notifyDataSetChanged()
        }

        open inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
            fun bind(index: Int, printQueueEntry: PrintQueueEntry) {
                // The serial number is 1-based: position 0 shows 1. Segments shows how many items
                // are in the entry's contents list.
                val slNo = getString(R.string.string_sl_no) + " : ${index + 1}"
                val port = getString(R.string.string_port) + " : ${printQueueEntry.ip}"
                val segments = getString(R.string.string_segments) + " : "+
                        printQueueEntry.contents.size
                mView.findViewById<AppCompatTextView>(R.id.tvQueueSlNo).text = slNo
                mView.findViewById<AppCompatTextView>(R.id.tvQueueName).text = port
                mView.findViewById<AppCompatTextView>(R.id.tvQueueSegments).text = segments
            }
        }

    }
}
