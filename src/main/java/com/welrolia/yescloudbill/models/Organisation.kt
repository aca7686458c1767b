/*
 * Holds a session token together with its user.
 */
package com.welrolia.yescloudbill.models

data class Organisation(
    val token: String,
    val user: User
)
