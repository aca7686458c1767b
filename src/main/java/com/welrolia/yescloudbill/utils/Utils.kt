package com.welrolia.yescloudbill.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.inputmethod.InputMethodManager

import com.welrolia.yescloudbill.views.activities.MainActivity
import com.welrolia.yescloudbill.views.activities.StartActivity

object Utils {

    /**
     * Printer text as UTF-8 bytes, the charset SunmiPrinterManager decodes them with.
     */
    fun toBytes(text: String): ByteArray {
        return text.toByteArray(Charsets.UTF_8)
    }

    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Starts StartActivity on a new, cleared task, so every open screen closes and the app routes
     * again from the start. The process keeps running. With initialise, StartActivity also reloads
     * the managers' data from the server.
     */
    fun restartApplication(context: Context, initialise: Boolean = false) {
        val intent = Intent(context, StartActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (initialise) {
            intent.putExtra(StartActivity.INITIALISE_REQUIRED, true)
        }
        context.startActivity(intent)
    }

    /**
     * Opens the main page and finishes the calling screen, so Back does not return to it.
     */
    fun openHomePage(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shows the keyboard for whichever field takes focus.
     */
    fun showKeyboard(activity: Activity?) {
        activity ?: return
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }
}
