/*
 * A no-argument callable that restarts the application, then sends the current bill number prefix
 * from ConfigManager to the server through ShopManager.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.utils.Utils

internal class EditBillConfigButtonPressedAction(private val context: Context) : () -> Unit {

    override fun invoke() {
        Utils.restartApplication(context)
        ShopManager.updateBillConfigInServer(context, ConfigManager.billNumberPrefix)
    }
}
