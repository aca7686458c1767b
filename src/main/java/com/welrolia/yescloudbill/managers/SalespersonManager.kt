/*
 * Keeps the list of salespeople and which one is signed in, cached in memory from the Realm
 * database and filled from the server. init loads the cache from Realm, restores the signed-in
 * salesperson from shared preferences and notifies listeners; a server fetch replaces the list and
 * writes it back to Realm. Signing in stores the id and the time in preferences, and locking
 * clears the id. Auth tokens live only on device: they are made here, kept when server data
 * replaces rows, and matched against the cached list.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.content.Intent
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.views.activities.ManageActivity
import com.welrolia.yescloudbill.views.activities.SalespersonLoginActivity
import io.realm.Realm
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Calendar

object SalespersonManager : BaseManager() {
    private var mSalesPersons: List<SalesPerson>? = null
    private var mSelectedSalesperson: SalesPerson? = null

    fun init() {
        loadSalesPersonsFromCache()
    }

    private fun loadSalesPersonsFromCache() {
        // copyFromRealm returns unmanaged copies, so the cached list can be read after this Realm
        // instance is closed.
        mSalesPersons = Realm.getDefaultInstance().use { realm ->
            realm.copyFromRealm(
                realm
                    .where(SalesPerson::class.java)
                    .findAll()
            )
        }

        loadSelectedSalesperson()
        notifyAllListeners()
    }

    /**
     * Must run after mSalesPersons is loaded, since the id is resolved against that list; -1 means
     * nobody is signed in.
     */
    private fun loadSelectedSalesperson() {
        val selectedSalespersonId = getSelectedSalespersonId()

        if (selectedSalespersonId == -1) return

        mSelectedSalesperson = getSalesPerson(selectedSalespersonId)
    }

    fun loadSalesPersonsFromServer(context: Context) {
        // Only servers of the legacy POS kind serve this list, so otherwise nothing is fetched.
        if (!UserManager.isLoggedInOnLegacyPosServer()) return

        ApiHelper.apiRequest(
            ApiService.get(context).getSalesPersons(),
            context,
            {
                updateSalesPersons(it.data)
            },
            {
                AlertHelper.toastOnUiThread(context, it)
            })
    }

    /**
     * The cache and listeners change at once, while the database write runs later on Realm's
     * background thread.
     */
    fun updateSalesPersons(salesPersons: List<SalesPerson>) {
        mSalesPersons = salesPersons
        notifyAllListeners()

        // Keep auth tokens already stored locally
        Realm.getDefaultInstance().executeTransactionAsync { realm ->
            salesPersons.forEach {
                // Server rows carry no token, so a token already stored for the same id is copied
                // into the incoming object before it overwrites the row.
                val existing = realm.where(SalesPerson::class.java)
                    .equalTo("id", it.id)
                    .findFirst()

                if (existing?.authToken != null) {
                    it.authToken = existing.authToken
                }

                realm.insertOrUpdate(it)
            }
        }
    }

    fun getSelectedSalesperson(): SalesPerson? {
        return mSelectedSalesperson
    }

    /**
     * The time is stored with the id so getLastSalespersonLoginTime can report when this sign-in
     * happened.
     */
    fun setSelectedSalesperson(salesperson: SalesPerson) {
        mSelectedSalesperson = salesperson

        SharedPrefManager.store("signed_salesperson_id", salesperson.id)
        SharedPrefManager.store(
            "salesperson_signed_time",
            Calendar.getInstance().timeInMillis
        )
    }

    private fun getSelectedSalespersonId(): Int {
        return SharedPrefManager.getInt("signed_salesperson_id", -1)
    }

    /**
     * Returns null only if no sign-in has ever been stored, because locking removes the id but
     * leaves the time.
     */
    fun getLastSalespersonLoginTime(): Calendar? {
        val timeinMs =
            SharedPrefManager.get("salesperson_signed_time", -1L)

        if (timeinMs == -1L) return null

        return Calendar.getInstance().apply {
            timeInMillis = timeinMs
        }
    }

    /**
     * Does nothing when nobody is signed in, so the login screen is not opened twice.
     */
    fun lockSalesperson(context: Context? = null) {
        if (mSelectedSalesperson == null) return

        mSelectedSalesperson = null
        SharedPrefManager.remove("signed_salesperson_id")

        context?.startActivity(
            Intent(
                context,
                SalespersonLoginActivity::class.java
            )
        )
    }


    /**
     * Each lookup returns the first match, or null if the cache has not been loaded yet.
     */
    private fun getSalesPerson(id: Int): SalesPerson? {
        return mSalesPersons?.firstOrNull { it.id == id }
    }

    fun getSalesPersonByPassword(password: String): SalesPerson? {
        return mSalesPersons?.firstOrNull { it.accessCode == password }
    }

    fun getSalesPersonByUsername(username: String): SalesPerson? {
        return mSalesPersons?.firstOrNull { it.username == username }
    }

    fun getSalesPersonByAuthToken(authToken: String): SalesPerson? {
        return mSalesPersons?.firstOrNull { it.authToken == authToken }
    }

    /**
     * Draws again until no cached salesperson has the token, then saves it and reloads the cache
     * so the list and listeners see the stored value.
     */
    fun generateAuthTokenForSalesPerson(salesPerson: SalesPerson) {
        var authToken: String
        do {
            authToken = generateRandomString(20)
        } while (SalespersonManager.getSalesPersonByAuthToken(authToken) != null)

        salesPerson.authToken = authToken

        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(salesPerson)
        }

        loadSalesPersonsFromCache()
    }

    fun removeAuthTokenForSalesPerson(salesPerson: SalesPerson) {
        salesPerson.authToken = null

        Realm.getDefaultInstance().executeTransaction {
            it.insertOrUpdate(salesPerson)
        }

        loadSalesPersonsFromCache()
    }

    fun getSalesPersons(): List<SalesPerson>? {
        return mSalesPersons
    }

    /**
     * Passes no context, so locking here opens no screen; the cache ends as an empty list rather
     * than null.
     */
    fun clear() {
        lockSalesperson()
        clearSalesPersons()
    }

    private fun clearSalesPersons() {
        Realm.getDefaultInstance().executeTransaction {
            it.where(SalesPerson::class.java).findAll().deleteAllFromRealm()
        }

        clearSalesPersonsCache()
    }

    private fun clearSalesPersonsCache() {
        mSalesPersons = ArrayList()
    }

    private fun generateRandomString(length: Int): String {
        // 62 symbols, so a 20 character token has 62^20 possible values.
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { chars[SecureRandom().nextInt(chars.size)] }
            .joinToString("")
    }

    /**
     * With an empty or unloaded list there is no one to sign in, so the salesperson page of
     * ManageActivity opens instead.
     */
    fun openSalespersonLoginPage(
        context: Context,
        salesPerson: SalesPerson? = null
    ) {
        if (getSalesPersons().isNullOrEmpty()) {
            openNoSalespersonPage(context)
            return
        }

        context.startActivity(
            Intent(
                context,
                SalespersonLoginActivity::class.java
            ).apply {
                if (salesPerson != null) {
                    putExtra("SALESPERSON_ID", salesPerson.id)
                }
            }
        )
    }

    private fun openNoSalespersonPage(context: Context) {
        context.startActivity(
            Intent(
                context,
                ManageActivity::class.java
            ).apply {
                putExtra(
                    "PAGE_ID",
                    R.id.salesperson
                )
            }
        )
    }

}
