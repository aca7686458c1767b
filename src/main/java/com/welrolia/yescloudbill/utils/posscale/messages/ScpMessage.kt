/*
 * Builds SCP messages that assign items to scale shortcut keys. Each ShortKeyUpdate becomes one
 * line with the key position and the item's PLU. The updates are kept so processSentMessage can
 * pass them to PosScalesManager.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.managers.PosScalesManager
import com.welrolia.yescloudbill.utils.posscale.models.ShortKey
import com.welrolia.yescloudbill.utils.posscale.models.ShortKeyUpdate

class ScpMessage : Message {

    private var updates: List<ShortKeyUpdate> = listOf()

    constructor(
        type: Type,
        category: Category,
        received: Boolean,
        requestParams: MutableList<String> = mutableListOf(),
        waitForResponse: Boolean = false
    ) : super(type, category, received, requestParams, waitForResponse)

    constructor(type: Type, received: Boolean, updates: List<ShortKeyUpdate>) : this(
        type, Category.SCP, received) {
        this.updates = updates
        requestParams = updates.map { getScpMessage(it.shortKey) }.toMutableList()
    }

    override fun processSentMessage() {
        PosScalesManager.updatePendingShortKeyUpdates(updates)
    }

    private fun getScpMessage(shortKey: ShortKey): String {
        val pos = shortKey.key
        // Fields are the tag, a constant 0, the key and the PLU, followed by a trailing tab.
        return "SCP" + "\t" +
                "0" + "\t" +
                "${pos}" + "\t" +
                "${shortKey.item.plu}" + "\t"
    }
}
