/*
 * Keeps one shared handle to the app's default SharedPreferences and offers typed reads and writes
 * on it, storing any other object as JSON built by GsonHelper's Gson. init must run first; until
 * then every write is silently dropped and every read gives null or the caller's default. Most
 * writes use apply, which returns before the disk write finishes, while clearAll and
 * storeStringImmediate use commit, which blocks until it is done.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.welrolia.yescloudbill.helpers.GsonHelper

object SharedPrefManager {
    /**
     * Null until init; the safe calls below turn each method into a no-op or a default return
     * while it stays null.
     */
    private var preference: SharedPreferences? = null

    fun init(context: Context) {
        preference = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun clearAll() {
        val editor = preference?.edit()
        editor?.run{
            clear()
            // commit rather than apply, so the wipe is on disk when clearAll returns.
            commit()
        }
    }

    fun storeString(key: String, value: String?) {
        val editor = preference?.edit()
        editor?.run {
            putString(key, value)
            apply()
        }
    }

    /**
     * Same as storeString but blocks on commit, for values that must be persisted before the
     * caller moves on.
     */
    fun storeStringImmediate(key: String, value: String?) {
        val editor = preference?.edit()
        editor?.run {
            putString(key, value)
            commit()
        }
    }

    fun getString(key: String): String? {
        return preference?.getString(key, null)
    }

    fun getString(key: String, default: String): String {
        return preference?.getString(key, default) ?: default
    }

    fun store(key: String, value: Int) {
        val editor = preference?.edit()
        editor?.run {
            putInt(key, value)
            apply()
        }
    }

    fun getInt(key: String, default: Int): Int {
        return preference?.getInt(key, default) ?: default
    }

    fun store(key: String, value: Long) {
        val editor = preference?.edit()
        editor?.run {
            putLong(key, value)
            apply()
        }

    }

    operator fun get(key: String, default: Long): Long {
        return preference?.getLong(key, default) ?: default
    }

    fun store(key: String, value: Boolean) {
        val editor = preference?.edit()
        editor?.run {
            putBoolean(key, value)
            apply()
        }
    }

    operator fun get(key: String, default: Boolean): Boolean {
        return preference?.getBoolean(key, default) ?: default
    }

    /**
     * Catches every type without its own overload, including String, so a plain string passed here
     * is kept JSON-quoted and is read back through get(key, default), not getString.
     */
    fun store(key: String, value: Any?) {
        val editor = preference?.edit()
        editor?.run {
            val serializedValue = GsonHelper.createGson().toJson(value)
            putString(key, serializedValue)
            apply()
        }
    }

    // Deserializes the stored JSON into the default's class; falls back to the default on any failure.
    operator fun <T : Any> get(key: String, o: T): T {
        var retObj = o

        preference?.apply {
            val serializedValue = getString(key, null)
            serializedValue?.let {
                try {
                    // The target type is the default's runtime class, so the default must be an
                    // instance of the concrete class that was stored.
                    val classType = o.javaClass
                    val obj = GsonHelper.createGson().fromJson(serializedValue, classType)
                    retObj = obj
                } catch (exception: Exception) {
                }
            }
        }

        return retObj
    }

    fun remove(key: String) {
        val editor = preference?.edit()
        editor?.run {
            remove(key)
            apply()
        }
    }
}
