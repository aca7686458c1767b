/*
 * Stores one Realm-persisted money movement within a shift, optionally linked to a payment mode,
 * order and customer. The entry is tagged with one of the companion's type strings. The debit and
 * credit fields combine into a signed amount. Saving passes the object, and an optional realm the
 * caller already holds, to RealmUtils.save.
 */
package com.welrolia.yescloudbill.models

import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class ShiftJournal(): RealmObject(){
    @PrimaryKey var id: Int = 0
    var shift:Shift? = null
    var time: Date = Date()
    var paymentMode: PaymentMode? =null
    var type: String = TYPE_SALE
    var description: String? = null
    var order: Order? = null
    var customer: Customer? = null
    var debit: Float? = null
    var credit: Float? = null
    var balance: Float? = null

    /**
     * Null sides count as zero, so credit 50 with no debit gives 50, and debit 20 alone gives -20.
     */
    val amount get() = (credit ?: 0f) - (debit ?: 0f)

    constructor(shift: Shift?,time: Date, paymentMode: PaymentMode?, type: String, description: String?, order: Order?, customer: Customer?, debit: Float?, credit: Float?, balance: Float?) : this() {
        this.shift = shift
        this.time = time
        this.paymentMode = paymentMode
        this.type = type
        this.description = description
        this.order = order
        this.customer = customer
        this.debit = debit
        this.credit = credit
        this.balance = balance
    }

    /**
     * Delegates with the current time as the entry time, then sets the given id. Unlike the other
     * constructor, shift cannot be null here.
     */
    constructor(id: Int,shift: Shift, paymentMode: PaymentMode?, type: String, description: String?, order: Order?, customer: Customer?,debit: Float?, credit: Float?, balance: Float?) :this(shift,Date(), paymentMode, type, description, order, customer,debit,credit,balance) {
        this.id = id
    }

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }

    /**
     * The type values mix upper case and lower case, so any string compared against them must
     * match the exact case.
     */
    companion object{
        const val TYPE_SALE = "SALE"
        const val TYPE_SALE_PAYMENT = "SALE_PAYMENT"
        const val TYPE_CUSTOMER_PAYMENT = "customer_payment"
        const val TYPE_PETTY = "Petty"
    }
}
