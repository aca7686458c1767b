/*
 * Sleeps the current thread, catching InterruptedException and printing a note instead of
 * rethrowing it.
 */
package com.welrolia.yescloudbill.utils.posscale

object ThreadUtils {
    fun safeSleep(duration: Long) {
        try {
            Thread.sleep(duration)
        } catch (ex: InterruptedException) {
            println("Sleep InterruptedException")
        }
    }
}
