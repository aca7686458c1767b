package com.welrolia.yescloudbill.models

import java.util.Date

/**
 * Represents user organization license data
 */
data class Licence(
    val id: String,
    val planId: String,
    val organizationId: String,
    val deviceId: String,
    val status: String,
    val createdAt: Date,
    val expireAt: Date
)
