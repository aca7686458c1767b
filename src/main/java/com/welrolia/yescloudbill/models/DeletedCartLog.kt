/*
 * Records a deleted cart in Realm with its cart id, shift, times and payable amount; save goes
 * through RealmUtils with an optional transaction Realm.
 */
package com.welrolia.yescloudbill.models

import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class DeletedCartLog(
    var cartId: Int,
    var time: Date?,
    var shift: Shift?,
    var deletedAt: Date?,
    var payable: Float
) : RealmObject() {
    @PrimaryKey
    var id: Int = 0

    constructor() : this(0, null, null, null, 0f)

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }
}
