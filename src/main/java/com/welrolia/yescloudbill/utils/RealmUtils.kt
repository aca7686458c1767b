/*
 * Saves Realm objects keyed by an integer id field, giving unsaved ones (id 0) the next id after
 * the current maximum. When a Realm is passed in, the caller owns its transaction and lifetime.
 * Otherwise each call opens the default instance, wraps the write in its own transaction and
 * closes it.
 */
package com.welrolia.yescloudbill.utils

import io.realm.Realm
import io.realm.RealmObject
import java.lang.reflect.Field

object RealmUtils {
    fun save(obj: RealmObject, txnRealm: Realm? = null){
        val idField = getIdField(obj)
        if(idField == null)
            throw Exception("\"" + obj.javaClass.name + "\" class should have 'id' field of Integer type to save")

        val realm = txnRealm ?: Realm.getDefaultInstance()
        if (idField.get(obj) as Int == 0) {
            idField.set(obj, getNextId(obj.javaClass))
        }

        if(txnRealm == null)
            realm.beginTransaction()
        realm.copyToRealmOrUpdate(obj)
        if(txnRealm == null)
            realm.commitTransaction()
        if(txnRealm == null)
            realm.close()
    }

    fun getNextId(type: Class<out RealmObject>, txnRealm: Realm? = null): Int {
        val realm = txnRealm ?: Realm.getDefaultInstance()
        try {
            // With no rows, max returns null, so the first id is 1; with ids 3 and 7 stored, the
            // next is 8.
            return (realm.where(type).max("id") ?: 0).toInt() + 1
        } finally {
            if (txnRealm == null)
                realm.close()
        }
    }

    private fun getIdField(obj: RealmObject): Field? {
        try {
            val idField = obj.javaClass.getDeclaredField("id")
            if(idField.type != Int::class.java){
                return null
            }
            if (!idField.isAccessible) {
                idField.isAccessible = true
            }
            return idField
        } catch (e: NoSuchFieldException) {
            return null
        }
    }
}
