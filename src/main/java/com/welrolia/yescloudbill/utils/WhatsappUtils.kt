package com.welrolia.yescloudbill.utils

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.snackbar.Snackbar

object WhatsappUtils {

    fun getSupportIntent(message: String? = null): Intent {
        val defaultMessage = "Hello\nNeed support on POS App"
        return Intent(
            Intent.ACTION_VIEW,
            Uri.parse("whatsapp://send?phone=+15550100100&text=${message?:defaultMessage}")
        )
    }

    fun openWhatsappSupport(view: View, message: String? = null) {
        try {
            view.context.startActivity(getSupportIntent(message))
        } catch (e: Exception) {
            Snackbar.make(view, "Whatsapp not installed!", Snackbar.LENGTH_LONG).show()
        }
    }
}
