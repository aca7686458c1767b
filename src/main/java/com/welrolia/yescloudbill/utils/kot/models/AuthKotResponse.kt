/*
 * Pairs a SalesPerson as data with a message handed to SuccessKotResponse.
 */
package com.welrolia.yescloudbill.utils.kot.models

class AuthKotResponse(val data: SalesPerson, message: String) : SuccessKotResponse(message)
