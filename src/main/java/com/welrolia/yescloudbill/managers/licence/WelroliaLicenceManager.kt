/*
 * Talks to the licence server for this device and runs plan purchases through the Paytm SDK. init
 * must be called first, because it sets the device id that isLicenceAvailable sends. Each server
 * call subscribes on the IO scheduler and reports through a callback, passing null on any error.
 * purchasePlan creates a payment on the server, starts the provider's checkout with it, and then
 * hands the payment to the caller. Transaction outcomes are shown only as toasts.
 */
package com.welrolia.yescloudbill.managers.licence

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.paytm.pgsdk.PaytmOrder
import com.paytm.pgsdk.PaytmPaymentTransactionCallback
import com.paytm.pgsdk.TransactionManager
import com.welrolia.yescloudbill.api.LicenceApiService
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.models.Licence
import com.welrolia.yescloudbill.models.Payment
import com.welrolia.yescloudbill.models.SubscriptionPlan
import rx.schedulers.Schedulers

object WelroliaLicenceManager : BaseManager() {

    /**
     * Because this is lateinit, reading it before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDeviceId: String

    fun init(context: Context) {
        // Reads the device's ANDROID_ID from secure settings, which then serves as the key for the
        // server's licence lookup.
        mDeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun isLicenceAvailable(context: Context, callback: (Licence?) -> Unit) {
        // No observeOn follows subscribeOn, so the callback is not moved to the main thread. A
        // caller that touches views from the callback must switch threads itself.
        LicenceApiService[context].getLicenceByDeviceId(mDeviceId).subscribeOn(Schedulers.io())
            .subscribe({
                callback.invoke(it)
            }, {
                // Network and server errors both collapse to null, which is the same value the
                // caller receives when no licence is found.
                callback.invoke(null)
            })
    }

    fun getSubscriptionPlans(context: Context, callback: (List<SubscriptionPlan>?) -> Unit) {
        LicenceApiService[context].getSubscriptionPlans()
            .subscribeOn(Schedulers.io())
            .subscribe({
                callback.invoke(it)
            }, {
                callback.invoke(null)
            })
    }

    fun purchasePlan(activity: Activity, plan: SubscriptionPlan, callback: (Payment?) -> Unit) {
        // The payment is requested for the plan's amount with the provider set to paytm. The
        // provider in the server's reply is what initiatePayment actually checks.
        LicenceApiService[activity].createPayment(Payment(plan.amount, "paytm"))
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Checkout is launched before the callback runs, so the caller receives the
                // created payment immediately and does not wait for the transaction outcome.
                initiatePayment(activity, it)

                callback.invoke(it)
            }, {
                callback.invoke(null)
            })
    }

    private fun initiatePayment(activity: Activity, payment: Payment) {
        // Any provider other than paytm only shows a short message, and no checkout starts.
        if (payment.provider == "paytm") {
            initiatePaymentOverPaytm(activity, payment)
        } else {
            // The first child of the content frame is the activity's own layout root, which serves
            // as the Snackbar anchor. If the activity has no content view, nothing is shown.
            val rootView = activity.findViewById<View>(android.R.id.content) as? ViewGroup
            val view = rootView?.getChildAt(0)

            if (view != null) {
                Snackbar.make(view, "Unknown payment provider ${payment.provider}", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun initiatePaymentOverPaytm(activity: Activity, payment: Payment) {
        // The server's payment id is used as the order id, and its merchant id and token authorise
        // this checkout; the amount is passed as a string.
        val paytmOrder = PaytmOrder(
            payment.id,
            payment.providerMerchantId,
            payment.providerToken,
            payment.amount.toString(),
            null
        )
        val transactionManager = TransactionManager(
            paytmOrder,
            object : PaytmPaymentTransactionCallback {
                override fun onTransactionResponse(bundle: Bundle?) {
                    AlertHelper.toast(activity, "onTransactionResponse")
                }

                override fun networkNotAvailable() {
                    AlertHelper.toast(activity, "networkNotAvailable")
                }

                override fun onErrorProceed(errorMessage: String?) {
                    AlertHelper.toast(activity, "onErrorProceed")
                }

                override fun clientAuthenticationFailed(errorMessage: String?) {
                    AlertHelper.toast(activity, "clientAuthenticationFailed")
                }

                override fun someUIErrorOccurred(errorMessage: String?) {
                    AlertHelper.toast(activity, "someUIErrorOccurred")
                }

                override fun onErrorLoadingWebPage(
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    AlertHelper.toast(activity, "onErrorLoadingWebPage")
                }

                override fun onBackPressedCancelTransaction() {
                    AlertHelper.toast(activity, "onBackPressedCancelTransaction")
                }

                override fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?) {
                    AlertHelper.toast(activity, "onTransactionCancel")
                }
            }
        )
        transactionManager.setShowPaymentUrl("https://securegw-stage.paytm.in/theia/api/v1/showPaymentPage")
        transactionManager.setEmiSubventionEnabled(false) // Disable Paytm's EMI Subvention
        // 100 is the request code under which the SDK returns its result to the activity's
        // onActivityResult.
        transactionManager.startTransaction(activity, 100)
    }
}
