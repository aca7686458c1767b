/*
 * Holds one customer ledger entry with credit, debit and balance amounts, an optional sale id, and
 * created_at mapped to date; it is not a Realm object.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import java.util.Date

open class CustomerJournal(
    var id:Int,
    @SerializedName("sale_id")
    var saleId:Int?=null,
    @SerializedName("created_at")
    var date: Date?,
    var time: Date?,
    var description: String,
    var credit: Float,
    var debit: Float,
    var balance: Float
) {
    constructor() : this(-1, null, null, null,"", 0f, 0f, 0f)
}
