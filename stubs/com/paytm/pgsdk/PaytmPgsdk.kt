// Stand-in for the Paytm payment SDK (com.paytm.pgsdk), which the registry does not serve. Billing
// stand-in: there is no payment gateway here, so every transaction answers unpaid (STATUS
// TXN_FAILURE to onTransactionResponse); there is no paid path.
package com.paytm.pgsdk

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class PaytmOrder(
    val orderId: String?,
    val mid: String?,
    val txnToken: String?,
    val amount: String?,
    val callbackUrl: String?
)

interface PaytmPaymentTransactionCallback {
    fun onTransactionResponse(bundle: Bundle?)
    fun networkNotAvailable()
    fun onErrorProceed(errorMessage: String?)
    fun clientAuthenticationFailed(errorMessage: String?)
    fun someUIErrorOccurred(errorMessage: String?)
    fun onErrorLoadingWebPage(errorCode: Int, description: String?, failingUrl: String?)
    fun onBackPressedCancelTransaction()
    fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?)
}

class TransactionManager(
    private val order: PaytmOrder,
    private val callback: PaytmPaymentTransactionCallback
) {
    private var showPaymentUrl: String? = null
    private var emiSubventionEnabled = false

    fun setShowPaymentUrl(url: String) {
        showPaymentUrl = url
    }

    fun setEmiSubventionEnabled(enabled: Boolean) {
        emiSubventionEnabled = enabled
    }

    /** Reports a failed transaction to the callback on the main thread; nothing is charged. */
    fun startTransaction(activity: Activity, requestCode: Int) {
        val response = Bundle().apply {
            putString("ORDERID", order.orderId)
            putString("TXNAMOUNT", order.amount)
            putString("STATUS", "TXN_FAILURE")
            putString("RESPMSG", "No payment gateway is available: the transaction was not paid")
        }
        Handler(Looper.getMainLooper()).post { callback.onTransactionResponse(response) }
    }
}
