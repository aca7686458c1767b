/*
 * Asks for a quantity of one item and adds that item to the cart. The item's name and price are
 * shown, and the quantity starts empty. The quantity can be typed or entered with on-screen digit,
 * dot and delete buttons that edit the same text field. Save parses the text as a Float and calls
 * CartManager.addToCart. If that call throws, its message is shown as a toast and the dialog stays
 * open.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputEditText
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.models.Item
import com.welrolia.yescloudbill.utils.Utils

class ItemQtyDialog(context: Context, private val mItem: Item?) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_item_qty)
        // Landscape uses a fixed width of 900, while portrait fills the screen width.
        val width = if (Utils.isLandscape(context!!)) 900 else ViewGroup.LayoutParams.MATCH_PARENT
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        setupViews()
        setListeners()
    }

    private fun setupViews() {
        populateQtyEditDialogData()
    }

    private fun populateQtyEditDialogData() {
        // With a null item the fields stay blank, and save later does nothing.
        if (mItem != null) {
            (findViewById<View>(R.id.etItemName) as TextInputEditText).setText(mItem.name)
            (findViewById<View>(R.id.etPrice) as AppCompatEditText).setText(java.lang.String.valueOf(mItem.price))
            (findViewById<View>(R.id.etQty) as AppCompatEditText).setText("")
        }
    }

    private fun setListeners() {
        findViewById<View>(R.id.btCancelQty).setOnClickListener { dismiss() }

        findViewById<View>(R.id.btSaveQty).setOnClickListener {
            // toFloatOrNull turns "2.5" into 2.5f but gives null for blank text or for "1..5" from
            // pressing the dot key twice, and both cases show the same "not empty" toast.
            val qty = (findViewById<View>(R.id.etQty) as AppCompatEditText).text.toString().toFloatOrNull()
            if (qty == null) {
                AlertHelper.toast(context!!, context!!.getString(R.string.string_should_not_be_empty))
                return@setOnClickListener
            }

            // The quantity is checked before the item, so with a null item a valid quantity
            // neither adds anything nor closes the dialog.
            if (mItem == null) return@setOnClickListener
            try {
                CartManager.addToCart(mItem, qty)
            } catch (e: Exception) {
                // Falls back to fixed text when the exception has no message, and the dialog stays
                // open for another try.
                AlertHelper.toast(context!!, e.localizedMessage ?: "Error adding to cart")
                return@setOnClickListener
            }

            // Reached only after addToCart returns without throwing.
            dismiss()
        }

        setUpKeyboardListeners()
    }

    /**
     * Rebuilds the whole text as the old text plus the key, for example "12" plus "." gives "12.".
     */
    @SuppressLint("SetTextI18n")
    private fun appendKeyChar(key: String) {
        (findViewById<View>(R.id.etQty) as AppCompatEditText).setText((findViewById<View>(R.id.etQty) as AppCompatEditText).getText().toString() + key)
    }

    private fun deleteKeyChar() {
        val currentString = (findViewById<View>(R.id.etQty) as AppCompatEditText).getText().toString()
        // Returning early on empty text keeps substring from being called with an end index of -1.
        if (currentString.isEmpty()) return

        (findViewById<View>(R.id.etQty) as AppCompatEditText).setText(currentString.substring(0, currentString.length - 1))
    }

    /**
     * All digit keys and the dot key share one listener that appends the button's own label, so
     * each label must be exactly the character to insert.
     */
    private fun setUpKeyboardListeners() {
        findViewById<View>(R.id.bt1).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt2).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt3).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt4).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt5).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt6).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt7).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt8).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt9).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.bt0).setOnClickListener(mKeyCharListener)
        findViewById<View>(R.id.btDot).setOnClickListener(mKeyCharListener)

        findViewById<View>(R.id.btDelete).setOnClickListener { deleteKeyChar() }
    }

    /**
     * Views that are not Buttons are ignored. This property is set while the dialog is
     * constructed, before onCreate runs setUpKeyboardListeners, so it is already set when those
     * listeners are attached.
     */
    private val mKeyCharListener = View.OnClickListener { v ->
        if (v !is Button) return@OnClickListener
        appendKeyChar(v.getText().toString())
    }
}
