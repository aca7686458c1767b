/*
 * Pairs a token string with a User.
 */
package com.welrolia.yescloudbill.models

data class LoginData(
    val token: String,
    val user: User
)
