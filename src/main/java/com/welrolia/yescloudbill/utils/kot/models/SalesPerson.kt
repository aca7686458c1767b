/*
 * Realm-persisted sales person record whose JSON fields map through Gson names; equality and
 * hashing use the id alone, so two records with the same id but different names compare equal.
 */
package com.welrolia.yescloudbill.utils.kot.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SalesPerson(@PrimaryKey var id: Int,
                       var name: String,
                       var username: String,
                       var password: String,
                       @SerializedName("access_code")
                       var accessCode: String,
                       @SerializedName("is_active")
                       var isActive: Boolean,
                       var authToken: String? = null): RealmObject() {
    /**
     * No-argument constructor that Realm needs; it gives id 0, empty strings and an active record.
     */
    constructor(): this(0, "", "", "", "", true)

    override fun toString(): String {
        return "$name${if (isActive) "" else " [inactive]"}"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SalesPerson)
            return false
        return other.id == id
    }

    override fun hashCode(): Int {
        return id
    }
}
