/*
 * Holds an item id, a quantity range and seven text fields. All are read-only, so they keep their
 * declared zero or empty defaults.
 */
package com.welrolia.yescloudbill.utils.posscale.models

class ItemAdvanced {
    val itemId: Int = 0
    val minQuantity: Double = 0.0
    val maxQuantity: Double = 0.0
    val text1: String = ""
    val text2: String = ""
    val text3: String = ""
    val text4: String = ""
    val text5: String = ""
    val text6: String = ""
    val text7: String = ""

}
