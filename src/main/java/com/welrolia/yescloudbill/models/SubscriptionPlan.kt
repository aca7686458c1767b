/*
 * Immutable plan record of licence limits, a cancellation type and a price; data-class equality
 * compares all eight fields.
 */
package com.welrolia.yescloudbill.models

data class SubscriptionPlan(
    val id: String,
    val name: String,
    val type: String,
    val maxLicencesAllowedPerDevice: Int,
    val maxLicencesAllowed: Int,
    val cancelTypeOnNewLicence: String,
    val maxLicencesAllowedAsActive: Int,
    val amount: Float
)
