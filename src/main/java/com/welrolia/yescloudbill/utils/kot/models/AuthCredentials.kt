package com.welrolia.yescloudbill.utils.kot.models

/**
 * A waiter device's login body for the KOT server's /auth/login.
 */
data class AuthCredentials(
    val username: String,
    val password: String
)
