/*
 * Shows a summary of one cart and offers the actions that fit its state. The caller supplies the
 * cart, its sum and the amount already tendered. onCreate inflates the layout, sizes the window,
 * fills the views from those values and then wires the buttons. Which buttons are visible depends
 * on whether the cart already has an order, and each action hands the cart to a manager and then
 * closes the dialog.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.models.Cart
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.utils.kot.KotManager
import kotlinx.android.synthetic.main.dialog_cart_detail.*

class CartDetailDialog(
    context: Context,
    private val cart: Cart,
    private val cartSum: Float,
    private val totalTender: Float
) : Dialog(context) {
    // The no-title feature must be requested before setContentView. The synthetic view references
    // used by the helpers only resolve after the layout is set, so this order is required.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cart_detail)

        // In landscape the dialog wraps its content, while in portrait it spans the screen width.
        window?.setLayout(
            if (Utils.isLandscape(context)) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setCanceledOnTouchOutside(true)

        populateCartDetails()
        setListeners()
    }

    private fun setListeners() {
        btClose.setOnClickListener { dismiss() }
        btRePrintKot.setOnClickListener {
            KotManager.rePrintKot(context, cart)
            dismiss()
        }
        btRePrintBill.setOnClickListener {
            // This button is only visible when cart.order is non-null, which keeps the non-null
            // assertion from failing.
            OrderManager.printBill(context, cart.order!!, true, false)
            dismiss()
        }
        btPay.setOnClickListener {
            CartManager.createOrderAfterVerification(context, cart)
            dismiss()
        }
        btEditCart.setOnClickListener {
            CartManager.openEditCartPage(it.context, cart)
            dismiss()
        }
        // Deleting needs confirmation, and the prompt cannot be cancelled by back or an outside
        // touch. No keeps this dialog open, while Yes deletes the cart and closes both dialogs.
        btDeleteCart.setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(it.context)
            builder.setMessage(context.getString(R.string.string_confirm_delete))
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.string_no)) { di, _ -> di.dismiss() }
                .setPositiveButton(context.getString(R.string.string_yes)) { di, _ ->
                    CartManager.deleteCart(cart)
                    di.dismiss()
                    dismiss()
                }
            builder.create().show()
        }
    }

    private fun populateCartDetails() {
        // Builds one numbered line per item, starting at 1, for example "1\t\tTea x 2       [no
        // sugar]". Null or blank notes add no bracketed part.
        val cartItemsString = cart.items.mapIndexed { index, cartItem ->
            "${index + 1}\t\t${cartItem.item?.name} x ${cartItem.qty}       ${
                if (cartItem.notes?.isNotBlank() == true) "[${cartItem.notes}]" else ""
            }"
        }.joinToString(separator = "\n")
        tvCartId.text = cart.id.toString()
        tvCreatedAt.text = DateUtils.getFormattedDateTime(cart.createdAt)
        tvItemCount.text = cart.items.size.toString()
        tvOrderType.text = if (cart.orderType?.isNotEmpty() == true) cart.orderType else "---"
        tvCartSum.text = cartSum.amountFormat()
        tvPaidAmount.text = totalTender.amountFormat()
        // Remaining is the sum minus the tendered amount, so 500 - 200 gives 300, and
        // over-tendering gives a negative value such as 500 - 600 = -100.
        tvRemainingAmount.text = (cartSum - totalTender).amountFormat()

        // Each optional block below is shown only when its value is present. Otherwise it is set
        // to GONE, so it takes no space in the layout.
        if (cart.tokenNumber != null) {
            layoutTokenView.visibility = View.VISIBLE
            tvTokenNumber.text = cart.tokenNumber
        } else layoutTokenView.visibility = View.GONE

        if (cart.kotTable != null) {
            layoutKotTable.visibility = View.VISIBLE
            // Table and chair are joined with a comma, so table 4 and chair 2 show "4, 2".
            tvKotTable.text = cart.kotTable.toString() + ", " + cart.kotChair
        } else layoutKotTable.visibility = View.GONE


        if (cart.waiter != null) {
            layoutKotWaiter.visibility = View.VISIBLE
            tvWaiter.text = cart.waiter.toString()
        } else layoutKotWaiter.visibility = View.GONE

        if(cart.customer?.name != null){
            layoutCustomer.visibility = View.VISIBLE
            tvCustomerName.text = cart.customer?.name.toString()
        }else layoutCustomer.visibility = View.GONE

        tvCartItemsStr.text = cartItemsString

        // A cart that already has an order can only have its bill reprinted
        if (cart.order != null) {
            btRePrintBill.visibility = View.VISIBLE
            btEditCart.visibility = View.GONE
            btDeleteCart.visibility = View.GONE
            btRePrintKot.visibility = View.GONE
        } else {
            btRePrintBill.visibility = View.GONE
            btEditCart.visibility = View.VISIBLE
            btDeleteCart.visibility = View.VISIBLE
            btRePrintKot.visibility = View.VISIBLE
        }
    }
}
