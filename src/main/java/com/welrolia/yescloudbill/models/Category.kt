/*
 * Realm-stored item category, with its kitchen IP read from the JSON field kitchen_ip. toString
 * gives just the name.
 */
package com.welrolia.yescloudbill.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Category(
    @PrimaryKey
    var id: Int,
    var name: String,
    @SerializedName("kitchen_ip")
    var kitchenIp: String?,
    var description: String?,
    var image: String
) : RealmObject() {
    /**
     * The no-arg constructor sets id 0 and all strings empty.
     */
    constructor() : this(0, "", "", "", "")

    override fun toString(): String {
        return this.name
    }
}
