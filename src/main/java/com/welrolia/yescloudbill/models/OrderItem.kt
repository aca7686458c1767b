/*
 * Realm stores this bill line item under an integer id, which save assigns the first time it runs.
 * Equality and hashing use only that id, so all unsaved items (id 0) compare equal.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OrderItem(

    @SerializedName("item_id")
    var itemId: Int,

    var qty: Float,
    var rate: Float,

    var displayRate: Float,
    var mrp: Float,

    var discount: Float,
    var discountAmount: Float,

    var payable: Float,
    var tax: Float,
    var taxPercent: Float,
    var cess: Float,

    var name: String,
    var unit: String,
    var notes: String?
) : RealmObject() {
    constructor() :
            this(
                0,
                0f, 0f, 0f,
                0f,
                0f, 0f,
                0f, 0f, 0f, 0f,
                "", "", null
            )

    @PrimaryKey
    var id = 0

    fun save(): Int {
        Realm.getDefaultInstance().use { realm ->
            if (id == 0) {
                // The new id is the highest stored id plus one, so an empty table gives 1; an item
                // with a nonzero id keeps it and is updated.
                id = (realm.where(OrderItem::class.java).max("id") ?: 0).toInt() + 1
            }
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(this)
            realm.commitTransaction()
            return id
        }
    }

    fun totalBeforeTax() = payable - tax

    /**
     * Spreads tax over quantity: rate 50, tax 18 and qty 2 give 59.
     */
    val rateAndTax: Float
        get() = rate + tax / qty

    val baseRateAndTax: Float
        get() = displayRate + tax / qty

    override fun hashCode(): Int {
        return id
    }

    override fun equals(other: Any?): Boolean {
        if (other !is OrderItem) return false
        return this.id == other.id
    }

    /**
     * With mrp 100, qty 2 and payable 180, this gives 20.
     */
    val youSaveValue: Float
        get() = mrp * qty - payable
}
