/*
 * Response base fixed at code 200 that passes only the message through.
 */
package com.welrolia.yescloudbill.utils.kot.models

open class SuccessKotResponse(message: String): BaseKotResponse(200, message)
