/*
 * Subscription limits with -1 defaults; isPremium is recomputed from type on each read.
 */
package com.welrolia.yescloudbill.utils.posscale.models

class Subscription {
    var id: Int = 0
    val name: String = ""
    val type: String = "premium"
    val maxProducts: Int = -1
    val salesSyncInterval: Int = -1
    val maxMachines: Int = -1


    val isPremium: Boolean
        get() = type == "premium"
}
