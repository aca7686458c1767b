/*
 * Keeps a customer record in Realm, keyed by mobile number, with Gson names mapping server JSON
 * fields such as location and balance onto local properties. Equality and hashing both rest on
 * mobile alone, matching the primary key, so two instances with one number compare equal. save
 * passes the object to RealmUtils, with an optional Realm for use inside a caller's transaction.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Customer(
    @PrimaryKey
    @SerializedName("mobile")
    var mobile: String,
    var name: String,
    @SerializedName("location")
    var area: String,
    var email: String? = null,
    @SerializedName("trn_number")
    var taxNumber: String? = null,
    @SerializedName("credit_limit")
    var creditLimit: Float? = null,
    @SerializedName("balance")
    var creditBalance: Float?=null,
    @SerializedName("points")
    var loyaltyPoint: Float? = null,
    @SerializedName("loyalty_card_no")
    var loyaltyCard:String?=null,
    @SerializedName("is_active")
    var isActive: Boolean?=null,
    @SerializedName("passkey")
    var passKey:String?=null,
    var serverSyncStatus: String = ServerSyncStatus.PENDING
) : RealmObject() {

    var id: Int = 0

    /**
     * Realm needs a no-argument constructor; this one fills the three required strings with empty
     * values.
     */
    constructor() : this("", "", "")

    /**
     * Allowed values for serverSyncStatus; the default is PENDING.
     */
    object ServerSyncStatus {
        const val PENDING = "pending"
        const val SUCCESS = "success"
        const val FAILED = "failed"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Customer) return false
        if (mobile != other.mobile) return false
        return true
    }

    override fun hashCode(): Int {
        return mobile.hashCode()
    }

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }
}
