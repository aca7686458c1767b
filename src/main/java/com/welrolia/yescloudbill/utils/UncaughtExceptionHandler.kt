/*
 * Handles crashes by building a text report, recording the throwable in Crashlytics, saving the
 * report synchronously under "error_report", then restarting the app and ending the process. If
 * any of those steps throws, the secondary exception is recorded and the original crash goes to
 * the handler that was the default when this object was built.
 */
package com.welrolia.yescloudbill.utils

import android.content.Context
import android.os.Process
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.ShopManager
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import kotlin.system.exitProcess

class UncaughtExceptionHandler(val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction, so the instance must be created before it is installed as the
     * default if the previous handler is to be kept.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, error: Throwable) {

        val errorDetails = getErrorDetails(error)

        try {
            // Save the error details to preferences immediately
            FirebaseCrashlytics.getInstance().recordException(error)

            SharedPrefManager.storeStringImmediate("error_report", errorDetails)

            Utils.restartApplication(context)

            Process.killProcess(Process.myPid())
            // Reached only if killProcess did not already end the process.
            exitProcess(0)

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            defaultHandler?.uncaughtException(thread, error)
        }
    }

    private fun getStackTrace(error: Throwable): String {
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
    private fun getErrorDetails(error: Throwable): String {
        val stackTrace = getStackTrace(error)
        val shopProfile = ShopManager.getShopProfile()

        return "Error report\n" +
            "App version: 2.6.31 (96)\n" +
            "App flavor: welrolia\n" +
            "Error Time: ${Date()}\n" +
            "Shop ID: ${shopProfile?.id}\n" +
            "Shop name: ${shopProfile?.shopName}\n" +
            "\n" +
            "Error details: ${stackTrace}"
    }
}
