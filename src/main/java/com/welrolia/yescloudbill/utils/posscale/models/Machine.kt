/*
 * Realm-persisted record of a scale, keyed by macId. It stores the scale's number, name, bill
 * prefix, feature flags, connection details and an optional timezone ID, which TimMessage reads.
 */
package com.welrolia.yescloudbill.utils.posscale.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Machine(
    @PrimaryKey var macId: String,
    var machineNumber: Int,
    var machineName: String,
    var billPrefix: String,
    var isSupportSales: Boolean,
    var isSupportUnicode: Boolean,
    var disconnectedAt: Date? = null,
    var connectedPort: Int? = 0,
    var connectedTo: String? = "",
    var connectedInterfacePort: Int? = 0,
    var lastSaleSyncedAt: Date? = null,
    var timezone: String? = null): RealmObject()
{

    /**
     * No-argument constructor with empty, zero and false values, as Realm requires.
     */
    constructor(): this("", 0, "", "", false, false, null)

    override fun toString(): String {
        return "$macId [$machineNumber-$machineName]"
    }

    fun detailsString(): String {
        return "Machine name: $machineName\n" +
                "Mac ID: $macId\n" +
                "Disconnected at: $disconnectedAt\n"
    }

    /**
     * Returns the class hash, so every Machine hashes alike. This stays consistent with equals,
     * which compares only macId.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return when(other) {
            !is Machine -> false
            else -> this.macId == other.macId
        }
    }

    private fun isConnectedToSameInterface(machine: Machine): Boolean {
        return this.connectedInterfacePort == machine.connectedInterfacePort
    }

    /**
     * Only connectedInterfacePort is compared, so two machines whose port is null count as the
     * same.
     */
    fun isConnectedToSameHandler(machine: Machine): Boolean {
        return isConnectedToSameInterface(machine)
    }
}
