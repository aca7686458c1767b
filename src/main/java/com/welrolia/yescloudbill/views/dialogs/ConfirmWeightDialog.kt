/*
 * Shows a modal confirmation for a weighed cart item. The user can either replace the item's
 * quantity with the weight or add the weight to its current quantity, and both go through
 * CartManager.setQty. Callers pass the item and weight to show(cartItem, weight). It stores them,
 * shows the dialog (the first show runs onCreate, which inflates the layout and wires the buttons)
 * and only then fills the name and weight labels.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.weightFormat

class ConfirmWeightDialog(context: Context) : Dialog(context) {
    private lateinit var mTvItemName: AppCompatTextView
    private lateinit var mTvWeight: AppCompatTextView
    private var cartItem: CartItem? = null
    private var weight: Float? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm_quantity)
        window?.setLayout(
            if (Utils.isLandscape(context)) WindowManager.LayoutParams.WRAP_CONTENT else
                WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Taps outside the window are ignored, so the buttons (or back) are the way out.
        setCanceledOnTouchOutside(false)
        setupViews()
        setListener()
    }

    private fun setupViews() {
        mTvItemName = findViewById(R.id.tvItemName)
        mTvWeight = findViewById(R.id.tvWeight)
    }

    /**
     * Must run after show(), because the text views are only bound in setupViews during onCreate.
     * A missing item or name shows "-".
     */
    private fun populateData() {
        val name = cartItem?.item?.name ?: "-"
        mTvItemName.text = name
        mTvWeight.text = "${weight?.weightFormat()} Kg"
    }

    private fun setListener() {
        findViewById<WelroliaButton>(R.id.btSetWeight).setOnClickListener {
            if (cartItem != null && weight != null) {
                CartManager.setQty(cartItem!!, weight!!)
                dismiss()
            } else {
                AlertHelper.toast(context, context.getString(R.string.string_cart_item_or_weight_null))
            }
        }
        findViewById<WelroliaButton>(R.id.btAddWeight).setOnClickListener {
            // Adds the weight to the current quantity, e.g. 1.5 already in the cart plus 0.25
            // weighed gives 1.75. The 0F fallbacks only keep the sum computable, since the null
            // check below rejects those cases.
            val qty = (cartItem?.qty ?: 0F) + (weight ?: 0F)
            if (cartItem != null && weight != null) {
                CartManager.setQty(cartItem!!, qty)
                dismiss()
            } else {
                AlertHelper.toast(context, context.getString(R.string.string_cart_item_or_weight_null))
            }
        }
        findViewById<AppCompatImageView>(R.id.btClose).setOnClickListener {
            dismiss()
        }
    }

    fun show(cartItem: CartItem, weight: Float) {
        this.cartItem = cartItem
        this.weight = weight
        // show() triggers onCreate the first time, so populateData must come after it or the
        // lateinit views would still be unset.
        show()
        populateData()
    }
}
