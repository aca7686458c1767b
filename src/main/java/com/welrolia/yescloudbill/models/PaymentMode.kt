/*
 * Stores a named payment mode with an active flag in Realm, where save assigns a new id if needed
 * and then inserts or updates the mode.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PaymentMode(name: String = "", isActive: Boolean = true) : RealmObject() {
    constructor(id: Int, name: String) : this(name, true) { this.id = id }

    @PrimaryKey
    var id: Int = 0
    var name: String = ""
    @SerializedName("is_active")
    var isActive: Boolean = true

    fun save() {
        Realm.getDefaultInstance().use { realm ->
            // New modes get the next id after the highest stored one
            if (id == 0) {
                // With stored ids 1 and 4 this gives 5; on an empty table max is null, so the id
                // becomes 1.
                id = (realm.where(PaymentMode::class.java).max("id") ?: 0).toInt() + 1
            }

            realm.executeTransaction { it.copyToRealmOrUpdate(this) }
        }
    }

    /**
     * Runs after the property defaults above, so the constructor arguments replace them.
     */
    init {
        this.name = name
        this.isActive = isActive
    }
}
