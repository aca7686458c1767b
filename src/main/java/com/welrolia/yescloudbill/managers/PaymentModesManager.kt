/*
 * Keeps the list of payment modes in memory and mirrors it in Realm. init loads the cached list
 * from Realm. loadFromServer replaces the list with the server's response on the UI thread. Every
 * change to the in-memory list notifies the listeners from BaseManager. clear empties both the
 * memory list and the stored rows.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.PaymentModesResponseModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.PaymentMode
import io.realm.Realm
import org.jetbrains.anko.runOnUiThread

object PaymentModesManager: BaseManager() {

    // Constants
    val SPECIAL_PAYMENT_MODE_DISCOUNT = PaymentMode(-1, "Discount")
    /**
     * The special modes use negative ids, which keeps them apart from the modes in the list.
     */
    val SPECIAL_PAYMENT_MODE_DEFAULT = PaymentMode(-2, "Default")
    val SPECIAL_PAYMENT_MODE_CREDIT = PaymentMode(-3, "Credit")

    // Cache
    private var mPaymentModes: List<PaymentMode>? = null

    fun init() {
        loadFromCache()
    }

    private fun loadFromCache() {
        val realm = Realm.getDefaultInstance()
        val realmResults = realm.where(PaymentMode::class.java).findAll()
        // The rows are detached with copyFromRealm, so the cached list outlives the Realm closed
        // on the next line.
        mPaymentModes = realm.copyFromRealm(realmResults)
        realm.close()

        notifyAllListeners()
    }

    fun getPaymentModes() = mPaymentModes
    @get:JvmName("paymentModesGetter")
    val paymentModes get() = mPaymentModes

    fun loadFromServer(context: Context) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        val observable = ApiService.get(context).getPaymentModes()
        ApiHelper.apiRequest<PaymentModesResponseModel>(observable, context, {
            context.runOnUiThread {
                updatePaymentModes(it.data)
            }
        }, {
            AlertHelper.toastOnUiThread(context, it)
        })
    }

    internal fun updatePaymentModes(paymentModes: List<PaymentMode>) {
        // Listeners are notified before the Realm write, so they see the new list even while it is
        // still being stored.
        mPaymentModes = paymentModes
        notifyAllListeners()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                for (mode in paymentModes) {
                    // This upserts each mode by its primary key. Stored modes that are missing
                    // from the new list are not deleted.
                    r.copyToRealmOrUpdate(mode)
                }
            }
        }
    }

    fun clear() {
        // Until the next load, getPaymentModes returns null.
        mPaymentModes = null
        notifyAllListeners()
        Realm.getDefaultInstance().use { instance ->
            instance.executeTransaction { realm ->
                realm.where(PaymentMode::class.java).findAll().deleteAllFromRealm()
            }
        }
    }
}
