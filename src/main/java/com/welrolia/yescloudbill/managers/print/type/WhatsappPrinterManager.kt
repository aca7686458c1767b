/*
 * Shares a receipt through WhatsApp: the bytes, decoded as UTF-8, are URL-encoded into a send link
 * that a view intent opens.
 */
package com.welrolia.yescloudbill.managers.print.type

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.welrolia.yescloudbill.models.Order
import java.net.URLEncoder

object WhatsappPrinterManager {

    fun print(context: Context, content: ByteArray, order: Order) {

        val encodedText = URLEncoder.encode(content.decodeToString(), "utf-8")

        var whatsappUrl = "https://api.whatsapp.com/send?text=" + encodedText;

        val customerMobile = order.cart?.customer?.mobile

        // A 10-digit number gets 91 put in front; other lengths pass unchanged, and a null number
        // leaves out the phone parameter.
        val phoneNo = when (customerMobile?.length) {
            10 -> "91$customerMobile"
            else -> customerMobile
        }

        if (phoneNo != null)
            whatsappUrl += "&phone=$phoneNo"

        val intent = Intent(Intent.ACTION_VIEW)

        intent.data = Uri.parse(whatsappUrl)

        context.startActivity(intent)

    }

}
