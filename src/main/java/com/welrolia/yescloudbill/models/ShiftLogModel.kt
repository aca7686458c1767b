/*
 * Stores, in Realm, the opening amount of a shift for one payment mode, alongside the expected and
 * actual closing amounts. The closing amounts stay null until they are known. Saving assigns an id
 * when needed and writes the object, either inside the caller's transaction or in one of its own.
 */
package com.welrolia.yescloudbill.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ShiftLogModel() : RealmObject() {

    @PrimaryKey
    var id: Int = 0

    var shift: Shift? = null

    var paymentMode: PaymentMode? = null

    var opening: Float = 0f

    var expectedClosing: Float? = null
    var actualClosing: Float? = null

    constructor(shift: Shift?, paymentMode: PaymentMode?, opening: Float,expectedClosing: Float? = null, actualClosing: Float? = null) :this() {
        this.shift = shift
        this.paymentMode = paymentMode
        this.opening = opening
        this.expectedClosing = expectedClosing
        this.actualClosing = actualClosing
    }


    fun save(txnRealm: Realm? = null) {
        var realm: Realm = txnRealm ?: Realm.getDefaultInstance();
        try {
            // An id of 0 means the object is unsaved, so it takes the current maximum id plus one.
            // For example, a maximum of 7 gives 8, and an empty table gives 1.
            if (id ==0) {
                id = (realm.where(this.javaClass).max("id")
                    ?: 0).toInt() + 1
            }
            // The method opens, commits and closes a realm only when it fetched that realm itself.
            // A realm passed in by the caller stays open, and the caller must already have started
            // a transaction on it.
            if (txnRealm == null)
                realm.beginTransaction()
            realm.copyToRealmOrUpdate(this)
            if (txnRealm == null)
                realm.commitTransaction()
        } catch (e: Throwable) {
            // The method cancels only a transaction it opened itself, then rethrows so the caller
            // still sees the failure.
            if (txnRealm == null && realm.isInTransaction)
                realm.cancelTransaction()
            throw e
        } finally {
            if (txnRealm == null)
                realm.close()
        }
    }

}
