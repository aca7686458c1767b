/*
 * Shows short toasts, silently skipping a null context or message and printing any exception
 * instead of rethrowing it. toastOnUiThread posts the toast through an Activity's UI thread.
 */
package com.welrolia.yescloudbill.helpers

import android.app.Activity
import android.content.Context
import android.widget.Toast

object AlertHelper {
    fun toast(context: Context?, message: String?) {
        if (message == null) return
        if (context == null) return

        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toastOnUiThread(context: Context?, message: String?) {
        if (message == null) return
        if (context == null) return

        // A context that is not an Activity makes this null, so no toast appears.
        val ctxActivity: Activity? = context as? Activity
        ctxActivity?.runOnUiThread {
            toast(context, message)
        }
    }
}
