/*
 * Stores expenses in the default Realm database and reads them back as copies that stay usable
 * after the database is closed. Reads filter by an inclusive date range, and the summaries add up
 * the amounts of what was read. Writes always save the expense and its shift journals locally.
 * When the user is logged in on the legacy POS server, the server is called first and the local
 * save happens only after it succeeds.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import com.welrolia.yescloudbill.api.ApiService
import com.welrolia.yescloudbill.api.ExpenseResponseModel
import com.welrolia.yescloudbill.helpers.ApiHelper
import com.welrolia.yescloudbill.models.Expense
import com.welrolia.yescloudbill.models.Shift
import com.welrolia.yescloudbill.models.Tender
import io.realm.Realm
import java.util.Calendar
import java.util.Date

object ExpenseManager: BaseManager() {

    // Read

    fun getExpenses(startDateTime: Calendar, endDateTime: Calendar, shift: Shift? = null): List<Expense> {
        var realm = Realm.getDefaultInstance()
        try {
            // Both date bounds are inclusive, so an expense dated exactly at the start or end time
            // is included.
            var realmResults = realm.where(Expense::class.java)
                    .greaterThanOrEqualTo("date", startDateTime.time)
                    .lessThanOrEqualTo("date", endDateTime.time)
                    .findAll()
            // copyFromRealm detaches the results, so the list stays valid after the close in the
            // finally block.
            return realm.copyFromRealm(realmResults)
        } finally {
            realm.close()
        }
    }

    fun getExpensesSummary(start: Calendar, end: Calendar): Float {
        return getExpensesSummary(getExpenses(start, end))
    }

    fun getExpensesSummary(expenses: List<Expense>): Float {
        // An empty list sums to 0.
        return expenses.map { it.amount }.sum()
    }



    // Write

    fun createExpense(context: Context, amount: Float, tenders: List<Tender>, date: Date, description: String, onSuccess: (expense: Expense) -> Unit, onError: (message: String) -> Unit) {
        val expense = Expense(amount, date, description, tenders)
        if (UserManager.isLoggedInOnLegacyPosServer()) {
            // The expense returned by the server is saved locally, not the one built above, but it
            // is saved with the original tenders.
            createExpenseOnServer(context, expense, {
                createExpenseInLocal(it, tenders)
                onSuccess.invoke(it)
            }, onError)
        }
        else {
            createExpenseInLocal(expense, tenders)
            onSuccess.invoke(expense)
        }
    }

    internal fun createExpenseInLocal(expense: Expense, tenders: List<Tender>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                expense.save(realm)
                // The expense and its journals share one transaction, so both are written together
                // or neither is.
                ShiftManager.saveShiftJournalsForExpense(realm, tenders, "Petty", expense.description)
            }
        }
    }

    private fun createExpenseOnServer(context: Context, expense: Expense, onSuccess: (expense: Expense) -> Unit, onError: (message: String) -> Unit) {
        // When not logged in, this returns without calling either callback.
        if (!UserManager.isLoggedInOnLegacyPosServer()) return
        val observable = ApiService.get(context).createExpense(expense)
        ApiHelper.apiRequest<ExpenseResponseModel>(observable, context, {
            onSuccess.invoke(it.data)
        }, {
            onError.invoke(it)
        })
    }

    fun clear() {
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.where(Expense::class.java).findAll().deleteAllFromRealm()
        }
    }
}
