/*
 * Wraps one bill format entry with the time it was created. resolvedAt stays null until something
 * assigns it.
 */
package com.welrolia.yescloudbill.utils.posscale.models

import java.util.Date

class BillFormatUpdate(billFormat: PosScaleBillFormat) {
    var billFormat: PosScaleBillFormat = billFormat
    val createdAt: Date = Date()
    var resolvedAt: Date? = null
}
