/*
 * A health-check message whose request string is a fixed plain-text HTTP 200 reply with body "Ok".
 * The short constructor builds it with no params, not received and not awaiting a response.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

class HttpHealthMessage : Message {
    constructor(type: Type, category: Category) : this(type, category, false, ArrayList(), false)
    constructor(type: Type, category: Category, received: Boolean, requestParams: MutableList<String>, waitForResponse: Boolean) :
            super(type, category, received, requestParams, waitForResponse)

    companion object {
        fun getHealthCheckResponse(): Message {
            return HttpHealthMessage(Type.HTTP, Category.HEALTH)
        }
    }

    override fun getRequestString(): String {
        return "HTTP/1.1 200 OK \n" +
                "Content-Type: text/plain\n" +
                "Connection: keep-alive\n" +
                "Content-Length: 2\n" +
                "\n" +
                "Ok"
    }
}
