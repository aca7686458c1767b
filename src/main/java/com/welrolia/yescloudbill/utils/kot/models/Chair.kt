/*
 * Realm-stored chair keyed by a unique id; the default values let it be built without arguments.
 */
package com.welrolia.yescloudbill.utils.kot.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Chair(@PrimaryKey var id: Int = 0, var name: String = "") : RealmObject() {
    /**
     * Returns the name, so the chair shows as its name wherever it is printed.
     */
    override fun toString(): String {
        return name
    }
}
