/*
 * Pairs an Item with a key and optional machine, both read-only outside this class.
 */
package com.welrolia.yescloudbill.utils.posscale.models

import com.welrolia.yescloudbill.models.Item

class ShortKey(val item: Item) {
    var key: Int = 0
        private set
    var machine: Machine? = null
        private set
}
