/*
 * Shows an untitled dialog from the dialog_progress layout, sized to wrap its content.
 */
package com.welrolia.yescloudbill.views.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

import com.welrolia.yescloudbill.R

class ProgressDialog(context: Context) :
    Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_progress)
        window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Touching outside the dialog doesn't close it. Cancelable is left at the Dialog default,
        // so back press still can.
        setCanceledOnTouchOutside(false)
    }
}
