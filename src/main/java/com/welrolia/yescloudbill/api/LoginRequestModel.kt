package com.welrolia.yescloudbill.api

/**
 * Login body, for the backend's login/ and the licence server's auth/login.
 */
data class LoginRequestModel(
    val username: String,
    val password: String
)
