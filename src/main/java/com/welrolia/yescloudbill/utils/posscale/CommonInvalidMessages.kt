/*
 * Holds a fixed array of raw message strings, exposed as LIST, with one entry.
 */
package com.welrolia.yescloudbill.utils.posscale

internal object CommonInvalidMessages {
    private const val EMPTY_MESSAGE = "DWL\t\r\nEND"

    val LIST = arrayOf(EMPTY_MESSAGE)
}
