/*
 * Base type for the tab-separated text protocol used with the scales. A message holds a type, a
 * category, whether it was received, its parameter rows and whether a reply is awaited. Subclasses
 * override processMessage for received messages and processSentMessage after sending, and may
 * replace getRequestString.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.utils.posscale.ConnectionHandler

open class Message {
    enum class Type {
        UPL, DWL, ASK, HTTP
    }

    enum class Category {
        INF, REP, TIM, PLU, TMT, SCP, HEALTH
    }

    var type: Type
    var category: Category
    var received: Boolean
    var requestParams: MutableList<String>
    var waitForResponse: Boolean

    constructor(type: Type, category: Category, received: Boolean, requestParams: MutableList<String>, waitForResponse: Boolean) {
        this.type = type
        this.category = category
        this.received = received
        this.requestParams = requestParams
        this.waitForResponse = waitForResponse
    }

    /**
     * Non-DWL messages are one line, so UPL, INF with params [a, b] give "UPL\tINF\ta\tb\t\r\n".
     * DWL messages put each part on its own line and close with an END row, so DWL, TIM with [x]
     * give "DWL\tTIM\t\r\nx\t\r\nEND\tTIM\t\r\n".
     */
    open fun getRequestString(): String {
        val columnSeparator = if (this.isOneLineMessage()) "\t" else "\t\r\n"
        val rowSeparator = if (this.isOneLineMessage()) "\r\n" else "END\t${this.category}\t\r\n"

        var message = "$type\t$category$columnSeparator"

        for (param in requestParams) {
            message += "$param$columnSeparator"
        }

        message += rowSeparator

        return message
    }

    fun isSent(): Boolean {
        return !received
    }

    private fun isOneLineMessage(): Boolean {
        return type != Type.DWL
    }

    open fun processMessage(handler: ConnectionHandler) {
        // No action required
    }

    open fun processSentMessage() {
        // No action required
    }

    fun appendParams(param: String) {
        this.requestParams.add(param)
    }
}
