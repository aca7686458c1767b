/*
 * Stores a cash shift in Realm with its name, cashier, open and close times, status and balance.
 * The local primary key comes from JSON local_id, and JSON id fills cloudId. Equality and hashing
 * look only at the local id, and save passes the shift to RealmUtils together with an optional
 * Realm.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.utils.RealmUtils
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

open class Shift() : RealmObject() {

    constructor(name: String, cashier: SalesPerson?) : this() {
        this.name = name
        this.createdAt = Date()
        this.cashier = cashier
    }

    @SerializedName("local_id")
    @PrimaryKey
    var id: Int = 0
    var name: String = ""

    var createdAt = Date()
    var closedAt: Date? = null
    var status: String? = null
    var cashier: SalesPerson? = null
    var balance: Float = 0f
    @SerializedName("id")
    var cloudId: Int? = null

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }

    override fun toString() = name
    /**
     * Two shifts that both still have id 0 compare equal here.
     */
    override fun equals(other: Any?) = if (other !is Shift) false else other.id == id
    override fun hashCode() = id
}
