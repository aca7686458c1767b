/*
 * Realm-stored sale cart linking a customer, line items, table, chair, waiter and optional order.
 * save fills in any missing id, bill number and token before writing the cart in one transaction.
 * Equality and hashing use only the id.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.managers.CartManager
import com.welrolia.yescloudbill.utils.kot.models.Chair
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.utils.kot.models.Table
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Cart(
    var billNumber: Int,
    var customer: Customer?,
    var payable: Float,
    var createdAt: Date,
    var items: RealmList<CartItem> = RealmList<CartItem>(),
    var kotTable: Table? = null,
    var kotChair: Chair? = null,
    var waiter: SalesPerson? = null,
    var order: Order? = null,
    @SerializedName("token_no")
    var tokenNumber: String? = null,
    @SerializedName("order_type")
    var orderType: String? = null
) : RealmObject() {
    @PrimaryKey
    var id = 0

    constructor() : this(0, null, 0f, Date())

    fun save() {
        Realm.getDefaultInstance().use { realm ->
            if (this.id == 0) {
                // Next id is the largest stored id plus one, so ids 1 to 7 give 8, and an empty
                // table, where max is null, gives 1.
                this.id = (realm.where(Cart::class.java).max("id") ?: 0).toInt() + 1
            }

            if (this.billNumber == 0) {
                // An unset bill number takes the id just assigned.
                this.billNumber = this.id
            }

            if (this.tokenNumber == null) {
                this.tokenNumber = CartManager.getNextTokenNumber()
            }

            realm.executeTransaction {
                // Inserts the cart, or overwrites the stored row with the same id.
                it.copyToRealmOrUpdate(this)
            }
        }
    }

    /**
     * Carts that were never saved all have id 0, so they hash alike and compare equal.
     */
    override fun hashCode() = this.id

    override fun equals(other: Any?): Boolean {
        if (other !is Cart) return false

        return this.id == other.id
    }
}
