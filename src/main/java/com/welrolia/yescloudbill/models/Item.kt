/*
 * A product record stored in Realm that Gson can also fill from JSON, where category, sync_enabled
 * and is_available map to differently named fields. Identity rests only on the primary key id.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.utils.RealmUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Item(

    @field:PrimaryKey
    var id: Int = 0,

    @SerializedName("category")
    var categoryId: Int = 0,
    var ean: String? = "",
    var name: String = "",
    var plu: Int = 0,
    var price: Float = 0f,
    var mrp: Float = 0f,
    var unit: String = "",
    var cost: Float = 0f,
    var image: String = "",
    var tax: Float = 0f,
    var cess: Float = 0f,
    var stock: Float = 0f,

    @SerializedName("sync_enabled")
    var isSyncEnabled: Boolean = true,

    @SerializedName("is_available")
    var canSale: Boolean = true

) : RealmObject() {
    override fun equals(other: Any?): Boolean {
        if (other !is Item) {
            return false
        }

        // Only id is compared, so two copies that differ in price or stock still count as equal.
        return id == other.id
    }

    /**
     * Returns id itself, so equal items hash alike.
     */
    override fun hashCode(): Int {
        return id
    }

    fun save(txnRealm: Realm? = null) {
        RealmUtils.save(this, txnRealm)
    }
}
