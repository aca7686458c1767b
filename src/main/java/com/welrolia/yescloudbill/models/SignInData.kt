/*
 * Pairs the authentication token with the user who signed in.
 */
package com.welrolia.yescloudbill.models

data class SignInData(
    val token: String,
    val user: User,
)
