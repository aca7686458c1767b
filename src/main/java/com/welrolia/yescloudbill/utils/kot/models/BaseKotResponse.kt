/*
 * Holds a numeric status code and a message for a response.
 */
package com.welrolia.yescloudbill.utils.kot.models

open class BaseKotResponse(
    val status: Int,
    val message: String,
) {
    /**
     * The no-argument form gives status 404 and an empty message.
     */
    constructor() : this(
        status = 404,
        message = "",
    )
}
