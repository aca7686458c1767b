/*
 * Holds a keyed text line for a scale bill format. machine can be assigned only inside this class.
 */
package com.welrolia.yescloudbill.utils.posscale.models

class PosScaleBillFormat(key: Int, text: String?) {
    val key: Int = key
    val text: String? = text
    var machine: Machine? = null
        private set
}
