/*
 * Realm-stored cart line holding an item with quantity, printed quantity, pricing, discount, tax,
 * cess and notes. The shorter constructors set mrp, both discounts, tax and cess to zero. Saving
 * goes through RealmUtils.save.
 */
package com.welrolia.yescloudbill.models

import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CartItem(
    var item: Item?,
    var qty: Float,
    var kotPrintedQty: Float,
    var mrp: Float,
    var rate: Float,
    var rateAndTax: Float,
    var discount: Float,
    var billLevelDiscount: Float,
    var tax: Float,
    var cess: Float,
    var notes: String?,
    var payable: Float = 0f,
) : RealmObject() {
    @PrimaryKey
    var id = 0

    /**
     * As in Cart, identity rests on id alone, so unsaved lines with id 0 are equal.
     */
    override fun hashCode() = this.id

    override fun equals(other: Any?): Boolean {
        if (other !is CartItem) return false

        return this.id == other.id
    }

    /**
     * The no-arg constructor yields zero quantities and rates, null item and notes, and zero
     * payable.
     */
    constructor() : this(null, 0f, 0f, 0f, 0f, null)
    constructor(item: Item?, qty: Float, printedQty: Float, rate: Float, rateAndTax: Float, notes: String?) : this(item, qty, printedQty, rate, rateAndTax, notes, 0f)
    /**
     * rate and rateAndTax land in the fourth and fifth slots after a zero mrp.
     */
    constructor(item: Item?, qty: Float, printedQty: Float, rate: Float, rateAndTax: Float, notes: String?, payable: Float) : this(item, qty, printedQty, 0f, rate, rateAndTax, 0f, 0f, 0f, 0f, notes, payable)

    /**
     * txnRealm is forwarded unchanged and is null by default.
     */
    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }
}
