/*
 * Shows the details of one order in an untitled dialog and offers reprint, share, buyback and
 * bill-number reset actions on it. onCreate builds the window, wires the buttons, fills the fields
 * from the order, and then logs an analytics event that carries the order id. The reprint, share
 * and buyback buttons pass the order to OrderManager and then close the dialog. The reset button
 * first checks the sync status and then asks for confirmation. Every view is looked up after
 * setContentView, so both helpers rely on being called from onCreate in this order.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf

import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.OrderManager
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.FirebaseAnalyticsHelper
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaButton
import com.welrolia.yescloudbill.weightFormat

class OrderDetailDialog(private val mContext: Context, private val mOrder: Order) :
    Dialog(mContext) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView, because Android throws
        // once content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_order_detail)
        // In landscape the width is a fixed 900 pixels rather than the full screen width. The
        // height always wraps the content.
        window?.setLayout(if (Utils.isLandscape(context)) 900 else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)

        setupListeners()
        populateBillDetails()

        FirebaseAnalyticsHelper.sendEvent("ORDER_DETAILS_POPUP_OPENED", bundleOf("orderId" to mOrder.id))
    }

    private fun setupListeners() {
        findViewById<WelroliaButton>(R.id.btReprint).setOnClickListener {
            OrderManager.printBill(mContext, mOrder, true, false)
            dismiss()
        }

        findViewById<WelroliaButton>(R.id.btShare).setOnClickListener {
            OrderManager.shareBill(mContext, mOrder, false, false)
            dismiss()
        }

        findViewById<WelroliaButton>(R.id.btBuyBack).setOnClickListener {
            OrderManager.buybackOrder(mContext, mOrder)
            dismiss()
        }

        findViewById<WelroliaButton>(R.id.btResetBillNo).setOnClickListener {
            onResetBillNumberClicked(it)
        }
    }

    private fun onResetBillNumberClicked(view: View) {
        // A bill number can't be reset once the order has synced. The test compares against the
        // exact string "success", so any other status, null included, lets the reset go ahead.
        if (mOrder.serverSyncStatus == "success") {
            AlertHelper.toast(
                view.context,
                context.getString(R.string.string_resetting_invoice_number_is_not_permitted_for_synced_sales)
            )
            return
        }
        val builder = AlertDialog.Builder(mContext)
        // The confirmation can't be cancelled by back press or an outside touch, so the user has
        // to choose yes or no.
        builder.setMessage(context.getString(R.string.string_want_to_reset_bill_number))
            .setCancelable(false)
            .setNegativeButton(context.getString(R.string.string_no)) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(context.getString(R.string.string_yes)) { _, _ ->
                OrderManager.reCreateBillNumber(mContext, mOrder)
                // After the number is recreated, OrderManager's listeners are told of the change.
                // This dialog then closes, because the bill number it shows is no longer current.
                OrderManager.notifyAllListeners()
                dismiss()
            }
        builder.create().show()
    }

    private fun populateBillDetails() {
        findViewById<AppCompatTextView>(R.id.billNo).text = mOrder.billNumber
        findViewById<AppCompatTextView>(R.id.billDate).text = DateUtils.getFormattedDateTime(mOrder.time)
        findViewById<AppCompatTextView>(R.id.shift).text = mOrder.shift?.name ?: "-"

        findViewById<AppCompatTextView>(R.id.dueAmount).text = amountFormat(mOrder.dueAmount)
        findViewById<AppCompatTextView>(R.id.customerCredit).text = amountFormat(mOrder.customerCreditUsed)

        findViewById<AppCompatTextView>(R.id.orderType).text = if (mOrder.orderType.isNullOrEmpty()) "---" else mOrder.orderType
        findViewById<AppCompatTextView>(R.id.customerName).text = if (mOrder.customer != null) mOrder.customer!!.name else "---"
        findViewById<AppCompatTextView>(R.id.customerMobile).text = if (mOrder.customer != null) mOrder.customer!!.mobile else "---"

        findViewById<AppCompatTextView>(R.id.billAmount).text = amountFormat(mOrder.payable)

        // The waiter and cashier rows are only ever switched to visible here. When the order has
        // no waiter or cashier, the row keeps the visibility set in the layout.
        mOrder.waiter?.let {
            findViewById<LinearLayout>(R.id.llWaiter).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.waiter).text = mOrder.waiter?.name.toString()
        }

        mOrder.cashier?.let {
            findViewById<LinearLayout>(R.id.llCashier).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.cashier).text = mOrder.cashier?.name.toString()
        }

        // All three sync labels are hidden first, so exactly one ends up visible. "success" shows
        // synced, "failed" shows not synced, and any other value, null included, shows pending.
        findViewById<AppCompatTextView>(R.id.synced).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.notSynced).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.syncPending).visibility = View.GONE
        when {
            mOrder.serverSyncStatus == "success"-> findViewById<AppCompatTextView>(R.id.synced).visibility = View.VISIBLE
            mOrder.serverSyncStatus == "failed" -> findViewById<AppCompatTextView>(R.id.notSynced).visibility = View.VISIBLE
            else -> findViewById<AppCompatTextView>(R.id.syncPending).visibility = View.VISIBLE

        }

        if (mOrder.serverSyncError == null) {
            findViewById<LinearLayout>(R.id.layoutSyncError).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layoutSyncError).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvSyncError).text = mOrder.serverSyncError
        }


        // buyback is checked first, so an order with both buyback and buybackOf set is labelled as
        // returned.
        findViewById<AppCompatTextView>(R.id.billType).text = when {
            mOrder.buyback != null -> context.getString(R.string.string_returned)
            mOrder.buybackOf != null -> context.getString(R.string.string_buy_back)
            else -> context.getString(R.string.string_sale)
        }

        val orderItemsText = mOrder.items.mapIndexed { index, orderItem ->
            "${index + 1}  ${orderItem.name} x ${weightFormat(orderItem.qty)} = ${amountFormat(orderItem.payable)}"
        }.joinToString("\n").let { text ->
            if (mOrder.discount > 0) {
                "$text\n${mOrder.items.size + 1}  ${context.getString(R.string.string_discount)} ${amountFormat(mOrder.discount)}"
            } else {
                text
            }
        }

        findViewById<AppCompatTextView>(R.id.tvOrderItems).text = orderItemsText
    }
}
