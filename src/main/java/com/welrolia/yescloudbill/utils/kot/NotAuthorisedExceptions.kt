/*
 * Thrown when a request has no matching authorization token.
 */
package com.welrolia.yescloudbill.utils.kot

class NotAuthorisedExceptions : Exception()
