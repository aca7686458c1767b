/*
 * Pairs a machine with an optional item and stamps its creation time. resolvedAt stays null until
 * it is set.
 */
package com.welrolia.yescloudbill.utils.posscale.models

import com.welrolia.yescloudbill.models.Item
import java.util.Date

class MachineItemUpdate(machine: Machine, item: Item? = null) {
    val machine: Machine = machine
    val item: Item? = item
    val createdAt: Date = Date()
    var resolvedAt: Date? = null
}
