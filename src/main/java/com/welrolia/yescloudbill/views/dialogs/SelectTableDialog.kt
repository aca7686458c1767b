/*
 * Lets the user pick a table, and optionally one of its chairs, for a cart, then writes the choice
 * back through CartManager. onCreate builds two grids: one for the tables from KotManager and one
 * for the chairs of the picked table. It then calls setupViews to preload the cart's current table
 * and chair, and setListeners to wire the two buttons. mSelectedTable and mSelectedChair are the
 * shared state: the inner adapters read them to colour the selected cell and change them through
 * onTableSelected and onChairSelected. Both buttons save first and close only when a table is
 * chosen; the second also prints a KOT for the cart.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.KotManager
import com.welrolia.yescloudbill.utils.kot.models.Chair
import com.welrolia.yescloudbill.utils.kot.models.Table
import com.welrolia.yescloudbill.views.custom.WelroliaButton

/**
 * mCart changes only when a button is pressed; tapping cells changes only the two selection
 * fields.
 */
class SelectTableDialog(context: Context, private val mCart: Cart) : Dialog(context) {
    private lateinit var mTablesAdapter: TablesAdapter
    private lateinit var mChairsAdapter: ChairsAdapter
    /**
     * Selection state read by both adapters when binding; null means nothing is picked yet.
     */
    var mSelectedTable: Table? = null
    var mSelectedChair: Chair? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_table)
        // In landscape the width wraps to content; in portrait it fills the screen width.
        window?.setLayout(
            if (Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(false)
        // Both grids use 6 columns in landscape and 3 in portrait.
        val columnCount = if (Utils.isLandscape(context)) 6 else 3

        //setup table view
        findViewById<RecyclerView>(R.id.tableRecyclerView).layoutManager =
                GridLayoutManager(context, columnCount)
        mTablesAdapter = TablesAdapter().apply {
            findViewById<RecyclerView>(R.id.tableRecyclerView).adapter = this
        }
        val tableList = KotManager.getTables()
        // A null or empty list shows the empty message instead of the table grid. The chair grid
        // is still set up below.
        if (tableList.isNullOrEmpty()) {
            findViewById<AppCompatTextView>(R.id.tvEmptyTable).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.tableRecyclerView).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.tvEmptyTable).visibility = View.GONE
            findViewById<RecyclerView>(R.id.tableRecyclerView).visibility = View.VISIBLE
            mTablesAdapter.setTables(tableList)
        }


        //setup chair view
        findViewById<RecyclerView>(R.id.chairRecyclerView).layoutManager =
                GridLayoutManager(context, columnCount)
        mChairsAdapter = ChairsAdapter().apply {
            findViewById<RecyclerView>(R.id.chairRecyclerView).adapter = this
        }

        // This must run after both adapters are assigned, because onTableSelected touches both
        // lateinit adapters and would throw otherwise.
        setupViews()
        setListeners()
    }

    private fun setupViews() {
        // Restoring the cart's table also loads its chairs. If that table has a single chair,
        // onTableSelected picks it. A non-null stored chair then replaces that pick, while a null
        // one leaves it in place.
        mCart.kotTable?.let {
            mSelectedTable = it
            onTableSelected(it)
        }
        if (mCart.kotChair != null) {
            mSelectedChair = mCart.kotChair
        }

    }

    private fun setListeners() {
        findViewById<WelroliaButton>(R.id.btCreate).setOnClickListener {
            saveTableAndChair()
            // A null table means saveTableAndChair showed a toast and saved nothing, so the dialog
            // stays open.
            if (mSelectedTable == null) return@setOnClickListener
            dismiss()
        }

        findViewById<WelroliaButton>(R.id.btSaveAndPrintKot).setOnClickListener {
            saveTableAndChair()
            if (mSelectedTable == null) return@setOnClickListener
            // Saving runs first, so the print call gets a cart that already holds the chosen table
            // and chair.
            KotManager.printKot(context, mCart)
            CartManager.autoSelectEmptyCartForInvoicing()
            dismiss()
        }
    }

    /**
     * Called from a table cell click and from setupViews. It never clears the chair itself; the
     * click handler does that when the table changes.
     */
    fun onTableSelected(table: Table) {
        mChairsAdapter.setChairs(table.chairs)
        mSelectedTable = table
        // Visibility is reset first, so choosing a table with chairs brings the grid back after an
        // empty table hid it.
        findViewById<AppCompatTextView>(R.id.tvEmptyChair).visibility = View.GONE
        findViewById<RecyclerView>(R.id.chairRecyclerView).visibility = View.VISIBLE
        if (table.chairs.isEmpty()) {
            findViewById<AppCompatTextView>(R.id.tvEmptyChair).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.chairRecyclerView).visibility = View.GONE
        } else if (table.chairs.size == 1) {
            // For example, a table with exactly one chair selects that chair at once, so saving
            // needs no chair tap.
            mSelectedChair = table.chairs[0]!!
        }
        // Both grids are rebound in full, so the highlight moves off the previously selected
        // cells.
        mChairsAdapter.notifyDataSetChanged()
        mTablesAdapter.notifyDataSetChanged()
    }

    /**
     * Only the chair grid is refreshed, since table highlights do not depend on the chair.
     */
    fun onChairSelected(chair: Chair) {
        mSelectedChair = chair
        mChairsAdapter.notifyDataSetChanged()
    }

    /**
     * Without a table nothing is saved and a toast is shown. A null chair is saved too, so a chair
     * of the cart's earlier table does not stay with the new one.
     */
    private fun saveTableAndChair() {
        if (mSelectedTable == null) {
            AlertHelper.toast(context, context.getString(R.string.string_select_table))
            return
        }
        // The null check above means this let always runs; it only unwraps the var.
        mSelectedTable?.let {
            CartManager.setKotTable(mCart, it)
        }
        CartManager.setKotChair(mCart, mSelectedChair)
    }

    inner class ChairsAdapter : RecyclerView.Adapter<ChairsAdapter.ViewHolder>() {
        /**
         * Stays null until setChairs is called, and getItemCount reports zero until then.
         * setChairs does not notify, so callers refresh the grid themselves, as onTableSelected
         * does.
         */
        private var mChairs: List<Chair>? = null

        fun setChairs(chairs: List<Chair>) {
            mChairs = chairs
        }

        override fun getItemCount(): Int {
            return mChairs?.size ?: 0
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view =
                inflater.inflate(R.layout.list_item_active_chairs, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mChairs?.let {
                val chair = it[position]
                holder.bind(chair)
            }
        }

        open inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(chair: Chair) {
                // Chairs are matched by id, so a chair restored from the cart still highlights
                // even if it is a different object.
                val colorId = if (mSelectedChair != null && mSelectedChair?.id == chair.id) {
                    R.color.colorSecondary
                } else {
                    R.color.white
                }
                mView.setBackgroundResource(colorId)
                mView.findViewById<AppCompatTextView>(R.id.tvChairName).text = chair.name
                // Each bind replaces the listener, so a recycled cell reports the chair it now
                // shows.
                mView.setOnClickListener {
                    onChairSelected(chair)
                }
            }
        }
    }

    inner class TablesAdapter : RecyclerView.Adapter<TablesAdapter.ViewHolder>() {
        private var mTables: List<Table>? = null

        fun setTables(tables: List<Table>) {
            mTables = tables
            // Unlike setChairs, this refreshes the grid itself.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return mTables?.size ?: 0
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view =
                inflater.inflate(R.layout.list_item_active_tables, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mTables?.let {
                val table = it[position]
                holder.bind(table)
            }
        }

        open inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            fun bind(table: Table) {
                // The highlight uses the same id comparison as the click handler below, so the
                // cart's table lights up when the dialog opens.
                val colorId = if (mSelectedTable != null && mSelectedTable?.id == table.id) {
                    R.color.colorSecondary
                } else {
                    R.color.white
                }
                mView.setBackgroundResource(colorId)

                val tvTableName = mView.findViewById<AppCompatTextView>(R.id.tvTableName)
                tvTableName.text = table.name
                mView.setOnClickListener {
                    // Clicking the already selected table keeps the chosen chair; switching to
                    // another table clears it, so a chair from the old table is never saved with
                    // the new one. Tables are matched by id, as the cart's table is another copy.
                    if (mSelectedTable?.id != table.id) {
                        mSelectedChair = null
                    }
                    onTableSelected(table)
                }
            }
        }
    }

}
