/*
 * Holds a payment's amount, provider, status, start time and provider identifiers.
 */
package com.welrolia.yescloudbill.models

import java.util.Date

data class Payment(val id: String?, val amount: Float, val provider: String, val status: String?, val initiatedAt: Date?, val organizationId: String?, val providerToken: String?, val providerMerchantId: String?) {
    /**
     * Only amount and provider are set; every other field is null.
     */
    constructor(amount: Float, provider: String) : this(null, amount, provider, null, null, null, null, null)
}
