/*
 * An error callback taking a message: it toasts the message prefixed with "Error: " on the UI
 * thread, then runs onError.
 */
package com.welrolia.yescloudbill.managers

import android.content.Context
import com.welrolia.yescloudbill.helpers.AlertHelper

internal class CreateSaleErrorHandler(
    private val context: Context,
    private val onError: () -> Unit
) : (String) -> Unit {
    override fun invoke(error: String) {
        AlertHelper.toastOnUiThread(context, "Error: ${error}")
        onError()
    }
}
