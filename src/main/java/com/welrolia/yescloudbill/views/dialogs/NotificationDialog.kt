/*
 * A dialog shows one notification's title and message, sized like the other dialogs, and marks the
 * notification read when the user closes it. Pressing Close dismisses the dialog at once and then
 * asks `ShopManager` to mark the notification read. The in-memory `read` flag is set only inside
 * that call's callback.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.models.Notification
import com.welrolia.yescloudbill.utils.Utils
import kotlinx.android.synthetic.main.dialog_notifications.*

class NotificationDialog constructor(context: Context, private val notification: Notification) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_notifications)

        // Width wraps its content in landscape and fills the screen in portrait.
        window?.setLayout(
            if (Utils.isLandscape(context)) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        setCanceledOnTouchOutside(false)

        setupViews()
        setListeners()
    }

    private fun setupViews() {
        tvNotificationTitle.text = notification.title
        tvNotificationMessage.text = notification.message
    }

    private fun setListeners() {
        // The dialog closes before the mark-read call starts, so the user doesn't wait on it.
        btClose.setOnClickListener {
            dismiss()
            markNotificationAsRead()
        }
    }

    private fun markNotificationAsRead() {
        ShopManager.markNotificationAsRead(context, notification) {
            // `read` becomes true only if `ShopManager` invokes this callback. Otherwise the
            // object stays unread.
            notification.read = true
        }
    }
}
