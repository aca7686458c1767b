/*
 * Shows one item's details read-only and prints barcode labels for it. The print button reads a
 * label count, checks that the item has an EAN and that the count is a whole number, then connects
 * the "barcode" printer and sends it the content that FormatUtilBarcode builds from the item and
 * count. The same "barcode" key is passed to the connect, check and print calls, and the dialog
 * closes only after a print call has been made.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.print.format.FormatUtilBarcode
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.Utils

class ItemBarcodeDialog(context: Context, val item: Item) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_item_barcode)
        // Landscape wraps the content width, while portrait stretches the dialog across the
        // screen.
        window?.setLayout(if (Utils.isLandscape(context!!)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        setupViews()
        setupListeners()
    }

    private fun setupViews() {
        (findViewById<View>(R.id.tvItemPlu) as AppCompatTextView).text = java.lang.String.valueOf(item.plu)
        (findViewById<View>(R.id.tvItemName) as AppCompatTextView).text = item.name
        (findViewById<View>(R.id.tvItemUnit) as AppCompatTextView).text = item.unit
        (findViewById<View>(R.id.tvItemPrice) as AppCompatTextView).text = java.lang.String.valueOf(item.price)
        (findViewById<View>(R.id.tvItemMrp) as AppCompatTextView).text = java.lang.String.valueOf(item.mrp)
        (findViewById<View>(R.id.tvItemTax) as AppCompatTextView).text = java.lang.String.valueOf(item.tax)
        (findViewById<View>(R.id.tvItemEan) as AppCompatTextView).text = java.lang.String.valueOf(item.ean)
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btPrint).setOnClickListener {
            // Without an EAN there is nothing to encode, so the count field is not even read and
            // the dialog stays open.
            if (item.ean == null) {
                AlertHelper.toast(context!!, context!!.getString(R.string.string_item_barcode_not_available))
                return@setOnClickListener
            }
            val count = (findViewById<View>(R.id.etBarcodeCount) as TextInputEditText).text.toString()
            // A blank field and a non-numeric one get different error texts on the count field.
            if (count.isEmpty()) {
                (findViewById<View>(R.id.etBarcodeCount) as TextInputEditText).error = context!!.getString(R.string.string_should_not_be_empty)
                return@setOnClickListener
            }
            // toIntOrNull gives null for text like "3a" or a value beyond Int range, but any
            // integer, including 0 or a negative one, is passed on unchanged.
            val number = count.toIntOrNull()
            if (number == null) {
                (findViewById<View>(R.id.etBarcodeCount) as TextInputEditText).error = context!!.getString(R.string.string_should_be_number)
                return@setOnClickListener
            }
            printBarcode(item, number)
        }

        findViewById<View>(R.id.btClose).setOnClickListener { dismiss() }
    }

    private fun printBarcode(item: Item, count: Int) {
        // The || short-circuits: if connectToPrinter returns false, isPrinterConnected is not
        // called, and both must pass before anything is printed.
        if (!BasePrinterManager.connectToPrinter(context!!, "barcode") || !BasePrinterManager.isPrinterConnected("barcode")) {
            AlertHelper.toast(context!!, context!!.getString(R.string.string_printer_not_connected_for_barcode))
            return
        }
        BasePrinterManager.print(context!!, FormatUtilBarcode.getBarcodeContent(item, count), "barcode")
        // On the failure path above the dialog stays open, so the user can retry after connecting
        // the printer.
        dismiss()
    }
}
