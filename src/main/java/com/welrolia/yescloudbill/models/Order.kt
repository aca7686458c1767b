/*
 * Realm persists this bill record and Gson maps it to JSON. It links the cart, customer, shift,
 * machine, staff and line items, and holds its amounts as Float. Sync status starts as pending and
 * takes one of three string constants, with any error text kept beside it. Equality and hashing
 * both use only the bill number.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.utils.kot.models.SalesPerson
import com.welrolia.yescloudbill.utils.posscale.models.Machine
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Order(
    @PrimaryKey
    @SerializedName("bill_no")
    var billNumber: String,

    @SerializedName("bare_bill_no")
    var bareBillNumber: Int,

    var id: Int,

    @SerializedName("machine_no")
    var machineNumber: Int,

    var cart: Cart?,
    var time: Date,

    var discount: Float,
    var tax: Float,
    var cess: Float,

    var payable: Float,

    @SerializedName("customer_credit_used")
    var customerCreditUsed: Float = 0f,

    @SerializedName("total_tender")
    var totalTender: Float = 0f,

    var serverSyncStatus: String = ServerSyncStatus.PENDING,
    var serverSyncError: String? = null,

    var buyback: Order? = null,
    var buybackOf:Order? = null,

    var customer: Customer? = null,
    var shift: Shift? = null,
    var items: RealmList<OrderItem> = RealmList(),
    var machine: Machine? = null,

    var dueAmount: Float = 0f,

    @SerializedName("order_type")
    var orderType: String? = null,

    var waiter: SalesPerson? = null,
    var cashier: SalesPerson? = null,

    @SerializedName("payment_modes")
    @Ignore
    var paymentModes: List<PaymentModeData> = emptyList()

) :
    RealmObject() {
    /**
     * Realm needs this no-argument constructor; it passes an empty bill number, -1 for id and
     * machine, the current time and zero for every amount.
     */
    constructor() : this(
        "", 0, -1, -1, null,
        Date(), 0f, 0f, 0f, 0f, 0f, 0f
    )

    object ServerSyncStatus {
        const val SUCCESS = "success"
        const val PENDING = "pending"
        const val FAILED = "failed"
    }

    /**
     * Subtracts only tax, so a payable of 118 with tax 18 gives 100; discount and cess are left
     * in.
     */
    fun totalBeforeTax() = payable - tax

    override fun hashCode(): Int {
        return billNumber.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Order) return false
        return this.billNumber == other.billNumber
    }
}
