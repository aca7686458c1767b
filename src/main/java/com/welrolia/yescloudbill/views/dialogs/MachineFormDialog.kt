/*
 * Provides one form for both creating and editing a POS scale machine, chosen by whether a Machine
 * is passed in. setupData sets the title and button text and, when editing, fills the fields from
 * the machine. The button handler then checks the inputs in a fixed order and stops at the first
 * failure, focusing that field and showing an error on it. Once every check passes, it builds a
 * new Machine from the form, hands it to PosScalesManager.createMachineOrUpdate and closes the
 * dialog.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import kotlinx.android.synthetic.main.dialog_machine_form.*

class MachineFormDialog @JvmOverloads constructor(context: Context,
                        val machine: Machine? = null,
                        ) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_machine_form)
        // In landscape the window gets the fixed Const.DIALOG_LANDSCAPE_WIDTH. Otherwise it spans
        // the full width, and its height always wraps the content.
        window?.setLayout(if (Utils.isLandscape(context)) Const.DIALOG_LANDSCAPE_WIDTH else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        setupData()
        setListeners()
    }

    private fun setupData() {
        // A null machine means create mode. The MAC ID field stays editable and the other fields
        // keep their layout defaults.
        if(machine == null){
            tvTitle.text = context.getString(R.string.string_create_machine)
            btnMachineAction.text = context.getString(R.string.string_create)
            tvMacId.isEnabled = true
            return
        }
        tvTitle.text = context.getString(R.string.string_update_machine)
        btnMachineAction.text = context.getString(R.string.string_update)
        with(machine){
            // In update mode the MAC ID is locked, so the Machine saved later carries the same
            // macId as the one being edited.
            tvMacId.isEnabled = false
            tvMacId.setText(macId)
            tvMachineName.setText(machineName)
            tvBillPrefix.setText(billPrefix)
            tvMachineNumber.setText(machineNumber.toString())
            cbSupportSales.isChecked = isSupportSales
            cbSupportUnicode.isChecked = isSupportUnicode
        }

    }

    private fun setListeners() {
        // The checks run in this order: MAC ID present, machine number numeric, bill prefix
        // present, and bill prefix different from the app's own bill number prefix. In create
        // mode, the handler then also checks that the MAC ID and the prefix are unused.
        btnMachineAction.setOnClickListener {
            val macId = tvMacId.text.toString()
            if(macId == ""){
                tvMacId.requestFocus()
                tvMacId.error = context.getString(R.string.string_mac_id_mandatory)
                return@setOnClickListener
            }
            // toIntOrNull rejects anything that is not a whole number. For example, "12a" or an
            // empty field gives null and shows the invalid-number error, while "12" passes as 12.
            val machineNumber = tvMachineNumber.text.toString().toIntOrNull()
            if(machineNumber == null){
                tvMachineNumber.requestFocus()
                tvMachineNumber.error = context.getString(R.string.string_machine_number_invalid)
                return@setOnClickListener
            }
            val prefix = tvBillPrefix.text.toString()
            if(prefix.isEmpty()){
                tvBillPrefix.requestFocus()
                tvBillPrefix.error = context.getString(R.string.string_bill_prefix_is_required)
                return@setOnClickListener
            }
            // This check against the configured bill number prefix applies when editing as well as
            // when creating.
            if(ConfigManager.getBillNumberPrefix() == prefix){
                tvBillPrefix.requestFocus()
                tvBillPrefix.error = context.getString(R.string.string_bill_prefix_already_exists)
                return@setOnClickListener
            }
            // Duplicate MAC ID and duplicate prefix checks run only when creating, so an edit
            // keeps its own MAC ID and prefix without being blocked by its own stored record.
            if(machine == null){
                if(PosScalesManager.getMachine(macId) != null){
                    tvMacId.requestFocus()
                    tvMacId.error = context.getString(R.string.string_mac_id_already_exists)
                    return@setOnClickListener
                }

                val machineWithThisPrefix = PosScalesManager.getMachineWithBillPrefix(prefix)
                if(machineWithThisPrefix != null){
                    tvBillPrefix.requestFocus()
                    tvBillPrefix.error = context.getString(R.string.string_bill_prefix_already_exist_with) + " ${machineWithThisPrefix.macId} ${context.getString(R.string.string_machine)}"
                    return@setOnClickListener
                }
            }


            // The Machine is always built fresh from the current field values, including both
            // checkbox states, and then passed to createMachineOrUpdate.
            val machineNew = Machine(macId, machineNumber, tvMachineName.text.toString(), tvBillPrefix.text.toString(),cbSupportSales.isChecked, cbSupportUnicode.isChecked )
            tvMacId.error = null
            PosScalesManager.createMachineOrUpdate(machineNew)
            dismiss()
        }
    }
}
