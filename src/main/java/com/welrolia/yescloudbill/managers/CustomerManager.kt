/*
 * Keeps customers in the local Realm database and in step with the legacy POS server, and works
 * out credit balances that take unsynced sales into account. Most reads return detached copies
 * made with copyFromRealm, so callers can use them after the instance closes; getRealmCustomer and
 * getCustomersByMobileOrName instead return live Realm objects. Server calls go through
 * ApiHelper.apiRequest, store any returned customer with saveCustomer, and some then call
 * notifyAllListeners from BaseManager. Credit display replays pending and failed orders from
 * OrderManager against the cloud creditBalance to estimate the current balance.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.content.Intent
import com.welrolia.yescloudbill.amountExtendedRound
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.MakeCustomerPaymentRequestModel
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.Customer
import com.welrolia.yescloudbill.models.CustomerJournal
import com.welrolia.yescloudbill.models.Order
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.views.activities.CustomerDetailsActivity
import io.realm.Case
import io.realm.Realm

object CustomerManager : BaseManager() {

    /**
     * Opens the default instance, reads every customer and does not keep the list, then closes the
     * instance.
     */
    fun init() {
        val realm = Realm.getDefaultInstance()
        getCustomers(realm)
        realm.close()
    }

    fun getCustomers(realm: Realm): List<Customer> {
        return realm.copyFromRealm(realm.where(Customer::class.java).findAll())
    }

    /**
     * The result is a managed object, so it is only usable on this thread while the given realm
     * stays open; the first match wins if mobiles repeat.
     */
    fun getRealmCustomer(realm: Realm, mobileNo: String): Customer? {
        return realm.where(Customer::class.java).equalTo("mobile", mobileNo).findFirst()
    }

    /**
     * Returns null when no customer has this mobile; otherwise a detached copy.
     */
    fun getCustomer(realm: Realm, mobileNo: String): Customer? {
        val customer = getRealmCustomer(realm, mobileNo)
        return if (customer == null) null else realm.copyFromRealm(customer)
    }

    fun getCustomersByCustomerName(name: String): List<Customer> {
        val realm = Realm.getDefaultInstance()
        // Matches any part of the name, ignoring case; the copy is needed because the instance is
        // closed before returning.
        val customers = realm.copyFromRealm(
            realm.where(Customer::class.java)
                .contains("name", name, Case.INSENSITIVE)
                .findAll()
        )
        realm.close()
        return customers
    }

    /**
     * Throws NullPointerException through !! when no customer has this id.
     */
    fun getCustomerById(realm: Realm, id: Int): Customer {
        return realm.copyFromRealm(
            realm.where(Customer::class.java)
                .equalTo("id", id)
                .findFirst()!!
        )
    }

    /**
     * Mobile is matched as a case-sensitive substring, name as a case-insensitive one; the
     * returned results are live, so the caller's realm must stay open while they are read.
     */
    fun getCustomersByMobileOrName(realm: Realm, searchText: String): List<Customer> {
        val query = realm.where(Customer::class.java).contains("mobile", searchText)
        query.or().contains("name", searchText, Case.INSENSITIVE)
        return query.findAll()
    }


    /**
     * Suspended sales are included so that every unsynced sale counts toward the balance.
     */
    fun getSyncPendingSalesOfCustomer(customer: Customer): List<Order> {
        return OrderManager.getOrders(
            null, null, null, null,
            customer = customer, serverSyncStatus = "pending",
            showSuspendedSales = true
        )
    }

    fun getSyncFailedSalesOfCustomer(customer: Customer): List<Order> {
        return OrderManager.getOrders(
            null, null, null, null,
            customer = customer, serverSyncStatus = "failed",
            showSuspendedSales = true
        )
    }

    /**
     * Journals come back newest first, and the balance accumulates in time order, so the first
     * journal holds the balance after all unsynced sales. Example: cloud balance 100, one pending
     * sale with payable 30 and 10 paid gives journal balance 80, so this returns "80.0 (CLOUD:
     * 100.0)". With no unsynced sales, or equal balances, it returns the formatted cloud balance,
     * or "0.0" when that is null.
     */
    fun getCreditBalanceOfCustomer(customer: Customer): String {
        val syncPendingSalesOfCustomer = getSyncPendingSalesOfCustomer(customer)
        val syncFailedSalesOfCustomer = getSyncFailedSalesOfCustomer(customer)
        val allPendingSales =
            (syncPendingSalesOfCustomer + syncFailedSalesOfCustomer).sortedBy { it.time }
        val pendingSalesJournals =
            generateSalesJournalsForCustomer(customer, allPendingSales)

        if (pendingSalesJournals.isNotEmpty()) {
            val firstJournal = pendingSalesJournals[0]
            if (customer.creditBalance != firstJournal.balance) {
                return "${pendingSalesJournals[0].balance} (CLOUD: ${customer.creditBalance ?: 0F})"
            }
        }
        return customer.creditBalance?.amountFormat() ?: "0.0"
    }

    /**
     * Balances go down as credit is used, so the limit is a floor. Example: balance 0, limit -500,
     * tender 200 gives -200 >= -500, which is eligible. A null balance or limit counts as 0.
     */
    fun isCustomerEligibleForCredit(customer: Customer, mCreditTender: Tender): Boolean {
        return ((customer.creditBalance
            ?: 0F) - mCreditTender.amount) >= (customer.creditLimit ?: 0F)
    }

    fun clear() {
        val realm = Realm.getDefaultInstance()
        // All customer rows are deleted in one transaction, so a failure removes none of them.
        realm.executeTransaction { realm ->
            realm.where(Customer::class.java).findAll().deleteAllFromRealm()
        }
        realm.close()
    }

    fun openCustomerTransactionPage(context: Context, customer: Customer) {
        val intent = Intent(context, CustomerDetailsActivity::class.java)
        // The details screen receives the customer through this "CUSTOMER_ID" extra.
        intent.putExtra("CUSTOMER_ID", customer.id)
        context.startActivity(intent)
    }

    fun generateSalesJournalsForCustomer(
        customer: Customer,
        sales: List<Order>
    ): List<CustomerJournal> {
        // The running balance starts from the cloud balance. Each sale, in the order given,
        // subtracts its unpaid part (payable minus the sum of its tender journals), rounded with
        // amountExtendedRound.
        var lastBalance = customer.creditBalance ?: 0F
        val customerJournals = sales.map { order ->
            val tenderJournals = OrderManager.getTenderJournals(order)
            val paymentAmount = tenderJournals.map { it.amount }.sum()
            lastBalance -= ((order.payable - paymentAmount).amountExtendedRound())

            // The -1 id and null second argument mark a journal built locally rather than read
            // from the server.
            CustomerJournal(
                -1,
                null,
                order.time,
                order.time,
                "UN-SYNCED SALE '${order.billNumber}'",
                order.payable,
                paymentAmount,
                lastBalance
            )
        }
        // The date is the order time, so the sale that was applied last ends up first.
        return customerJournals.sortedByDescending { it.date }
    }

    fun loadCustomerDetailsFromServer(
        context: Context,
        customer: Customer,
        onSuccess: (customer: Customer) -> Unit,
        onError: (msg: String) -> Unit
    ) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        // An id of 0 sends the lookup by mobile number instead of by id.
        val api = if (customer.id == 0) {
            ApiService.get(context).getCustomerByMobile(customer.mobile)
        } else ApiService.get(context).getCustomerDetails(customer.id)

        // The server copy is saved before the caller's onSuccess runs, and listeners are notified
        // after that.
        ApiHelper.apiRequest(api, context, onSuccess = {
            val customerDetails = it.data
            saveCustomer(customerDetails)
            onSuccess(customerDetails)
            notifyAllListeners()
        }, onError = onError)
    }

    fun loadCustomerJournals(
        startDate: String,
        endDate: String,
        context: Context,
        customerId: Int,
        offset: Int,
        limit: Int,
        searchText: String,
        onSuccess: (journals: List<CustomerJournal>, count: Int) -> Unit,
        onError: (msg: String) -> Unit
    ) {
        // When not logged in, this returns without calling onSuccess or onError.
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        val api = ApiService.get(context).getCustomerJournals(
            customerId,
            startDate,
            endDate,
            offset,
            limit,
            searchText
        )
        // The success callback passes the server's total count along with the journal page, so
        // callers can page through results with offset and limit.
        ApiHelper.apiRequest(
            api,
            context,
            onSuccess = {
                val journals = it.data
                onSuccess(journals, it.count)
            },
            onError = {
                onError(it)
            })
    }

    fun loadCustomersFromServer(context: Context) {
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        val api = ApiService.get(context).getCustomers()
        // The only sign of failure here is a toast; no callback reports it.
        ApiHelper.apiRequest(api, context, onSuccess = {
            createOrUpdateCustomersFromServer(it.data)
            notifyAllListeners()
        }, onError = {
            AlertHelper.toastOnUiThread(context, it)
        })
    }

    /**
     * Each customer is marked "success" before it is saved, so a server record overwrites any
     * local pending state.
     */
    private fun createOrUpdateCustomersFromServer(customers: List<Customer>) {
        for (customer in customers) {
            customer.serverSyncStatus = "success"
            saveCustomer(customer)
        }
        notifyAllListeners()
    }

    /**
     * There is no login check here. On error it shows a toast and never calls onSuccess.
     */
    fun createCustomerOnServer(context: Context, customer: Customer, onSuccess: () -> Unit) {
        ApiHelper.apiRequest(
            ApiService.get(context).createCustomer(customer), context, onSuccess = {
                val customer = it.data
                customer.serverSyncStatus = "success"
                saveCustomer(customer) // Update sync status of customer.
                onSuccess()
            }, onError = {
                AlertHelper.toastOnUiThread(context, "Error: $it")
            })
    }

    fun saveCustomer(customer: Customer) {
        customer.save()
    }

    /**
     * The customer is sent to the server under its current id, and the server's reply is saved
     * locally.
     */
    fun updateCustomersOnServer(context: Context, customer: Customer, onSuccess: () -> Unit) {
        val api = ApiService.get(context).editCustomer(customer.id, customer)
        ApiHelper.apiRequest(api, context, onSuccess = {
            val customerDetails = it.data
            customerDetails.serverSyncStatus = "success"
            saveCustomer(customerDetails)
            onSuccess()
        }, onError = {
            AlertHelper.toastOnUiThread(context, "Error: $it")
        })
    }

    fun addCustomerPaymentOnServer(
        context: Context,
        customerId: Int,
        creditAmount: Float,
        tenders: List<Tender>,
        note: String,
        onSuccess: () -> Unit,
        onError: (msg: String) -> Unit
    ) {
        // Nothing is saved locally on success; the caller must refresh the balance, for example
        // with loadCustomerDetailsFromServer.
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        val requestModel =
            MakeCustomerPaymentRequestModel(credit = creditAmount, tenders = tenders, note = note)
        val api = ApiService.get(context).addPayment(customerId, requestModel)
        ApiHelper.apiRequest(
            api, context,
            onSuccess = {
                onSuccess()
            }, onError = {
                onError(it)
            }
        )
    }

}
