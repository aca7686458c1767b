package com.welrolia.yescloudbill.models

/**
 * The licence server's user, read from the "user" key of its sign-in answers. The app reads none
 * of its fields.
 */
class User
