/*
 * Maps a category to its Message subclass and builds it with the given fields. Because the when is
 * an expression over the enum, it must cover every Category, so a new category will not compile
 * until it has a branch here. Type is passed through unchanged, so an HTTP type with category INF
 * still yields an InfMessage.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

object MessageGenerator {
    fun create(
        type: Message.Type,
        category: Message.Category,
        received: Boolean,
        requestParams: MutableList<String>,
        waitForResponse: Boolean
    ): Message {
        return when (category) {
            Message.Category.INF -> InfMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.REP -> RepMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.TIM -> TimMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.PLU -> PluMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.TMT -> TmtMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.SCP -> ScpMessage(type, category, received, requestParams, waitForResponse)
            Message.Category.HEALTH -> HttpHealthMessage(type, category, received, requestParams, waitForResponse)
        }
    }
}
