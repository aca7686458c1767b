/*
 * Records a ShortKey change: createdAt is stamped at construction, resolvedAt stays null until
 * set.
 */
package com.welrolia.yescloudbill.utils.posscale.models

import java.util.Date

class ShortKeyUpdate(var shortKey: ShortKey) {
    val createdAt: Date = Date()
    var resolvedAt: Date? = null
}
