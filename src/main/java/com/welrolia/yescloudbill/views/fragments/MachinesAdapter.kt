/*
 * Lists the machines held by PosScalesManager in a RecyclerView, one row each, showing the
 * machine's macId and whether it is online. Each row has buttons to push products and the bill
 * format to the machine, delete it after a confirmation dialog, or open MachineFormDialog to edit
 * it. The adapter keeps its own snapshot of the list, and the rows change only when syncMachines
 * re-reads it from the manager.
 */
package com.welrolia.yescloudbill.views.fragments

import android.app.AlertDialog
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import com.welrolia.yescloudbill.views.dialogs.MachineFormDialog

class MachinesAdapter() : RecyclerView.Adapter<MachinesAdapter.ViewHolder>() {

    /**
     * Snapshot of the manager's machines; syncMachines replaces the whole list rather than editing
     * it, and position indexes directly into it.
     */
    private var machines: List<Machine> = emptyList()

    init {
        // Loads the list during construction, so the adapter already has rows before the
        // RecyclerView first asks for a count.
        syncMachines()
    }

    fun syncMachines() {
        machines = PosScalesManager.getMachines()
        // No diff is computed, so every visible row is rebound, and each rebind re-reads online
        // status.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_manage_machine, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(machines[position])
    }

    override fun getItemCount(): Int = machines.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(machine: Machine) {
            // Online state is read once per bind, so a row's status text, colour and sync button
            // reflect the moment it was last bound.
            val isOnline = PosScalesManager.isMachineOnline(machine)
            view.findViewById<AppCompatTextView>(R.id.tvName).text = machine.macId
            view.findViewById<AppCompatTextView>(R.id.tvStatus).text = view.context.getString(if(isOnline) R.string.string_online else R.string.string_offline)
            view.findViewById<AppCompatTextView>(R.id.tvStatus).setTextColor(if(isOnline) Color.GREEN else Color.RED)
            view.findViewById<AppCompatImageView>(R.id.btnSyncProducts).visibility = if(isOnline) View.VISIBLE else View.GONE
            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures the machine bound this time.
            view.findViewById<AppCompatImageView>(R.id.btnSyncProducts).setOnClickListener {
                PosScalesManager.updateProductsToMachine(machine)
                PosScalesManager.updateBillFormatToMachine(machine)
                // The snackbar appears once both manager calls return, whatever they did.
                Snackbar.make(it, it.context.getString(R.string.string_products_bill_format_sent_to_machine),Snackbar.LENGTH_SHORT).show()
            }
            view.findViewById<AppCompatImageView>(R.id.btnDelete).setOnClickListener {
                AlertDialog.Builder(it.context)
                    .setTitle(view.context.getString(R.string.string_delete))
                    .setMessage("${view.context.getString(R.string.string_confirm_delete)} '${machine.machineName}' ${view.context.getString(R.string.string_machine)}?")
                    .setPositiveButton(view.context.getString(R.string.string_yes)) { dialog, which ->
                        PosScalesManager.deleteMachine(machine)
                    }
                    .setNegativeButton(view.context.getString(R.string.string_no), null)
                    .show()
            }
            view.findViewById<AppCompatImageView>(R.id.btnEdit).setOnClickListener {
                MachineFormDialog(it.context, machine).show()
            }


        }
    }
}
