/*
 * Realm-persisted table holding its chairs in a RealmList; the no-argument constructor gives id 0,
 * an empty name and no chairs.
 */
package com.welrolia.yescloudbill.utils.kot.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Table(@PrimaryKey var id: Int, var name: String, var chairs: RealmList<Chair>): RealmObject() {
    constructor(): this(0, "", RealmList())

    override fun toString(): String {
        return name
    }
}
