/*
 * Stores an expense in Realm with amount, date and description; tenders is marked @Ignore, so
 * Realm does not persist it and it exists only on the object.
 */
package com.welrolia.yescloudbill.models

import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Expense(
    var amount: Float,
    var date: Date,
    var description: String,
    @Ignore
    var tenders: List<Tender>
) : RealmObject() {

    @PrimaryKey
    var id:Int = 0
    constructor() : this(0f, Date(), "", emptyList<Tender>())

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }

}
