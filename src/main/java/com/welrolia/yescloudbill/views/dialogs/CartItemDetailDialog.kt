/*
 * Lets the user edit the note of one cart item, either by typing or by tapping preset labels that
 * append their text. The field starts with the item's current note. Only the save button passes
 * the edited text to CartManager; cancel or an outside touch drops the changes.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.utils.Utils
import kotlinx.android.synthetic.main.dialog_cart_item_detail.*

class CartItemDetailDialog(
    context: Context,
    private val cartItem: CartItem?
) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cart_item_detail)

        // setLayout takes pixels, so landscape gets a fixed width of 900 pixels and portrait spans
        // the screen width.
        window?.setLayout(
            if (Utils.isLandscape(context)) 900 else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)
        setUpViews()

        setListener()
    }

    private fun setUpViews() {
        etItemNote.setText(cartItem?.notes ?: "")
        etItemNote.requestFocus()
        etItemNote.setSelectAllOnFocus(true)
    }

    // Views that are not TextViews are ignored. An empty field takes the label text alone.
    // Otherwise the text is appended after a comma, so "no ice" plus a label "Spicy" gives "no
    // ice, Spicy", and tapping the same label twice appends it twice.
    private fun setSelectedLabel(label: View) {
        val labelText = (label as? TextView)?.text ?: return
        val current = etItemNote.text.toString()
        if (current.isEmpty()) {
            etItemNote.setText(labelText)
        } else {
            etItemNote.setText("$current, $labelText")
        }
    }

    private fun setListener() {
        labelMoreSugar.setOnClickListener { setSelectedLabel(it) }
        labelMediumSugar.setOnClickListener { setSelectedLabel(it) }
        labelSugarLess.setOnClickListener { setSelectedLabel(it) }
        labelSpicy.setOnClickListener { setSelectedLabel(it) }
        labelSemiSpicy.setOnClickListener { setSelectedLabel(it) }
        labelTakeAway.setOnClickListener { setSelectedLabel(it) }

        btCancel.setOnClickListener {
            dismiss()
        }
        btCreate.setOnClickListener {
            // The text is saved as typed, so an empty field stores an empty note.
            CartManager.setCartItemNote(cartItem, etItemNote.text.toString())
            dismiss()
        }
    }
}
